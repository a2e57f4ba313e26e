/*
 * Stand-in for the cocos2d-x engine's helper, which is not rebuilt here: it has nothing to set up,
 * and ends the process as the engine does.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

public class Cocos2dxHelper {
    public static void init(Context context, Activity activity) {
    }

    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
