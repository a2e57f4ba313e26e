/*
 * Shows a progress dialog with no title, whose single text view holds the caller's message, and
 * returns it so the caller can dismiss it later.
 */
package com.lannoria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.lannoria.sdk.R;

public class DialogHelper {
    /**
     * 进度框
     */
    public static Dialog showDialog(Context context, String text) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_bar);
        ((TextView) dialog.findViewById(R.id.tv_progress)).setText(text);
        dialog.show();
        return dialog;
    }
}
