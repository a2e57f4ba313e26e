/*
 * Builds and shows the platform's styled dialog. The Builder collects texts, listeners and cancel
 * rules. show() sets the chosen layout, fills whichever of the known views that layout has, wires
 * the buttons and displays the dialog. A view the layout lacks is skipped, and a button given no
 * text is hidden. A wired button runs its listener and then dismisses the dialog, while btn_finish
 * cancels it, which reaches the cancel listener.
 */
package com.lannoria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lannoria.sdk.R;

/**
 * The platform's dialog: the layout dialog_game, or the one given to setLayoutResID, with a title,
 * a message, button1 (positive), button2 (negative) and btn_finish, which cancels it.
 */
public class LannoRiaDialog extends Dialog {

    public LannoRiaDialog(Context context) {
        super(context);
        // Must run before setContentView in show(), because a window feature can no longer be
        // requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Context context;
        private int layoutResID = R.layout.dialog_game;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * True by default, so the back key cancels the dialog unless setCancelable(false) is
         * called.
         */
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLayoutResID(int layoutResID) {
            this.layoutResID = layoutResID;
            return this;
        }

        public Builder setTitle(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * An empty text keeps the word that the layout gives the button.
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        /**
         * There is no CharSequence overload here, and the negative button is only shown when this
         * is called, because its text otherwise stays null.
         */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        /**
         * The layouts have no neutral button, so it shows nothing.
         */
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public LannoRiaDialog show() {
            final LannoRiaDialog dialog = new LannoRiaDialog(context);
            // The content is set before the lookups below because findViewById on a dialog
            // searches its content view, which would find nothing earlier.
            dialog.setContentView(layoutResID);
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            setText(dialog, R.id.tv_title, title);
            setText(dialog, R.id.message, message);
            setButton(dialog, R.id.button1, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, R.id.button2, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            // btn_finish may be missing from the layout; when it is there it cancels rather than
            // dismisses, so the cancel listener runs.
            View finish = dialog.findViewById(R.id.btn_finish);
            if (finish != null) {
                finish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            }
            dialog.show();
            return dialog;
        }

        private void setText(LannoRiaDialog dialog, int id, CharSequence text) {
            TextView tv = (TextView) dialog.findViewById(id);
            // A missing view or an unset text leaves whatever the layout declares.
            if (tv != null && text != null) {
                tv.setText(text);
            }
        }

        private void setButton(final LannoRiaDialog dialog, int id, CharSequence text,
                final DialogInterface.OnClickListener listener, final int which) {
            Button button = (Button) dialog.findViewById(id);
            if (button == null) {
                return;
            }
            // Null text means the button was never set, so it is hidden. An empty text keeps the
            // layout's label but still gets a click handler: setPositiveButton("", l) shows the
            // layout's word and runs l.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            if (text.length() > 0) {
                button.setText(text);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, as with
                    // a standard AlertDialog; dismiss follows even without a listener, so a shown
                    // button closes the dialog.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
        }
    }
}
