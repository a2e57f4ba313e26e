/*
 * Small shared helpers: lenient JSON parsing, toasts on the platform context, and debug logging.
 */
package com.lannoria.platform;

import android.util.Log;
import android.widget.Toast;

import com.lannoria.platform.util.UIHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHelper {

    /**
     * A text that is not a JSON object gives null.
     */
    public static JSONObject string2JSON(String str) {
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void showToast(int resId) {
        showToast(LannoRiaPlatform.getInstance().getContext().getString(resId));
    }

    public static void showToast(final String text) {
        // Posted to the main thread, so it may be called from any thread; LannoRiaPlatform's
        // context must be set before this runs, and it is read when the toast runs, not when it is
        // posted.
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LannoRiaPlatform.getInstance().getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
