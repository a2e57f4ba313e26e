/*
 * Checks two kinds of update through one GET helper, check(), which passes the server's data
 * object on only when its version is strictly higher than the installed one. The APK check
 * compares against the package versionCode and offers a dialog that opens the download URL. The
 * delta check compares against a per-game version kept in preferences, downloads resources through
 * GameLauncher, and saves the new version only once that download finishes.
 */
package com.lannoria.platform.ttgame.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lannoria.dialog.LannoRiaDialog;
import com.lannoria.framework.control.GameLauncher;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaApp;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.exception.ZenException;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.request.NetworkParameters;
import com.lannoria.plugin.R;

import org.json.JSONObject;

/**
 * Checks the server for a newer app (a full APK) or a newer package of the running game (a delta).
 */
public class UpdateHelper {
    /**
     * One preferences file holds every game's delta version, each under its own key from
     * deltaKey().
     */
    private static final String PREFERENCE_NAME = "update";
    private static final String DELTA_VERSION = "delta_version";
    private final Context context;

    public UpdateHelper(Context context) {
        this.context = context;
    }

    /**
     * 整包更新：有新版本时弹框，确定后打开下载地址
     */
    public void checkUpdateApk(final boolean manual) {
        // The installed side is this package's versionCode, or 0 when it can't be read, so then
        // any positive server version counts as newer.
        check(NetworkConfig.UPDATE_APK, "versionCode", getVersionCode(), manual, new RequestListener() {
            @Override
            public void onComplete(String response) {
                // This is the server's "data" object, re-parsed from the text check() handed on,
                // so "desc" and "url" are its fields.
                final JSONObject data = BaseHelper.string2JSON(response);
                LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
                builder.setTitle(R.string.update_title);
                builder.setMessage(data.optString("desc"));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The URL goes out as a generic VIEW intent to whatever app handles it,
                        // and Cancel only closes the dialog.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url"))));
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }

            @Override
            public void onError(ZenException e) {
            }
        });
    }

    /**
     * 增量更新：有新的游戏资源包时下载覆盖旧包，并记下其版本
     */
    public void checkUpdateDelta(final boolean manual) {
        // A game with no saved version compares as 0.
        check(NetworkConfig.UPDATE_DELTA, "version", getPreferences().getInt(deltaKey(), 0), manual, new RequestListener() {
            @Override
            public void onComplete(String response) {
                final JSONObject data = BaseHelper.string2JSON(response);
                GameLauncher.getInstance().downloadGameRes(data.optString("url"), new GameLauncher.CheckResCallback() {
                    @Override
                    public void onFinish() {
                        // Because the version is saved only after the download finishes, an
                        // interrupted download keeps the old version and the next check offers it
                        // again.
                        getPreferences().edit().putInt(deltaKey(), data.optInt("version")).apply();
                    }
                });
            }

            @Override
            public void onError(ZenException e) {
            }
        });
    }

    /**
     * Asks for the newest version and hands its data on when it is newer than the one installed;
     * with manual, also says when it is up to date.
     */
    private void check(String url, final String versionKey, final int installed, final boolean manual,
            final RequestListener onNewer) {
        AsyncZenRunner.request(url, new NetworkParameters(), "GET", new RequestListener() {
            @Override
            public void onComplete(String response) {
                JSONObject json = BaseHelper.string2JSON(response);
                // An unparsable answer or a ret other than 1 ends quietly, with no toast even on a
                // manual check.
                if (json == null || json.optInt("ret") != 1) {
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                // The comparison is strict: server 3 against installed 2 is newer, while 2 against
                // 2 is not and only shows the up-to-date toast when manual.
                if (data.optInt(versionKey) > installed) {
                    onNewer.onComplete(data.toString());
                } else if (manual) {
                    BaseHelper.showToast(R.string.update_latest);
                }
            }

            @Override
            public void onError(ZenException e) {
            }
        });
    }

    private int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private String deltaKey() {
        // The key depends on the application's game id, e.g. game 1001 uses "delta_version_1001",
        // and the application must be a LannoRiaApp.
        return DELTA_VERSION + "_" + ((LannoRiaApp) context.getApplicationContext()).getGameId();
    }
}
