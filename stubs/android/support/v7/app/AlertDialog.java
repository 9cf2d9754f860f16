// Stand-in for the Android Support Library's appcompat AlertDialog (not served here): the platform
// AlertDialog. Builder methods a/b are the names the app calls.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private int titleId;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private boolean hasPositive;
        private boolean hasNegative;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Adds an OK (positive) button. */
        public Builder a(DialogInterface.OnClickListener positive) {
            this.positiveListener = positive;
            this.hasPositive = true;
            return this;
        }

        /** Adds a Cancel (negative) button. */
        public Builder b(DialogInterface.OnClickListener negative) {
            this.negativeListener = negative;
            this.hasNegative = true;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (titleId != 0) {
                dialog.setTitle(titleId);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (hasPositive) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (hasNegative) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            return dialog;
        }
    }
}
