/*
 * Posts work to the main thread's queue, so it runs later even when called from there.
 */
package com.lannoria.platform.util;

import android.os.Handler;
import android.os.Looper;

public class UIHelper {
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
