/*
 * Lobby tests. Each launches GameActivity against PlatformServer and waits for the user and the
 * lobby to arrive. It then checks the drawer mode, the side button, dialogs, toasts, started
 * intents and the paths the server recorded. The lobby list sits inside a MenuDrawer found by
 * walking up from a.lobby, and rows are found by their bracketed text. restart runs stopHost then
 * startHost inside one test to act as a new process, and onMain runs an action and then drains the
 * main looper.
 */
package com.lannoria.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.sdk.R;
import com.lannoria.slidingmenu.SlidingItem;
import com.lannoria.slidingmenu.SlidingLobby;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LobbyTest extends GameTestSupport {
    /**
     * The lobby's visible texts as texts() joins them once the lobby is shown. The string is
     * compared whole, so both order and visibility count.
     */
    private static final String GAMES = "[棋牌][斗地主][麻将][休闲][消除][钓鱼]";

    @Test
    public void lobbyDownloadedAndShownAfterStartWhenBothSettingsTurnItOn() throws Exception {
        GameActivity a = started();
        assertTrue(server.requests.contains("/lobby.xml"));
        assertEquals(GAMES, texts(a.lobby));
        // Bezel mode lets a swipe from the screen edge open the drawer.
        assertEquals(MenuDrawer.TOUCH_MODE_BEZEL, drawer(a).getTouchMode());
        onMain(a.lobby.getSideBtn()::performClick);
        assertTrue(drawer(a).isMenuVisible());
    }

    @Test
    public void gameCodesOpenAndLockTheDrawerAndUnlockItOnlyWhileLobbyIsOn() throws Exception {
        // With the setting off on the server, the lobby.xml request is never made, as asserted
        // below.
        server.lobbyEnable = false;
        GameActivity off = launch(GameActivity.class, null);
        waitUntil(() -> ZenUserInfo.getInstance().getUserInfo() != null);
        settle();
        assertFalse(server.requests.contains("/lobby.xml"));
        assertEquals(View.GONE, off.lobby.getSideBtn().getVisibility());
        // With the lobby off, the calls the game makes to allow swipes and to open the lobby must
        // change nothing.
        onMain(LannoRiaPlatformJNI::allowLobbySwipe);
        onMain(LannoRiaPlatformJNI::openLobby);
        assertEquals(MenuDrawer.TOUCH_MODE_NONE, drawer(off).getTouchMode());
        assertFalse(drawer(off).isMenuVisible());

        // The restart gives a fresh server with its default setting, so the second activity gets
        // the lobby on.
        restart();
        GameActivity on = started();
        // The swipe mode follows stop and allow in either order, and openLobby works once the
        // lobby is on.
        onMain(LannoRiaPlatformJNI::stopLobbySwipe);
        assertEquals(MenuDrawer.TOUCH_MODE_NONE, drawer(on).getTouchMode());
        onMain(LannoRiaPlatformJNI::allowLobbySwipe);
        assertEquals(MenuDrawer.TOUCH_MODE_BEZEL, drawer(on).getTouchMode());
        onMain(LannoRiaPlatformJNI::openLobby);
        assertTrue(drawer(on).isMenuVisible());
    }

    @Test
    public void exitRecommendsOnceThenToastsAndOpensLobbyThenFinishesWithin2000ms() throws Exception {
        GameActivity a = started();
        onMain(LannoRiaPlatformJNI::exitGame);
        // The first exit shows a recommendation dialog in place of the toast, and the drawer stays
        // closed.
        Dialog recommend = ShadowDialog.getLatestDialog();
        assertEquals("[推荐游戏][关闭][麻将][去玩]", texts(recommend.getWindow().getDecorView()));
        assertFalse(drawer(a).isMenuVisible());
        recommend.findViewById(R.id.btn_finish).performClick();
        onMain(LannoRiaPlatformJNI::exitGame);
        // There is still only one dialog, because the recommendation is not shown on the second
        // exit.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertTrue(drawer(a).isMenuVisible());
        assertFalse(a.isFinishing());
        // exitGame reads System.currentTimeMillis, the real clock, which idleFor does not move
        Thread.sleep(2100);
        // More than 2000 ms have passed since the last press, so this counts as a new first press:
        // a second toast and no finish.
        onMain(LannoRiaPlatformJNI::exitGame);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        // This press comes within 2000 ms of the previous one, so the activity finishes.
        onMain(LannoRiaPlatformJNI::exitGame);
        assertTrue(a.isFinishing());
    }

    @Test
    public void switchOfGamesCarriesLobbyGameAndUserBetweenTheTwoActivities() throws Exception {
        GameActivity a = started();
        // Tapping a game row starts GameActivity1 with the groups, the chosen game and the login
        // JSON as extras, and finishes this activity.
        row(a, "麻将").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity1.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getParcelableArrayListExtra(GameActivity.GROUP_DATA).size());
        assertEquals(1002, ((SlidingItem) next.getParcelableExtra(GameActivity.GAME_INFO)).gameId);
        assertTrue(next.getStringExtra(GameActivity.LOGIN_INFO).contains("\"u1\""));
        assertTrue(a.isFinishing());

        Parcel parcel = Parcel.obtain(); // into the other process
        // The round trip through a Parcel checks that the extras survive marshalling. The class
        // loader must be set before the parcelable extras are read back, or SlidingItem could not
        // be rebuilt.
        next.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        next = Intent.CREATOR.createFromParcel(parcel);
        next.setExtrasClassLoader(getClass().getClassLoader());
        // restart clears the user and turns the lobby off, so b can only get them from the intent.
        restart();
        GameActivity b = launch(GameActivity1.class, next);
        // Waits for the side button and for /update/delta, the last of the requests this start is
        // checked for.
        waitUntil(() -> b.lobby.getSideBtn() != null && server.requests.contains("/update/delta"));
        settle();
        assertEquals(View.VISIBLE, b.lobby.getSideBtn().getVisibility());
        assertEquals(GAMES, texts(b.lobby));
        assertEquals(1002, ((MyApplication) b.getApplication()).getGameId());
        assertTrue(server.requests.contains("/game/res"));
        // There is no lobby.xml or guest sign-in request, yet the lobby and user u1 are present,
        // so both came from the extras.
        assertFalse(server.requests.contains("/lobby.xml"));
        assertFalse(server.requests.contains("/user/guest"));
        assertEquals("u1", ZenUserInfo.getInstance().userId);
        row(b, "斗地主").performClick();
        // From GameActivity1, picking a game of the other activity leads back to GameActivity.
        assertEquals(GameActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void brokenOrMissingLobbyXmlLeavesLobbyOff() throws Exception {
        // Two cases: a truncated document that cannot parse, and null for lobbyXml.
        for (String xml : new String[] { "<lobby><group title=\"棋牌\"><game id=\"1001\" name=\"斗地主\"", null }) {
            // Restarting first gives each case a fresh server, so the lobbyXml set just after is
            // the one served.
            restart();
            server.lobbyXml = xml;
            GameActivity a = launch(GameActivity.class, null);
            waitUntil(() -> server.requests.contains("/lobby.xml") && ZenUserInfo.getInstance().getUserInfo() != null);
            settle();
            assertEquals(View.GONE, a.lobby.getSideBtn().getVisibility());
            assertEquals("", texts(a.lobby));
            assertEquals(MenuDrawer.TOUCH_MODE_NONE, drawer(a).getTouchMode());
        }
    }

    @Test
    public void introductionShownOnce6000msAfterLobbyIsOnAndClosingItOpensLobby() throws Exception {
        GameActivity a = started();
        // 5999 ms of looper time is one short of 6000 ms, so no dialog shows yet; one more ms
        // shows it.
        idleFor(5999);
        assertNull(ShadowDialog.getLatestDialog());
        idleFor(1);
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(texts(intro.getWindow().getDecorView()).startsWith("[游戏大厅]"));
        onMain(intro.findViewById(R.id.btn_finish)::performClick);
        assertTrue(drawer(a).isMenuVisible());

        // After the restart the introduction is not shown again: the list of shown dialogs still
        // holds only the first one.
        restart();
        started();
        idleFor(6000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void appOfItsOwnDownloadedThenInstallerOpenedWhenThatDownloadCompletes() throws Exception {
        GameActivity a = started();
        // The fishing row queues a DownloadManager request for an APK rather than starting an
        // activity.
        row(a, "钓鱼").performClick();
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        assertTrue(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)).endsWith("/apk/fishing.apk"));
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A completion broadcast for a different id must be ignored, so no activity starts.
        complete(a, id + 1);
        assertNull(shadowOf(a).getNextStartedActivity());
        complete(a, id);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent's data URI ends in the download id.
        assertTrue(install.getData().toString().endsWith("/" + id));
    }

    /** GameActivity started, its lobby downloaded and shown. */
    private GameActivity started() throws Exception {
        GameActivity a = launch(GameActivity.class, null);
        // Waits for both the signed-in user and the shown side button; settle then lets later
        // requests finish.
        waitUntil(() -> ZenUserInfo.getInstance().getUserInfo() != null && a.lobby.getSideBtn().getVisibility() == View.VISIBLE);
        settle();
        return a;
    }

    /** As a new process of the app: a fresh server, no user, the lobby off. */
    private void restart() throws Exception {
        // stopHost restores System.out first, so startHost saves the real stream again. gameOut is
        // a final field and is never cleared, so output from before the restart stays in it.
        stopHost();
        startHost();
    }

    private static void onMain(Runnable action) throws Exception {
        // The action runs on the test thread, which Robolectric treats as the main thread.
        // waitUntil(() -> true) then idles the looper once to run what the action posted.
        action.run();
        waitUntil(() -> true);
    }

    private static void complete(GameActivity a, long id) throws Exception {
        // Sent as the system would after a finished download; the activity must act only on the id
        // it enqueued.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitUntil(() -> true);
    }

    private static MenuDrawer drawer(GameActivity a) {
        ViewParent p = a.lobby.getParent();
        // Walks up through the parents and throws NullPointerException if no MenuDrawer encloses
        // the lobby.
        while (!(p instanceof MenuDrawer)) {
            p = p.getParent();
        }
        return (MenuDrawer) p;
    }

    private static View row(GameActivity a, String name) {
        ViewGroup list = (ViewGroup) a.lobby.getChildAt(0);
        for (int i = 0; ; i++) {
            // A group title and a game can show the same name, for example 麻将. Requiring a
            // ViewGroup picks the game row rather than a bare TextView.
            if (texts(list.getChildAt(i)).equals("[" + name + "]") && list.getChildAt(i) instanceof ViewGroup) {
                return list.getChildAt(i);
            }
        }
    }
}
