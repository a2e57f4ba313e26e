package com.lannoria.basic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.server.PlatformServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of the start: the server stand-in, libgame.so where Android installs the app's
 * native libraries, then GameActivity launched as Android would; prints what the screen shows.
 * Named so that a plain mvn test leaves it out: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        PlatformServer server = PlatformServer.start();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        for (int i = 0; i < 100 && ZenUserInfo.getInstance().getUserInfo() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("lobby:" + GameTestSupport.texts(activity.lobby));
        System.out.println("lobby button: " + activity.lobby.getSideBtn().getText()
                + (activity.lobby.getSideBtn().getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog:" + (dialog == null ? " none" : GameTestSupport.texts(dialog.getWindow().getDecorView())));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("user: " + ZenUserInfo.getInstance().getUserInfo());
        server.stop();
    }
}
