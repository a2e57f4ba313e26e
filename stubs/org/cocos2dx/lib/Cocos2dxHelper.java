/*
 * Stand-in for the cocos2d-x engine's helper, which is not rebuilt here: it keeps the activity and
 * ends the process as the engine does.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

public class Cocos2dxHelper {
    private static Context context;

    public static void init(Context ctx, Activity activity) {
        context = ctx;
    }

    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
