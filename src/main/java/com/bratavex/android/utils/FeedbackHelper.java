package com.bratavex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.bigscreen.R;

import java.nio.charset.StandardCharsets;

/**
 * Feedback by e-mail (subject suffix, body encoding, the mail app) and the premium-required and
 * feedback prompts that lead to it.
 */
public final class FeedbackHelper {
    private FeedbackHelper() {
    }

    /** App version and device, e.g. "(1.0 Android 14 Pixel 8)", so reports tell where they come from. */
    public static String getSubjectSuffix(Context context) {
        return "(" + DebugFlags.getVersionName(context) + " Android " + Build.VERSION.RELEASE + " " + Build.MODEL + ")";
    }

    /** The body as base64, for reports whose diagnostic lines must pass mail apps unchanged. */
    public static String encode(String body) {
        return Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /** Opens the mail app with the message filled in; throws ActivityNotFoundException without one. */
    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Tells that a feature needs premium: buy, learn what premium is, or (where given) start the
     * trial. subText, when set, says which feature it was; email is where questions go.
     */
    public static void showPremiumDialog(Activity activity, View.OnClickListener whatIsPremium, View.OnClickListener buy,
                                         View.OnClickListener trial, String email, String subText) {
        String message = activity.getString(R.string.premium_required_message);
        if (!TextUtils.isEmpty(subText)) {
            message = subText + "\n\n" + message;
        }
        message += "\n\n" + activity.getString(R.string.premium_questions, email);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.premium_required_title)
                .content(message)
                .positiveText(R.string.Base_Widget_Material3_Light_ActionBar_Solid)
                .onPositive((dialog, which) -> buy.onClick(null))
                .neutralText(R.string.Widget_Design_NavigationView)
                .onNeutral((dialog, which) -> whatIsPremium.onClick(null));
        if (trial != null) {
            builder.negativeText(R.string.premium_start_trial).onNegative((dialog, which) -> trial.onClick(null));
        }
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Asks what kept the user from going on, with a button to write to support. Title and message
     * default to the premium feedback prompt.
     */
    public static void showMessageDialog(Activity activity, String title, String message) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(title != null ? title : activity.getString(R.string.premium_feedback_title))
                .content(message != null ? message : activity.getString(R.string.premium_feedback_message))
                .positiveText(R.string.premium_feedback_send)
                .onPositive((dialog, which) -> sendEmail(activity, "support@app.example",
                        activity.getString(R.string.premium_feedback_title) + " " + getSubjectSuffix(activity), ""))
                .negativeText(R.string.close);
        if (!activity.isFinishing()) {
            builder.show();
        }
    }
}
