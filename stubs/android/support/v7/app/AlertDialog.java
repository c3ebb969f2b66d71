// Stand-in for the support library's AlertDialog and its Builder, with the obfuscated Builder
// methods the app calls; the dialog is the platform AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** The first step callers take; there is nothing to set. */
        public Builder a() {
            return this;
        }

        /** The content view. */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** The positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            this.positive = listener;
            return this;
        }

        /** The negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            this.negative = listener;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** The message. */
        public Builder b(String message) {
            this.message = message;
            return this;
        }

        /** Creates the dialog; it is shown by the caller. */
        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
