/*
 * Opens the user's chooser for a mail to the app's feedback address, with the app's name and
 * version in the subject, from any kind of Context.
 */
package com.bratavex.android.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.bratavex.mirroring.bigscreen.R
import unnamed.AppUtils

object AndroidUtils {
    /** Opens a mail to the app's feedback address, naming the app and its version. */
    @JvmStatic
    fun showFeedbackDialog(context: Context) {
        val app = AppUtils.appUtilsApplication
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + app.getFeedbackEmail()))
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject) + " " + app.getAppName() + " " + app.getAppVersion())
        val chooser = Intent.createChooser(intent, context.getString(R.string.feedback_subject))
        // A start from outside an Activity needs a new task; without the flag startActivity
        // throws.
        if (context !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            // With no app that sends mail, the failure is only logged and nothing is shown.
            Log.w("AndroidUtils", e)
        }
    }
}
