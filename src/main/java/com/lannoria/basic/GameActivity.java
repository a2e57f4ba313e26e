/*
 * Runs a game screen on cocos2d-x together with a slide-out lobby menu and the platform services.
 * onCreate first builds the handler, platform, lobby and wake lock in initLobbyData, then reads
 * the game and login info from the intent, checks the game's resources and only then runs initApp.
 * initApp loads the native library, sets up the lobby button and starts the platform, whose
 * success callback fetches the lobby XML, logs in and checks for updates. Native code reaches the
 * activity through the handler given to LannoRiaPlatformJNI, and lifecycle events are passed on to
 * the platform.
 */
package com.lannoria.basic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.lannoria.framework.control.GameLauncher;
import com.lannoria.framework.control.PathManager;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaApp;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.ttgame.ad.AdHelper;
import com.lannoria.platform.ttgame.update.UpdateHelper;
import com.lannoria.plugin.R;
import com.lannoria.slidingmenu.SlidingItem;
import com.lannoria.slidingmenu.SlidingLobby;
import com.lannoria.slidingmenu.SlidingXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.simonvt.menudrawer.MenuDrawer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class GameActivity extends Cocos2dxActivity implements SlidingLobby.LobbyCallBack {
    /**
     * Intent extra keys shared by startGameActivity2, which writes them, and onCreate and
     * initLobbyData, which read them back in the next activity.
     */
    protected static final String GROUP_DATA = "group_data";
    protected static final String GAME_INFO = "game_info";
    protected static final String LOGIN_INFO = "login_info";

    protected static final int PROCESS_BASIC = 0;
    protected static final int PROCESS_ANOTHER = 1;

    protected SlidingLobby lobby;
    protected Context context;
    protected LannoRiaPlatform platform;
    protected Handler handler;
    protected static final int REQUEST_CODE = 100;
    protected static final int RESULT_CODE = 101;
    /**
     * Picks which activity class startGameActivity2 switches to; onCreate sets it to
     * PROCESS_BASIC.
     */
    protected int mPid;
    private PathManager pm;
    private LannoRiaApp app;

    public ArrayList<SlidingXmlParser.Entry> groupData = null;
    PowerManager.WakeLock wakeLock;

    /****************************************
     * 初始化数据
     * @param savedInstanceState
     ****************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initLobbyData must run before platform.setApp below, because it is the step that assigns
        // platform.
        super.onCreate(savedInstanceState);
        context = this;
        initLobbyData();
        myhandler = new Handler();
        mPid = PROCESS_BASIC;

        app = (LannoRiaApp) this.getApplication();
        app.init();     //初始化app相关参数
        platform.setApp(app);

        pm = PathManager.getInstance();
        pm.init(this);

        // The game id comes from the intent's SlidingItem when one was passed, and from
        // AppConfig.gameId otherwise.
        SlidingItem gameInfo = null;
        String loginInfo = null;
        Intent intent = getIntent();
        if (intent != null) {
            gameInfo = intent.getParcelableExtra(GAME_INFO);
            loginInfo = intent.getStringExtra(LOGIN_INFO);
        }
        // 登录信息非空时
        if (!TextUtils.isEmpty(loginInfo)) {
            ZenUserInfo.getInstance().setUserInfo(BaseHelper.string2JSON(loginInfo));
        }

        if (gameInfo != null) {
            app.setGameId(gameInfo.gameId);
        } else {
            app.setGameId(AppConfig.gameId);
        }
        // 自身
        if (app.getGameId() == app.getAppId()) {
            GameLauncher.getInstance().checkGameRes(new GameLauncher.CheckResCallback() {
                @Override
                public void onFinish() {
                    initApp();
                }
            });
        } else {
            // 其它内置游戏
            GameLauncher.getInstance().checkOtherGameRes(new GameLauncher.CheckResCallback() {
                @Override
                public void onFinish() {
                    initApp();
                }
            });
        }

        // 友盟消息推送
        new UmengMsgPush(this);
    }

    /**
     * 初始化app
     */
    private void initApp() {
        // Order matters: HTTP game params are added first, then the native library and UI are
        // loaded, and only then does the platform start.
        app.addGameHttpParams();
        // 加载cocos2dx
        initCocos2dx();
        // 平台初始化
        initPlatform();
    }

    /**
     * 初始化cocos2dx
     */
    private void initCocos2dx() {
        // The .so file is loaded from the PathManager path before Cocos2dxHelper.init runs, so the
        // native code is already present when the helper starts.
        System.load(pm.getLibSoPath());
        // 侧边栏按钮
        lobby.insertSideBarButton(init(), mMenuDrawer);
        checkEnableLobby();

        Cocos2dxHelper.init(this, this);
    }

    /**
     * 平台初始化
     */
    private void initPlatform() {
        platform.init(context, new ZenCallback() {
            @Override
            public void onFinished(int stateCode, String desc) {
                // Only INIT_SUCCESS is handled; any other state code leaves the lobby, login and
                // update check untouched.
                switch (stateCode) {
                    case LannoRiaPlatform.INIT_SUCCESS:
                        AdHelper.bonusAdEntry();
                        // 解析侧边栏xml
                        if (getLobbyEnableCofig() && AppConfig.lobbyEnable && groupData == null) {
                            new DownloadXmlTask().execute(AppConfig.lobbyXmlUrl + "?" + Math.random() * 10000 + System.currentTimeMillis());
                        }
                        login();

                        // The app itself checks for a full APK update; other games check for a
                        // delta update.
                        if (app.getGameId() == app.getAppId()) {
                            new UpdateHelper(context).checkUpdateApk(false);
                        } else {
                            new UpdateHelper(context).checkUpdateDelta(false);
                        }
                        break;
                }
            }
        });
    }

    private void login() {
        platform.login(context, new ZenCallback() {
            @Override
            public void onFinished(int stateCode, String desc) {
                switch (stateCode) {
                    case LannoRiaPlatform.LOGIN_SUCCESS:
                        // The login result reaches native code only once the game side reports it
                        // is initialized; otherwise it is not forwarded.
                        if (LannoRiaPlatformJNI.gameInitialized) {
                            LannoRiaPlatformJNI.onLoginBack(1, desc);
                        }
                        break;
                }
            }
        });
    }

    /**
     * 处理返回键动作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press goes to the GL surface view, with a null event, whenever the view exists;
        // other keys, or any key before the view exists, fall to the default handling.
        return  mGLSurfaceView != null && keyCode == KeyEvent.KEYCODE_BACK ?
                     mGLSurfaceView.onKeyDown(KeyEvent.KEYCODE_BACK, null) : super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化数据
     */
    private void initLobbyData() {
        // This handler is handed to LannoRiaPlatformJNI. Codes: 1 opens the menu, 2 disables drawer
        // touch, 3 re-enables touch only if the lobby is on, 4 runs the exit flow.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        showSlidingMenu();
                        break;
                    case 2:
                        mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
                        break;
                    case 3:
                        if (SlidingLobby.isLobbyEnable())
                            mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                        break;
                    case 4:
                        exitGame();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // This assignment must come before onCreate calls platform.setApp.
        platform = LannoRiaPlatform.getInstance();
        platform.setContext(context);
        lobby = new SlidingLobby(context);
        lobby.setLobbyCallBack(this);

        // 图片缓存初始化
        UILApplication.getInstance().initImageLoader(getApplicationContext());

        LannoRiaPlatformJNI.setContext(context);
        LannoRiaPlatformJNI.setHandler(handler);

        // 获取侧边栏菜单数据
        Intent intent = getIntent();
        // Menu data in the intent turns the lobby on at once, without waiting for the XML
        // download.
        if (intent != null) {
            groupData = intent.getParcelableArrayListExtra(GROUP_DATA);
        }

        if (groupData != null) {
            SlidingLobby.setLobbyEnable(true);
            setSlidingLobby(groupData);
        }
        setSlidingMenu();

        PowerManager pMng = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The FULL_WAKE_LOCK is acquired in onResume and released in onPause, so the pair must
        // stay balanced.
        wakeLock = pMng.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
    }

    /**
     * 销毁游戏
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup order: the lobby receiver and the platform are shut down before
        // Cocos2dxHelper.terminateProcess is called.
        lobby.unregisterDownloadReceiver(this);
        platform.onDestroy();
        Cocos2dxHelper.terminateProcess();
    }

    /**
     * 侧边栏开关
     */
    public boolean getLobbyEnableCofig() {
        // Returns false when the asset is missing, unreadable or lacks lobby_enable; only the text
        // "true", in any letter case, gives true.
        boolean lobbyEnable = false;
        Properties properties = new Properties();

        try (InputStream inputStream = this.getAssets().open("build_game.properties")) {
            properties.load(inputStream);
            lobbyEnable = Boolean.parseBoolean(properties.getProperty("lobby_enable"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lobbyEnable;
    }

    /**
     * 检查游戏侧边栏是否开启
     */
    protected void checkEnableLobby() {
        // Each call with the lobby enabled posts one more delayed lobby.initDialog, 6000 ms later.
        // This method runs after cocos2d-x setup and again after a successful XML download.
        if (SlidingLobby.isLobbyEnable()) {
            mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
            lobby.getSideBtn().setVisibility(View.VISIBLE);
            myhandler.postDelayed(myrunnable, 6000);
        } else {
            mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
            lobby.getSideBtn().setVisibility(View.GONE);
        }
    }

    private void setSlidingMenu() {
        mMenuDrawer.setMenuView(lobby);
    }

    private void setSlidingLobby(ArrayList<SlidingXmlParser.Entry> groupData) {
        lobby.setSlidingMenu(groupData);
    }

    public class DownloadXmlTask extends AsyncTask<String, Void, ArrayList<SlidingXmlParser.Entry>> {
        private static final String TAG = "DownloadXmlTask";

        @Override
        protected ArrayList<SlidingXmlParser.Entry> doInBackground(String... url) {
            // Any IO or XML parse failure is logged and turns into a null result, which
            // onPostExecute ignores, so the lobby keeps its current state.
            try {
                SlidingXmlParser slidingXmlParser = new SlidingXmlParser();
                return slidingXmlParser.parse(url[0]);
            } catch (IOException e) {
                Log.e(TAG, context.getResources().getString(com.lannoria.ttbpdk.p365you.R.string.connection_error));
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                Log.e(TAG, context.getResources().getString(com.lannoria.ttbpdk.p365you.R.string.xml_error));
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SlidingXmlParser.Entry> result) {
            // The downloaded entries go straight to the lobby, and the lobby state is then
            // reapplied to the touch mode and side button.
            if (result != null) {
                setSlidingLobby(result);
                checkEnableLobby();
            }
        }
    }

    /**
     * Created in onCreate; used only to post the delayed lobby dialog.
     */
    Handler myhandler;
    Runnable myrunnable = new Runnable() {
        public void run() {
            lobby.initDialog();
        }
    };

    /**
     * 退出游戏
     */
    private long exitTime = 0;
    /**
     * A two-step exit that runs only when lobby.showRecommend() returns false; exitTime holds the
     * time of the last first press. Example: a first press at 10000 ms with exitTime 0 gives a gap
     * of 10000 > 2000, so it records 10000, opens the menu and shows a toast. A second press at
     * 11500 ms gives 1500 ≤ 2000, so the activity finishes.
     */
    public void exitGame() {
        if (!lobby.showRecommend()) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                exitTime = System.currentTimeMillis();
                showSlidingMenu();
                BaseHelper.showToast(R.string.exit_key);
            } else {
                this.finish();
            }
        }
    }

    /**
     * 状态处理
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The drawer is redrawn 388 ms after resume on a fresh main-thread handler.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMenuDrawer.invalidate();
            }
        }, 388);
        wakeLock.acquire();
        platform.onResume();

        // A pending protocol message is moved into AppConfig.msgResult and cleared, so each one is
        // handed over once.
        if (MyApplication.protcolMsg != null) {
            AppConfig.msgResult = MyApplication.protcolMsg;
            MyApplication.protcolMsg = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
        platform.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        platform.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        platform.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        platform.onActivityResult(requestCode, resultCode, data);
    }

    /**************************************
     * 侧边栏回调
     */
    public void showSlidingMenu() {
        // Opens the drawer only when it is closed and the lobby is enabled, so repeated calls from
        // the handler or exit flow do nothing extra.
        if (!mMenuDrawer.isMenuVisible() && SlidingLobby.isLobbyEnable()) {
            mMenuDrawer.openMenu();
        }
    }

    @Override
    public void slidingFinish() {
        if (!mMenuDrawer.isMenuVisible()) {
            showSlidingMenu();
        }
    }

    @Override
    public void startGameActivity(List<SlidingXmlParser.Entry> result, SlidingItem item) {
        // Any failure, such as the target class not being found, is printed and the current
        // activity keeps running.
        try {
            startGameActivity2(result, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startGameActivity2(List<SlidingXmlParser.Entry> result, SlidingItem item) throws ClassNotFoundException {
        Intent intent = null;
        // The target class is loaded by name: the GameActivity1 class when this is PROCESS_BASIC,
        // the GameActivity class when PROCESS_ANOTHER.
        if (mPid == PROCESS_BASIC) {    // 若当前主进程为0，则切换到备进程GameActivity1
            intent = new Intent(context, Class.forName("com.lannoria.basic.GameActivity1"));
        } else if(mPid == PROCESS_ANOTHER) {    // 反之
            intent = new Intent(context, Class.forName("com.lannoria.basic.GameActivity"));
        }

        // The menu data, chosen game and login JSON as text are what the next activity's onCreate
        // and initLobbyData read back, so the user stays logged in and the lobby needs no new
        // download.
        intent.putParcelableArrayListExtra(GROUP_DATA, (ArrayList<? extends Parcelable>) result);
        intent.putExtra(GAME_INFO, item);

        JSONObject loginJson = ZenUserInfo.getInstance().getUserInfo();
        if (loginJson != null) {
            intent.putExtra(LOGIN_INFO, loginJson.toString());
        }

        // finish follows startActivity, so the current game activity closes once the switch
        // starts.
        startActivity(intent);
        finish();
    }
}
