/*
 * Static helpers that build, show, size, color and dismiss dialogs without crashing when the host
 * activity is gone. Most show paths end in tryShowDialog, which refuses a context that is not a
 * live Activity and swallows the dialog library's DialogException. The Async variants hand their
 * work to UiUtils.runOnUiThreadOrNow. The width helpers either resize a dialog's window at once or
 * defer the resize to an OnShowListener. The retry and permission dialogs check isFinishing
 * themselves instead of calling tryShowDialog.
 */
package com.bratavex.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.safedk.android.utils.Logger;

import unnamed.AppUtils;
import unnamed.UiUtils;

public class DialogHelper {
    private static final String logTag = "com.bratavex.android.utils.b";


    /**
     * Attempts to display a dialog, protected by a {@code try-catch} for the
     * dialog library's show failure. If the given context is not an {@link Activity},
     * or is an activity that is no longer alive, the display request is ignored.
     *
     * @param dialog     the dialog to show
     * @param context    the context for the dialog, most likely an activity
     * @return {@code true} if the dialog was shown
     */
    @UiThread
    public static boolean tryShowDialog(final Dialog dialog, final Context context) {
        // instanceof is false for null, so a null context also returns false without showing
        // anything.
        if (!(context instanceof Activity) || !UiUtils.isActivityAlive((Activity) context)) {
            return false;
        }
        try {
            dialog.show();
        } catch (com.afollestad.materialdialogs.MaterialDialog.DialogException e) {
            Log.w(logTag, e);
            return false;
        }
        return true;
    }


    /**
     * Builds, and shows an error dialog from the given resources.
     *
     * @param context   the context for the dialog, most likely an activity
     * @param titleRes  the resource id for the string to use for the title
     * @param errorMsg  the resource id for the string to use for the dialog's message
     */
    public static void showErrorDialogFromResources(
            Context context, final int titleRes, final int errorMsg) {
        // Both resource ids are resolved to strings on the calling thread before the build is
        // posted, and no dismiss listener is attached.
        showErrorDialogAsync(context, context.getString(titleRes), context.getString(errorMsg), null);
    }

    /**
     * The dialog that buildErrorDialog returns is discarded, so callers of this method cannot
     * dismiss it later or learn whether it appeared.
     */
    public static void showErrorDialogAsync(final Context context, final CharSequence title, final CharSequence message,
                                      final DialogInterface.OnDismissListener onDismiss) {
        UiUtils.runOnUiThreadOrNow(new Runnable() {
            @Override
            public void run(){
                buildErrorDialog(context, title, message, onDismiss);
            }
        });
    }

    public static void showErrorDialog(Context context, String title, String message){
        showErrorDialogAsync(context, title, message, null);
    }

    /**
     * Builds, and shows an error dialog from the given resources.
     *
     * @param context the context for the dialog, most likely an activity
     * @param titleRes the resource id for the string to use for the title
     * @param errorMsg the resource id for the string to use for the dialog's message
     * @return a reference to the dialog, if successfully shown, else {@code null}
     */
    @UiThread
    public static Dialog buildErrorDialogFromResources(
            Context context, final int titleRes, final int errorMsg) {
        // Unlike showErrorDialogFromResources, this runs synchronously and returns the dialog, or
        // null when it was not shown.
        return buildErrorDialog(context, context.getString(titleRes), context.getString(errorMsg), null);
    }

    /**
     * Returns the dialog only if tryShowDialog showed it. It returns null when the context is not
     * a live activity, when show fails, or when anything thrown while building is caught below.
     */
    @UiThread
    public static Dialog buildErrorDialog(final Context context,
                                     final CharSequence title,
                                     final CharSequence message,
                                     final DialogInterface.OnDismissListener onDismiss){
        try {
            com.afollestad.materialdialogs.AlertDialogWrapper.Builder dialog = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(context);
            dialog.setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setNegativeButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (onDismiss != null) {
                dialog.setOnDismissListener(onDismiss);
            }
            Dialog builtDialog = dialog.create();
            if (tryShowDialog(builtDialog, context)) {
                return builtDialog;
            }
        } catch (Throwable th) {
            Log.w(logTag, "Error displaying error dialog", th);
            AppUtils.logException(new Exception("Unable to display error dialog for title " + title, th));
        }
        return null;
    }



    /**
     * Shows a dialog on the UI thread, provided the given context is an activity
     * that is still alive.
     *
     * @param context the activity to run this on.
     * @param dialog The dialog to show.
     */

    public static void showDialogAsync(final Dialog dialog, final Context context) {
        UiUtils.runOnUiThreadOrNow(new Runnable() {
            @Override
            public void run(){
                showDialogInternal(dialog, context);
            }
        });
    }

    private static void showDialogInternal(final Dialog dialog, Context context){
        tryShowDialog(dialog, context);
    }

    public static void setDefaultDialogWidth(final Dialog dialog) {
        // 28 * 14 = 392 dp is the default width, applied only on tablets.
        applyDialogWidth(dialog, 28 * 14, true);
    }

    /**
     * width is in dp and is converted with UiUtils.dpToPx. It is applied only when the screen is
     * wider than that in pixels. For example, if 392 dp converts to 784 px, a 1200 px wide screen
     * gets a 784 px dialog and a 720 px screen keeps its default. dialog.getWindow() must be
     * non-null by this point.
     */
    public static void applyDialogWidth(Dialog dialog, int width, boolean tabletOnly) {
        if (tabletOnly && !UiUtils.isTablet(dialog.getContext())) return;

        int appropriateSize = UiUtils.dpToPx(width);

        if (Resources.getSystem().getDisplayMetrics().widthPixels > appropriateSize) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = appropriateSize;
            dialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Uses the same 392 dp tablet-only width, but the resize waits until the dialog is shown.
     */
    public static void setDefaultDialogWidthOnShow(final Dialog dialog) {
        setDialogWidthOnShow(dialog, 28 * 14);
    }

    public static void setDialogWidthOnShow(final Dialog dialog, final int width) {
        setDialogWidthOnShowListener(dialog, width, true);
    }

    public static void setDialogWidthOnShowListener(final Dialog dialog,
                                                    final int width, final boolean tabletOnly) {
        // A Dialog holds one OnShowListener, so this replaces any show listener set earlier.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                applyDialogWidth(dialog, width, tabletOnly);
            }
        });
    }


    /**
     * The action button's text gets the color and also a view alpha of 0.87, so it draws at 87%
     * opacity on top of any alpha in the color itself. The neutral and positive variants below do
     * the same.
     */
    public static void setNegativeButtonColor(com.afollestad.materialdialogs.MaterialDialog dialog, @ColorInt int color) {
        TextView textView = dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE);
        textView.setTextColor(color);
        textView.setAlpha(0.87f);
    }

    public static void setNeutralButtonColor(com.afollestad.materialdialogs.MaterialDialog dialog, @ColorInt int color) {
        TextView textView = dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.NEUTRAL);
        textView.setTextColor(color);
        textView.setAlpha(0.87f);
    }

    public static void setPositiveButtonColor(com.afollestad.materialdialogs.MaterialDialog dialog, @ColorInt int color) {
        TextView textView = dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE);
        textView.setTextColor(color);
        textView.setAlpha(0.87f);
    }

    /**
     * Any Throwable from dismiss, for example on a dialog whose window is gone, is only logged.
     */
    private static void dismissDialog(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Throwable th) {
            Log.w(logTag, "Error dismissing dialog", th);
        }
    }

    private static void dismissDialogIfNonNull(@Nullable Dialog dialog){
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Throwable th) {
            Log.w(logTag, "Error dismissing dialog", th);
        }
    }

    @UiThread
    public static void dismissDialogAsync(@Nullable final Dialog dialog) {
        if (dialog == null) {
            return;
        }

        UiUtils.runOnUiThreadOrNow(new Runnable() {
            @Override
            public void run(){
                dismissDialog(dialog);
            }
        });
    }

    /**
     * Unlike dismissDialogAsync, the null check happens inside the posted runnable, so a runnable
     * is posted even for a null dialog.
     */
    public static void dismissDialogAsyncIfNonNull(@Nullable final Dialog dialog){
        UiUtils.runOnUiThreadOrNow(new Runnable() {
            @Override
            public void run(){
                dismissDialogIfNonNull(dialog);
            }
        });
    }

    /**
     * The message is the messageRes string, a space, then retry_dialog_suffix. Retry sits on the
     * negative button and dismisses before calling callback.onRetry; Report sits on the positive
     * button and passes logName and logType to ErrorActions.openReport.
     */
    public static void showRetryDialog(final Activity activity, final int messageRes, final String logName, final int logType, final ErrorActions.Callback callback){
        com.afollestad.materialdialogs.AlertDialogWrapper.Builder dialog = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(activity)
                .setTitle(R.string.retry_dialog_title)
                .setMessage(activity.getString(messageRes) + " " + activity.getString(R.string.retry_dialog_suffix))
                .setNegativeButton(R.string.retry_dialog_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onRetry();
                    }
                })
                .setPositiveButton(R.string.retry_dialog_report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ErrorActions.openReport(activity, logName, logType);
                    }
                });
        // The dialog is shown only while the activity is not finishing, and a DialogException from
        // show is logged and swallowed.
        if (!activity.isFinishing()) {
            try {
                dialog.show();
            } catch (com.afollestad.materialdialogs.MaterialDialog.DialogException e) {
                Log.w(logTag, e);
            }
        }
    }

    public static void showPermissionDeniedDialog(final Activity activity, String message, final int code, String type){
        com.afollestad.materialdialogs.AlertDialogWrapper.Builder dialog = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(activity)
                .setTitle(R.string.retry_dialog_title)
                .setMessage(activity.getString(R.string.permission_denied_message, type))
                .setNegativeButton(R.string.j, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens this app's system settings page
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        // code is the request code, so the activity's onActivityResult receives it
                        // when the user returns from the settings page.
                        startActivityForResultLogged(activity, intent, code);
                    }
                });

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * A fixed marker string is logged through Logger.d before the launch, and a null intent
     * returns without starting anything.
     */
    private static void startActivityForResultLogged(Activity activity, Intent intent, int code) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, code);
    }

}
