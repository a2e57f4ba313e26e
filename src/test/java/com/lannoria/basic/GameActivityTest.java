/*
 * Robolectric tests that start GameActivity and its per-game variant against a test server, whose
 * answers are set through its fields and whose request paths are recorded in server.requests. They
 * cover the start sequence of init, lobby, guest login and update check, the lobby config check,
 * and the login report to the game. They also cover the wake lock and protocol message across
 * pause and resume, APK and per-game resource updates, and starts with missing resources or
 * network.
 */
package com.lannoria.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.view.KeyEvent;
import android.view.View;

import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.ttgame.update.UpdateHelper;
import com.lannoria.sdk.R;
import com.lannoria.slidingmenu.SlidingItem;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class GameActivityTest extends GameTestSupport {

    /**
     * Waits for the guest login's user info, then lets pending work finish, so each test sees the
     * state after the whole start.
     */
    private GameActivity start() throws Exception {
        GameActivity activity = launch(GameActivity.class, null);
        waitUntil(() -> ZenUserInfo.getInstance().getUserInfo() != null);
        settle();
        return activity;
    }

    @Test
    public void startsGameWithLobbyUserAndPush() throws Exception {
        GameActivity activity = start();
        assertEquals("u1", ZenUserInfo.getInstance().userId);
        assertEquals(1001, ((MyApplication) activity.getApplication()).getGameId());
        assertTrue(PushAgent.getInstance(activity).isEnabled());
        assertEquals(View.VISIBLE, activity.lobby.getSideBtn().getVisibility());
        // All four paths must have been requested, but their order and any other requests aren't
        // checked.
        assertTrue(server.requests.containsAll(java.util.List.of("/platform/init", "/lobby.xml", "/user/guest", "/update/apk")));
    }

    @Test
    public void lobbySwitchNeedsTheFileAndItsKey() throws Exception {
        // An asset zip whose build_game.properties holds only game_id, which getLobbyEnableCofig
        // must reject just like an empty AssetManager.
        File apk = File.createTempFile("assets", ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/build_game.properties"));
        zip.write("game_id=1001\n".getBytes());
        zip.close();
        AssetManager noKey = new AssetManager();
        noKey.addAssetPath(apk.getPath());
        assertTrue(start().getLobbyEnableCofig());
        assertFalse(withAssets(new AssetManager()).getLobbyEnableCofig());
        assertFalse(withAssets(noKey).getLobbyEnableCofig());
    }

    /**
     * An activity that is never started and answers getAssets with the given manager, so only the
     * config check runs.
     */
    private static GameActivity withAssets(final AssetManager assets) {
        return new GameActivity() {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void failedInitStopsLobbyLoginAndUpdate() throws Exception {
        server.initFails = true;
        GameActivity activity = launch(GameActivity.class, null);
        waitUntil(() -> server.requests.contains("/platform/init"));
        settle();
        // A failed init must leave exactly one request, with no lobby, login or update after it.
        assertEquals(Collections.singletonList("/platform/init"), server.requests);
        assertNull(ZenUserInfo.getInstance().getUserInfo());
        assertEquals(View.GONE, activity.lobby.getSideBtn().getVisibility());
    }

    @Test
    public void loginGoesToTheGameOnlyOnceItIsInitialised() throws Exception {
        start();
        // Before gameInitialized is set, the login answer isn't passed to the game. Afterwards a
        // new start must report it with user id u1 and platCoin "0".
        assertFalse(gameOutput().contains("onLoginBack"));
        LannoRiaPlatformJNI.gameInitialized = true;
        start();
        assertTrue(gameOutput(), gameOutput().contains("game: onLoginBack(1, {\"userId\":\"u1\",\"platCoin\":\"0\"})"));
    }

    @Test
    public void backGoesToTheGame() throws Exception {
        GameActivity activity = start();
        // true means the back key was consumed rather than closing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wakeLockHeldWhileResumedAndProtocolMessageTakenOnce() throws Exception {
        MyApplication.protcolMsg = "msg";
        AppConfig.msgResult = null;
        org.robolectric.android.controller.ActivityController<GameActivity> controller =
                org.robolectric.Robolectric.buildActivity(GameActivity.class).setup();
        // setup runs through resume, so the lock is held, and the protocol message has moved into
        // AppConfig.msgResult and been cleared from MyApplication.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("msg", AppConfig.msgResult);
        assertNull(MyApplication.protcolMsg);
        AppConfig.msgResult = null;
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        // Resuming again finds no message, since it is taken only once.
        assertNull(AppConfig.msgResult);
    }

    @Test
    public void newerApkOfferedAndNotNewerSaidWhenAsked() throws Exception {
        server.apkVersion = 2;
        GameActivity activity = start();
        // button1 is the dialog's positive button, which must open a VIEW intent for the APK URL.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("apk/app.apk"));
        // Version 1 is not above the installed one, so only this manual check shows the up-to-date
        // toast.
        server.apkVersion = 1;
        new UpdateHelper(activity).checkUpdateApk(true);
        waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otherGamePackageDownloadedOnceThenOnNewerDelta() throws Exception {
        SlidingItem game = new SlidingItem();
        game.gameId = 1002;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity1.class).putExtra(GameActivity.GAME_INFO, game);
        launch(GameActivity1.class, intent);
        waitUntil(() -> ZenUserInfo.getInstance().getUserInfo() != null);
        settle();
        File res = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game_1002.zip");
        assertTrue(res.exists());
        launch(GameActivity1.class, intent);
        settle();
        // A second launch with an unchanged server version doesn't download again, while raising
        // deltaVersion to 1 makes the next launch fetch once more.
        assertEquals(1, Collections.frequency(server.requests, "/game/res"));
        server.deltaVersion = 1;
        launch(GameActivity1.class, intent);
        waitUntil(() -> Collections.frequency(server.requests, "/game/res") == 2);
    }

    @Test
    public void gameDoesNotStartWithoutItsResources() throws Exception {
        // Without a native library directory the game can't start, so the missing-resources toast
        // shows and no side button is created.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/nonexistent";
        GameActivity activity = launch(GameActivity.class, null);
        settle();
        assertEquals("游戏资源缺失，无法启动", ShadowToast.getTextOfLatestToast());
        assertNull(activity.lobby.getSideBtn());
        // With the server stopped, another game's launch ends in the network-error toast, again
        // without a side button.
        server.stop();
        SlidingItem game = new SlidingItem();
        game.gameId = 1003;
        activity = launch(GameActivity1.class, new Intent().putExtra(GameActivity.GAME_INFO, game));
        waitUntil(() -> "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.lobby.getSideBtn());
    }
}
