/*
 * Builds the lobby drawer's content from parsed groups and reacts to taps. A game of this app goes
 * back to the host through LobbyCallBack, an installed separate app is launched, and a missing one
 * is downloaded with DownloadManager and offered for install when done. The host must set the
 * callback before a tap, the intro's dismissal or the recommend button can reach it. The static
 * lobbyEnable flag is shared by all instances.
 */
package com.lannoria.slidingmenu;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannoria.dialog.LannoRiaDialog;
import com.lannoria.plugin.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.simonvt.menudrawer.MenuDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * The lobby's menu view in the side drawer: its groups of games, the button that opens it, its
 * introduction and the recommended game.
 */
public class SlidingLobby extends ScrollView {
    private static final String PREFERENCE_NAME = "sliding_lobby";
    private static final String INTRO_SHOWN = "intro_shown";
    /**
     * Static, so it outlives this view and is what every isLobbyEnable caller sees.
     */
    private static boolean lobbyEnable;

    /**
     * 大厅回调
     */
    public interface LobbyCallBack {
        void slidingFinish();

        void startGameActivity(List<SlidingXmlParser.Entry> result, SlidingItem item);
    }

    private final LinearLayout list;
    private LobbyCallBack callBack;
    private ArrayList<SlidingXmlParser.Entry> groups;
    private SlidingItem recommendItem;
    /**
     * setSlidingMenu doesn't reset this, so an instance offers its recommendation at most once,
     * even after the menu is rebuilt.
     */
    private boolean recommendShown;
    private Button sideBtn;
    private BroadcastReceiver downloadReceiver;
    /**
     * Holds only the latest enqueued download, and the receiver ignores completions of any other.
     */
    private long downloadId;

    public SlidingLobby(Context context) {
        super(context);
        setBackgroundColor(0xFF263238);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list);
    }

    public static boolean isLobbyEnable() {
        return lobbyEnable;
    }

    public static void setLobbyEnable(boolean enable) {
        lobbyEnable = enable;
    }

    public void setLobbyCallBack(LobbyCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * 显示大厅分组及游戏；有游戏时开启大厅
     */
    public void setSlidingMenu(ArrayList<SlidingXmlParser.Entry> groups) {
        this.groups = groups;
        // Cleared so a rebuilt menu picks afresh: the first item flagged recommend in group order
        // wins, and later flagged items are ignored.
        recommendItem = null;
        list.removeAllViews();
        for (SlidingXmlParser.Entry group : groups) {
            TextView title = new TextView(getContext());
            title.setText(group.title);
            title.setTextColor(0xFFFFD100);
            title.setTextSize(18);
            title.setPadding(16, 16, 16, 8);
            list.addView(title);
            for (SlidingItem item : group.items) {
                list.addView(createGameView(item));
                if (item.recommend && recommendItem == null) {
                    recommendItem = item;
                }
                // Raised once any group has an item, so groups with no games leave the flag as it
                // was; nothing here lowers it.
                setLobbyEnable(true);
            }
        }
    }

    private View createGameView(final SlidingItem item) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(16, 8, 16, 8);
        ImageView icon = new ImageView(getContext());
        // 48 dp in pixels, e.g. density 2.0 gives 96 px square icons.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        row.addView(icon, new LinearLayout.LayoutParams(size, size));
        ImageLoader.getInstance().displayImage(item.iconUrl, icon);
        TextView name = new TextView(getContext());
        name.setText(item.name);
        name.setTextColor(0xFFFFFFFF);
        name.setPadding(16, 0, 0, 0);
        row.addView(name);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onGameClick(item);
            }
        });
        return row;
    }

    /**
     * 本应用的游戏切换过去；独立应用已安装时打开，否则下载安装包
     */
    private void onGameClick(SlidingItem item) {
        // An empty or null packageName marks a game this app runs, handed to the host together
        // with all current groups.
        if (TextUtils.isEmpty(item.packageName)) {
            callBack.startGameActivity(groups, item);
            return;
        }
        // A null launch intent means the package isn't installed or has no launcher activity, and
        // either case leads to the download.
        Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(item.packageName);
        if (launch != null) {
            getContext().startActivity(launch);
        } else {
            downloadApk(item);
        }
    }

    private void downloadApk(SlidingItem item) {
        final DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.apkUrl));
        request.setTitle(item.name);
        request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, item.packageName + ".apk");
        // Each tap enqueues a new download and replaces downloadId, so only the latest one opens
        // the installer on completion.
        downloadId = dm.enqueue(request);
        // The receiver is registered once and serves later downloads through downloadId.
        if (downloadReceiver != null) {
            return;
        }
        // 下载完成后打开安装界面
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != downloadId) {
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(dm.getUriForDownloadedFile(id), "application/vnd.android.package-archive");
                // NEW_TASK is needed because the receiver's context need not be an activity, and
                // the read grant lets the installer open the download's content Uri.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(install);
            }
        };
        // Exported so that the completion broadcast sent by the system download service can reach
        // it.
        getContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED);
    }

    /**
     * Pass the context the receiver was registered on (this view's). Clearing the field lets a
     * later download register again.
     */
    public void unregisterDownloadReceiver(Context context) {
        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * 侧边栏按钮：点击打开大厅
     */
    public void insertSideBarButton(FrameLayout frame, final MenuDrawer drawer) {
        // getSideBtn returns null until this has run.
        sideBtn = new Button(getContext());
        sideBtn.setText(R.string.lobby_button);
        sideBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openMenu();
            }
        });
        frame.addView(sideBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
    }

    public Button getSideBtn() {
        return sideBtn;
    }

    /**
     * 大厅引导，只显示一次；关闭后打开大厅
     */
    public void initDialog() {
        SharedPreferences preferences = getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean(INTRO_SHOWN, false)) {
            return;
        }
        // Saved before the dialog shows, so the intro appears only once for this app's data even
        // if this run ends with it still open.
        preferences.edit().putBoolean(INTRO_SHOWN, true).apply();
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(getContext());
        builder.setTitle(R.string.lobby_intro_title);
        builder.setMessage(getContext().getText(R.string.lobby_intro));
        builder.setPositiveButton(R.string.ok, null);
        builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal, by button or otherwise, calls slidingFinish.
                callBack.slidingFinish();
            }
        });
    }

    /**
     * 退出时推荐游戏，每次运行只推荐一次；返回是否推荐了
     */
    public boolean showRecommend() {
        // Returns false when already shown or when no game was flagged recommend, so the caller
        // can continue its own exit.
        if (recommendShown || recommendItem == null) {
            return false;
        }
        recommendShown = true;
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(getContext());
        builder.setTitle(R.string.lobby_recommend);
        builder.setMessage(recommendItem.name);
        builder.setPositiveButton(R.string.lobby_play, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Takes the same path as tapping the game's row.
                onGameClick(recommendItem);
            }
        });
        builder.show();
        return true;
    }
}
