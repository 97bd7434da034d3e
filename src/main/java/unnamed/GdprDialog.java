/*
 * Builds and shows a consent dialog that cannot be cancelled, with allow/disallow button pairs for
 * error reporting and personalized ads, and passes the result to a ConsentCallback. Taps on the
 * pairs write into the static consentChoices map, which is the state the dialog's handlers share.
 * Done refuses to close until that map holds at least two entries. Allow all fills in all three
 * keys itself, including domainReporting, which no button pair sets. Both paths end in
 * saveConsentAndDismiss, which marks consent done through GdprManager, closes the dialog and then
 * calls the callback.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.DialogHelper;
import com.mopub.mobileadsadapters.R;

import java.util.HashMap;
import java.util.Map;

public class GdprDialog {
    /**
     * Keyed by "errorReporting", "domainReporting" and "personalizedAds". Because the map is
     * static, entries written during one showing are still present in later showings in the same
     * process, since nothing in this class removes them.
     */
    private static Map<String, Boolean> consentChoices = new HashMap<>();
    /**
     * Binds one allow/disallow pair to a single key: button1 stores true and button2 stores false,
     * and each tap repaints both buttons. Tapping the same button again rewrites the same key, so
     * the map's size counts the distinct keys answered, not taps.
     */
    private static void bindToggle(final String item, final AppCompatButton button1, final AppCompatButton button2) {
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consentChoices.put(item, true);
                highlightButtons(button1, button2);
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consentChoices.put(item, false);
                highlightButtons(button2, button1);
            }
        });
    }

    /**
     * The first argument gets the selected colour and the second is reset to white, so callers
     * pass the tapped button first. Both colours are resolved against button1's context.
     */
    private static void highlightButtons(AppCompatButton button1, AppCompatButton button2) {
        ViewCompat.setBackgroundTintList(button1,
                                         ColorStateList.valueOf(ContextCompat.getColor(button1.getContext(), R.color.selected_gdpr_button)));
        ViewCompat.setBackgroundTintList(button2,
                                         ColorStateList.valueOf(ContextCompat.getColor(button1.getContext(), R.color.white)));
    }

    /**
     * Reads all three choices before dismissing, then records completion, closes the dialog and
     * only then notifies the callback. A missing domainReporting entry is passed as false.
     * Example: on a Done path where only the two pairs were answered, that key is absent, so the
     * callback receives false for it.
     */
    protected static void saveConsentAndDismiss(MaterialDialog dialog, @NonNull ConsentCallback consentCallback) {
        Boolean errorReporting = consentChoices.get("errorReporting");
        Boolean domainReporting = consentChoices.get("domainReporting");
        Boolean personalizedAds = consentChoices.get("personalizedAds");
        GdprManager.markGdprConsentDone(dialog.getContext());
        dialog.dismiss();
        consentCallback.onConsent(errorReporting,
                                  domainReporting == null ? false : domainReporting,
                                  personalizedAds);
    }

    public static void showGdprDialog(@NonNull final Activity activity,
                                      @NonNull final String privacyPolicyUrl,
                                      @NonNull final ConsentCallback consentCallback) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The view has no parent at inflation because it is handed to the dialog as its custom
        // view below, hence the lint suppression.
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.gdpr_dialog, null);
        TextView linkToPrivacy = dialogView.findViewById(R.id.privacy_link);
        // Wrapping the string resource in <u> tags makes Html.fromHtml render it underlined. The
        // click listener, not the text, is what opens privacyPolicyUrl.
        linkToPrivacy.setText(Html.fromHtml("<u>" + activity.getString(R.string.gdpr_click_here_for_privacy_policy) + "</u>"));
        linkToPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugFlags.openUrl(activity, privacyPolicyUrl);
            }
        });
        AppCompatButton allowErrorReporting = dialogView.findViewById(R.id.error_reporting_allow);
        AppCompatButton disallowErrorReporting = dialogView.findViewById(R.id.error_reporting_disallow);
        AppCompatButton allowPersonalizedAds = dialogView.findViewById(R.id.personalized_ads_reporting_allow);
        AppCompatButton disAllowPersonalizedAds = dialogView.findViewById(R.id.personalized_ads_reporting_disallow);
        // Only these two keys are bound to buttons, which is why the Done check needs two entries.
        bindToggle("errorReporting", allowErrorReporting, disallowErrorReporting);
        bindToggle("personalizedAds", allowPersonalizedAds, disAllowPersonalizedAds);
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity).title(R.string.gdpr_dialog_title)
                                             .positiveText(R.string.done_dialog_button)
                                             .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                 @Override
                                                 public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                     // Example: the user answered error reporting but not
                                                     // personalized ads, so the map holds one key and the
                                                     // error dialog appears. The consent dialog stays
                                                     // open because autoDismiss is off.
                                                     if (consentChoices.size() < 2) {
                                                         // Please select on all options
                                                         DialogHelper.showErrorDialogFromResources(activity,
                                                                                                   R.string.gdpr_dialog_implete_error_title,
                                                                                                   R.string.gdpr_dialog_implete_error_message);
                                                     } else {
                                                         saveConsentAndDismiss(dialog, consentCallback);
                                                     }
                                                 }
                                             })
                                             .neutralText(R.string.allow_all_dialog_button)
                                             .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                                 @Override
                                                 public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                     // Overrides any earlier taps, and also sets
                                                     // domainReporting, the one key with no button pair.
                                                     consentChoices.put("errorReporting", true);
                                                     consentChoices.put("domainReporting", true);
                                                     consentChoices.put("personalizedAds", true);
                                                     saveConsentAndDismiss(dialog, consentCallback);
                                                 }
                                             })
                                             .customView(dialogView, true)
                                             .autoDismiss(false)
                                             .cancelable(false);
        // The builder is always prepared, but the dialog is shown only when
        // UiUtils.isActivityAlive returns true. Otherwise nothing appears and the callback is not
        // called.
        if (UiUtils.isActivityAlive(activity)) {
            MaterialDialog dialog = dialogBuilder.show();
            // The Allow all button is recoloured on the instance that show() returns.
            DialogHelper.setNeutralButtonColor(dialog, ContextCompat.getColor(activity, R.color.green_400));
        }
    }

    public interface ConsentCallback {
        void onConsent(boolean errorReporting, boolean domainReporting, boolean personalizedAds);
    }
}
