package com.lannoria.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenUserInfo;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class GameActivityTest extends GameTestSupport {

    @Test
    public void startsGameWithLobbyUserAndPush() throws Exception {
        GameActivity activity = launch(GameActivity.class, null);
        waitUntil(() -> ZenUserInfo.getInstance().getUserInfo() != null && activity.lobby.getSideBtn().getVisibility() == View.VISIBLE);
        settle();
        assertEquals("u1", ZenUserInfo.getInstance().userId);
        assertEquals(1001, ((MyApplication) activity.getApplication()).getGameId());
        assertTrue(PushAgent.getInstance(activity).isEnabled());
        assertTrue(server.requests.contains("/lobby.xml"));
        assertTrue(server.requests.contains("/update/apk"));
        assertEquals(6, activity.lobby.getChildCount() == 1 ? ((android.view.ViewGroup) activity.lobby.getChildAt(0)).getChildCount() : -1);
    }
}
