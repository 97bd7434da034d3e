/*
 * Builds a bug-report dialog on top of the MaterialDialogs builder. It uses an inflated layout
 * that holds an optional free-text field and three two-option radio groups, all hidden until the
 * matching setter makes them visible. Because autoDismiss is off, the positive button first runs
 * validateInput, which checks the text field and then each visible group, stops at the first
 * failure, shows its error and scrolls to it while the dialog stays open. Once input passes, the
 * callback assembles a CRLF-separated body from the preamble, the visible answers and device
 * status lines, optionally encodes it, and passes it to FeedbackHelper.sendEmail. Setters should
 * run before the dialog is shown, since the visibility they set decides what is validated and
 * reported.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.bratavex.android.utils.DialogHelper;
import com.bratavex.android.utils.ErrorActions;
import com.bratavex.android.utils.FeedbackHelper;
import com.bratavex.android.utils.NetUtils;
import com.bratavex.android.utils.R;
import com.bratavex.android.utils.StringUtils;

/**
 * Adds no behavior beyond accepting a configured Builder; all state and button handling live in
 * the nested Builder.
 */
public class BugReportDialog extends MaterialDialog {

    /**
     * Tag for the warning logged when no activity can take the mail request.
     */
    private static final String TAG = BugReportDialog.class.getSimpleName();

    /**
     * Owns the inflated views and the report settings; the button callbacks read these fields at
     * click time, so the values set when the user presses a button are the ones used.
     */
    public static class Builder extends MaterialDialog.Builder {
        private final TextView prompt;
        private final EditText input;
        private final TextInputLayout inputLayout;
        private final TextView group1Label;
        private final TextView group2Label;
        private final TextView group3Label;
        private final TextView group1Error;
        private final TextView group2Error;
        private final TextView group3Error;
        private final AppCompatRadioButton group1Option1;
        private final AppCompatRadioButton group1Option2;
        private final AppCompatRadioButton group2Option1;
        private final AppCompatRadioButton group2Option2;
        private final AppCompatRadioButton group3Option1;
        private final AppCompatRadioButton group3Option2;
        private final ScrollView scrollView;
        /**
         * Opening text of the body; when null or empty the body starts with just a CRLF.
         */
        private String preamble;
        private String subject;
        /**
         * Recipient override; null means the application's feedback address is used.
         */
        @Nullable
        private String customRecipient = null;
        /**
         * When true, the assembled body goes through FeedbackHelper.encode before the trailing
         * blank lines are added.
         */
        private boolean encodeBody = false;
        /**
         * Trimmed text of the input field, stored by validateInput on each check while the prompt
         * is visible.
         */
        private String email;

        /**
         * The positive callback captures options: its expectsEmail answer drives text validation,
         * and onSent runs after a successful send.
         */
        public Builder(@NonNull final Activity activity, @NonNull final Options options) {
            super(activity);


            View customView = activity.getLayoutInflater().inflate(R.layout.bug_report_dialog, null);
            // The view is not wrapped in the library's own scroll container, so the layout's
            // ScrollView is the one that validation scrolls to reveal errors.
            customView(customView, false);

            scrollView = customView.findViewById(R.id.E);
            TextView title = customView.findViewById(R.id.l);
            input = customView.findViewById(R.id.f);
            prompt = customView.findViewById(R.id.h);
            inputLayout = customView.findViewById(R.id.g);
            group1Label = customView.findViewById(R.id.w);
            group2Label = customView.findViewById(R.id.y);
            group3Label = customView.findViewById(R.id.A);
            group1Error = customView.findViewById(R.id.v);
            group2Error = customView.findViewById(R.id.x);
            group3Error = customView.findViewById(R.id.z);
            group1Option1 = customView.findViewById(R.id.q);
            group1Option2 = customView.findViewById(R.id.p);
            group2Option1 = customView.findViewById(R.id.s);
            group2Option2 = customView.findViewById(R.id.r);
            group3Option1 = customView.findViewById(R.id.u);
            group3Option2 = customView.findViewById(R.id.t);
            // autoDismiss(false) keeps the dialog open after any button press, so each callback
            // must dismiss explicitly and the positive one can stay open on invalid input.
            title(R.string.bug_report_title)
                    .autoDismiss(false)
                    .positiveText(R.string.bug_report_send)
                    .negativeText(R.string.j)
                    .neutralText(R.string.bug_report_help)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // validateInput has already shown the error, so the callback just
                            // returns and leaves the dialog up.
                            if (!validateInput(options)) return;
                            String fullSubject = subject + " " + FeedbackHelper.getSubjectSuffix(getContext());
                            // For a preamble of "App froze" the body begins "App froze\r\n"; each
                            // later entry is prefixed with its own CRLF.
                            String body = (!TextUtils.isEmpty(preamble) ? preamble : "") + "\r\n";
                            // The text line is labeled with the field's hint, so setHint also
                            // names the answer in the report, for example "Steps: open and tap
                            // save".
                            if (UiUtils.isVisible(input)) {
                                body += "\r\n" + inputLayout.getHint() + ": " + input.getText();
                            }

                            // Each visible group records only whether its first option is checked;
                            // validation required one of the two, so false means the second option
                            // was the one chosen, for example "Rooted: false".
                            if (UiUtils.isVisible(group1Label))
                                body += "\r\n" + group1Label.getText() + ": " + group1Option1.isChecked();
                            if (UiUtils.isVisible(group2Label))
                                body += "\r\n" + group2Label.getText() + ": " + group2Option1.isChecked();
                            if (UiUtils.isVisible(group3Label))
                                body += "\r\n" + group3Label.getText() + ": " + group3Option1.isChecked();

                            // Status lines follow after a blank line and are rebuilt on every
                            // send, so they reflect the state at the moment of sending.
                            body += "\r\n\r\nWrite:" + ErrorActions.getWriteStatus(activity);
                            body += "\r\nBat:" + ErrorActions.getBatteryStatus(activity);
                            body += "\r\nSV: " + AppUtils.getAppUtilsApplication().getSvInfo();
                            body += "\r\nP: " + AppUtils.getAppUtilsApplication().getPInfo();
                            final String userAgent = AppUtils.getVersionName();
                            // The UA line is left out when the version name is null or empty.
                            if (!TextUtils.isEmpty(userAgent)) body += "\r\nUA:" + userAgent;

                            // Encoding covers everything assembled so far; the three trailing
                            // CRLFs are appended afterwards and stay unencoded.
                            body = encodeBody ? FeedbackHelper.encode(body) : body;
                            body += "\r\n\r\n\r\n";
                            try {
                                // customRecipient wins when set; otherwise the application's
                                // configured feedback address is used.
                                String mdRecipient = customRecipient == null ? AppUtils.getAppUtilsApplication().getFeedbackEmail() : customRecipient;
                                FeedbackHelper.sendEmail(getContext(), mdRecipient, fullSubject, body);
                                // Dismiss and onSent run only if sendEmail returns without
                                // throwing, so a failed launch leaves the dialog open for another
                                // try.
                                dialog.dismiss();
                                options.onSent();
                            } catch (ActivityNotFoundException anf) {
                                AppUtils.logException(anf);
                                Log.w(TAG, anf);
                                DialogHelper.showErrorDialogFromResources(getContext(), R.string.bug_report_no_mail_app_title, R.string.bug_report_no_mail_app_message);
                            }
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // This dialog closes before the application is asked to show its own
                            // dialog on the same activity.
                            dialog.dismiss();
                            AppUtils.getAppUtilsApplication().showDialog(activity, null);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Needed because autoDismiss is off; without it the negative button
                            // would do nothing.
                            dialog.dismiss();
                        }
                    });

            // Hide everything
            UiUtils.setVisibilityAll(View.GONE, prompt, input, input, group1Label, group1Option1, group1Option2, group1Error,
                    group2Label, group2Option1, group2Option2, group2Error,
                    group3Label, group3Option1, group3Option2, group3Error);
        }

        @Override
        public MaterialDialog show() {
            return super.show();
        }

        /**
         * A hidden group passes. A visible one passes when either option is checked, which also
         * hides any error left from an earlier press. Otherwise the error text is shown, the
         * scroll view moves to it, and false stops validation.
         */
        private boolean validateGroup(@NonNull TextView groupLabel, @NonNull AppCompatRadioButton groupOption1,
                                      @NonNull AppCompatRadioButton groupOption2, @NonNull TextView groupError) {
            if (UiUtils.isVisible(groupLabel)) {
                if (!(groupOption1.isChecked() || groupOption2.isChecked())) {
                    groupError.setVisibility(View.VISIBLE);
                    groupError.setText(R.string.bug_report_choose_option);
                    UiUtils.scrollToBottom(groupError, scrollView);
                    return false;
                } else {
                    groupError.setVisibility(View.GONE);
                }
            }

            return true;
        }

        /**
         * Checks run in a fixed order, text field first and then groups 1 to 3, and the first
         * failure returns false, so at most one new error appears per press. For example, with a
         * visible prompt and input of only spaces, trimming leaves it empty and the empty-text
         * error fires before any email rule is reached.
         */
        private boolean validateInput(Options options) {
            // Text checks apply only once setMessage has made the prompt visible.
            if (UiUtils.isVisible(prompt)) {
                email = input.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    inputLayout.setError(getContext().getString(R.string.bug_report_empty));
                    inputLayout.setErrorEnabled(true);
                    UiUtils.scrollToBottom(inputLayout, scrollView);
                    return false;
                } else if (options.expectsEmail() && !StringUtils.isValidEmail(email)) {
                    inputLayout.setError(getContext().getString(R.string.bug_report_invalid_email));
                    inputLayout.setErrorEnabled(true);
                    UiUtils.scrollToBottom(inputLayout, scrollView);
                    return false;
                } else if (!options.expectsEmail() && StringUtils.isValidEmail(email)) {
                    inputLayout.setError(getContext().getString(R.string.bug_report_no_email_here));
                    inputLayout.setErrorEnabled(true);
                    UiUtils.scrollToBottom(inputLayout, scrollView);
                    return false;
                } else if (StringUtils.isNumeric(email)) {
                    inputLayout.setError(getContext().getString(R.string.bug_report_numeric));
                    inputLayout.setErrorEnabled(true);
                    UiUtils.scrollToBottom(inputLayout, scrollView);
                    return false;
                } else if (NetUtils.isIPv4Address(email)) {
                    inputLayout.setError(getContext().getString(R.string.bug_report_network_address));
                    inputLayout.setErrorEnabled(true);
                    UiUtils.scrollToBottom(inputLayout, scrollView);
                    return false;
                } else {
                    // Clears an error left from an earlier failed press.
                    inputLayout.setErrorEnabled(false);
                }
            }

            // Groups are checked only after the text passes.
            if (!validateGroup(group1Label, group1Option1, group1Option2, group1Error))
                return false;
            if (!validateGroup(group2Label, group2Option1, group2Option2, group2Error))
                return false;
            if (!validateGroup(group3Label, group3Option1, group3Option2, group3Error))
                return false;

            return true;
        }

        @Override
        public MaterialDialog build() {
            // Returns this dialog subclass wrapping the builder's configuration.
            return new BugReportDialog(this);
        }

        /**
         * Read inside the positive callback, so it applies to the next send.
         */
        public Builder setEncodeBody(boolean encodeBody) {
            this.encodeBody = encodeBody;
            return this;
        }

        /**
         * Resolves the string resource and delegates to the text overload.
         */
        public Builder setHint(@StringRes int labelId) {
            return setHint(getContext().getString(labelId));
        }

        /**
         * The hint labels the field and also names the text line written into the body.
         */
        public Builder setHint(String label) {
            inputLayout.setHint(label);
            return this;
        }

        public Builder setMessage(@StringRes int promptId) {
            return setMessage(getContext().getString(promptId));
        }

        /**
         * Showing the prompt and the input together is what turns on text validation and the text
         * line in the body; without this call both stay hidden.
         */
        public Builder setMessage(String prompt) {
            this.prompt.setText(prompt);
            UiUtils.setVisibilityAll(View.VISIBLE, input, this.prompt);
            return this;
        }

        public Builder setPreamble(String preamble) {
            this.preamble = preamble;
            return this;
        }

        public Builder setGroup1Label(@StringRes int promptId) {
            return setGroup1Label(getContext().getString(promptId));
        }

        /**
         * Reveals the label and both options but leaves the error view hidden until validateGroup
         * fails. A visible label is what makes this group required and reported. Groups 2 and 3
         * follow the same pattern.
         */
        public Builder setGroup1Label(String group1Label) {
            this.group1Label.setText(group1Label);
            UiUtils.setVisibilityAll(View.VISIBLE, group1Option1, group1Option2, this.group1Label);
            return this;
        }

        public Builder setGroup2Label(@StringRes int promptId) {
            return setGroup2Label(getContext().getString(promptId));
        }

        public Builder setGroup2Label(String group2Label) {
            this.group2Label.setText(group2Label);
            UiUtils.setVisibilityAll(View.VISIBLE, group2Option1, group2Option2, this.group2Label);
            return this;
        }

        public Builder setGroup3Label(@StringRes int promptId) {
            return setGroup3Label(getContext().getString(promptId));
        }

        public Builder setGroup3Label(String group3Label) {
            this.group3Label.setText(group3Label);
            UiUtils.setVisibilityAll(View.VISIBLE, group3Option1, group3Option2, this.group3Label);
            return this;
        }

        /**
         * Passing null restores the default recipient.
         */
        public Builder setCustomRecipient(@Nullable String recipient) {
            customRecipient = recipient;
            return this;
        }

        /**
         * Joined with a space to the suffix from FeedbackHelper to form the email subject.
         */
        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }
    }

    /**
     * Callbacks to the dialog's owner: expectsEmail selects which email rule validateInput
     * applies, and onSent runs once the dialog has been dismissed after a successful send.
     */
    public interface Options {
        boolean expectsEmail();

        void onSent();
    }

    /**
     * Protected so instances come through Builder.build.
     */
    protected BugReportDialog(Builder builder) {
        super(builder);
    }
}
