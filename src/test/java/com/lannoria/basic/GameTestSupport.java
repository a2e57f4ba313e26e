/*
 * Base class for the Robolectric tests. Before each test it resets the process-wide state the
 * activities read; after the test it restores System.out and stops the server, so each test starts
 * the same way, and so does each restart a test makes. Subclasses launch activities with launch.
 * They then drive the main looper with waitUntil, settle or idleFor while background requests
 * reply. texts flattens a view tree into bracketed strings for assertions. stopHost must follow
 * each startHost, since the saved System.out is kept in one field.
 */
package com.lannoria.basic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.ThirdPartySdk;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.server.PlatformServer;
import com.lannoria.slidingmenu.SlidingLobby;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test: a fresh server stand-in, libgame.so where Android installs native libraries, no user
 * signed in, and what the native game prints captured in gameOut.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestSupport {
    protected PlatformServer server;
    protected final ByteArrayOutputStream gameOut = new ByteArrayOutputStream();
    /**
     * The System.out in place before startHost, which stopHost restores. A second startHost
     * without a stopHost in between would overwrite it with the capturing stream.
     */
    private PrintStream out;

    @Before
    public void startHost() throws Exception {
        server = PlatformServer.start();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // userInfo is cleared on the singleton by reflection. getUserInfo() then returns null
        // until the launched activity signs a user in, which the tests wait for.
        Field user = ZenUserInfo.class.getDeclaredField("userInfo");
        user.setAccessible(true);
        user.set(ZenUserInfo.getInstance(), null);
        SlidingLobby.setLobbyEnable(false);
        LannoRiaPlatformJNI.gameInitialized = false;
        ThirdPartySdk.getInstance().setPaid(false);
        out = System.out;
        // Autoflush is on, so each println of the game reaches gameOut at once and gameOutput can
        // be polled while a test runs.
        System.setOut(new PrintStream(gameOut, true, "UTF-8"));
    }

    @After
    public void stopHost() {
        System.setOut(out);
        server.stop();
    }

    protected static <T extends GameActivity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, as the requests come back. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of about 10 ms give roughly five seconds before fail. The condition is
        // checked after each idle, so a condition that is already true returns after a single
        // idle, which onMain in LobbyTest relies on.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep lets background threads deliver replies that post to the main looper,
            // and the next idle runs them.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets the requests under way finish. */
    protected static void settle() throws InterruptedException {
        // A fixed 30 rounds, about 300 ms, with no condition, for work whose end no checked state
        // shows.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void idleFor(long millis) {
        // Advances the main looper's scheduled clock by millis and runs what falls due, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected String gameOutput() throws Exception {
        return gameOut.toString("UTF-8");
    }

    /** The texts that a view shows, each in brackets. */
    public static String texts(View view) {
        // Only visible TextViews count, and INVISIBLE or GONE give an empty string. Buttons are
        // TextViews, so their labels appear too.
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? "[" + ((TextView) view).getText() + "]" : "";
        }
        StringBuilder sb = new StringBuilder();
        // Walks the tree depth-first in child order. Any view that is neither a TextView nor a
        // ViewGroup gives an empty string. For example, a group holding text A and hidden text B
        // gives [A].
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
