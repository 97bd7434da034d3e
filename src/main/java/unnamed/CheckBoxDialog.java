/*
 * Wraps a MaterialDialogs dialog whose custom content view holds a title, a message and a
 * checkbox, so that button handlers also learn whether the box was ticked. The nested Builder
 * inflates that view once, and its setters write straight into the text views or into the wrapped
 * MaterialDialog.Builder. Button handlers are only stored until build() registers a single
 * ButtonCallback that forwards clicks. All setters must therefore run before build() or show();
 * show() builds the dialog and then hands it to DialogHelper.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.android.utils.DialogHelper;
import com.bratavex.android.utils.R;

public class CheckBoxDialog extends MaterialDialog {

    protected CheckBoxDialog(MaterialDialog.Builder builder) {
        super(builder);
    }

    public static class Builder {
        private final MaterialDialog.Builder dialogBuilder;
        private final View contentView;
        private final TextView titleView;
        private final TextView messageView;
        private final CheckBox checkBox;
        /**
         * Kept here rather than handed to the wrapped builder, because the checkbox state has to
         * be read at click time by the ButtonCallback assembled in notifyCallbacks().
         */
        private Callback positiveCallback;
        private Callback negativeCallback;
        private Callback neutralCallback;

        /**
         * Inflates the content layout with no parent and installs it as the custom view; the false
         * argument asks MaterialDialogs not to wrap it in a scroll view. Later setters change
         * these same view objects.
         */
        public Builder(@NonNull Activity context) {
            dialogBuilder = new MaterialDialog.Builder(context);
            contentView = context.getLayoutInflater().inflate(R.layout.b, null);
            titleView = contentView.findViewById(R.id.l);
            checkBox = contentView.findViewById(R.id.a);
            dialogBuilder.customView(contentView, false);
            messageView = contentView.findViewById(R.id.b);
        }

        /**
         * Registers a ButtonCallback only when a positive or negative handler is stored. Each
         * override reads checkBox.isChecked() at the moment of the click and passes the matching
         * DialogInterface button constant, so the flag reflects what the user ticked, not the
         * state at build time.
         */
        private void notifyCallbacks() {
            if (negativeCallback != null || positiveCallback != null) {
                dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        if (negativeCallback != null)
                            negativeCallback.onClick(dialog, DialogInterface.BUTTON_NEGATIVE, checkBox.isChecked());
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        if (neutralCallback != null)
                            neutralCallback.onClick(dialog, DialogInterface.BUTTON_NEUTRAL, checkBox.isChecked());
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        if (positiveCallback != null)
                            positiveCallback.onClick(dialog, DialogInterface.BUTTON_POSITIVE, checkBox.isChecked());
                    }
                });
            }
        }

        public Builder setCancelable(boolean cancelable) {
            dialogBuilder.cancelable(cancelable);
            return this;
        }

        @UiThread
        public Dialog build() {
            // Button forwarding is attached to the wrapped builder first, then the dialog is
            // constructed from that builder.
            notifyCallbacks();
            return new CheckBoxDialog(dialogBuilder);
        }

        public Builder setAutoDismiss(boolean autoDismiss) {
            dialogBuilder.autoDismiss(autoDismiss);
            return this;
        }

        public Builder setMessageRes(@StringRes int message) {
            messageView.setText(message);
            return this;
        }

        /** A message built at run time, such as one naming the device. */
        public Builder setMessageText(@NonNull CharSequence message) {
            messageView.setText(message);
            return this;
        }

        public Builder setTitleRes(@StringRes int title) {
            titleView.setText(title);
            return this;
        }

        public Builder setTitle(@NonNull CharSequence title) {
            titleView.setText(title);
            return this;
        }

        /**
         * Same effect as setMessageText; both set the message view's text directly.
         */
        public Builder setMessage(@NonNull CharSequence message) {
            messageView.setText(message);
            return this;
        }

        public Builder setPositiveButton(@StringRes int label, Callback callback) {
            dialogBuilder.positiveText(label);
            // A null callback leaves the button labelled, but its click forwards to nothing.
            positiveCallback = callback;
            return this;
        }

        public Builder setNegativeButton(@StringRes int label, Callback callback) {
            dialogBuilder.negativeText(label);
            negativeCallback = callback;
            return this;
        }

        public Builder setNeutralButton(@StringRes int label) {
            // Only the label is set here; no handler is taken.
            dialogBuilder.neutralText(label);
            return this;
        }

        @UiThread
        public Dialog show() {
            // The outcome of DialogHelper.tryShowDialog is not reported, and the built dialog is
            // returned either way.
            Dialog dialog = build();
            DialogHelper.tryShowDialog(dialog, dialogBuilder.getContext());
            return dialog;
        }
    }

    /**
     * The which argument carries the DialogInterface constant of the clicked button, as passed in
     * notifyCallbacks().
     */
    public interface Callback {
        /**
         * @param isChecked value of checkbox on click
         */
        void onClick(DialogInterface dialog, int which, boolean isChecked);
    }
}
