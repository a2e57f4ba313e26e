package com.lannoria.platform;

import android.content.Context;
import android.os.Handler;

/**
 * The bridge to the native game: the app calls the natives, and the game calls the static entries
 * below, which post their codes to GameActivity's handler.
 */
public class LannoRiaPlatformJNI {
    /**
     * Set by the game once it has initialised.
     */
    public static boolean gameInitialized;
    private static Context context;
    private static Handler handler;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void setHandler(Handler h) {
        handler = h;
    }

    public static native void onEvent(int code, String data);

    public static native void onLoginBack(int code, String data);

    // 游戏调用
    public static void openLobby() {
        handler.sendEmptyMessage(1);
    }

    public static void stopLobbySwipe() {
        handler.sendEmptyMessage(2);
    }

    public static void allowLobbySwipe() {
        handler.sendEmptyMessage(3);
    }

    public static void exitGame() {
        handler.sendEmptyMessage(4);
    }
}
