/*
 * Shows a non-cancelable dialog warning about battery optimization, with its text chosen by
 * whether the app is already whitelisted. The Disable button opens a settings screen through
 * openBatterySettings, which falls back to the general settings screen when that fails. The Ignore
 * button dismisses the dialog, and each button logs an event. A link inside the dialog reveals an
 * image that Glide loads from the decoded label, with a spinner as placeholder, and then scrolls
 * that image into view.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.StringUtils
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.safedk.android.utils.Logger
import java.io.UnsupportedEncodingException

object DozeWarningDialog {
    /**
     * Tag for the warnings logged when showing the dialog or opening settings fails.
     */
    private val TAG = DozeWarningDialog::class.java.simpleName

    /**
     * Builds and shows the dialog; when a listener is given, it is registered as the dialog's
     * dismiss listener.
     */
    @JvmStatic
    fun showDozeWarning(activity:Activity, whitelisted:Boolean, listener: DialogInterface.OnDismissListener? = null) {

        // The layout is inflated without a parent because customView below wraps it with true,
        // which puts it inside a ScrollView; the gif link handler later relies on that parent.
        val layout = activity.layoutInflater.inflate(R.layout.dialog_doze_warning, null)
        val builder =  MaterialDialog.Builder(activity)
        // With cancelable(false), back or an outside tap does not close the dialog, so the user
        // has to pick one of the two buttons.
        builder.title(R.string.doze_warning_title)
            .cancelable(false)
            .customView(layout,true)
            .positiveText(R.string.doze_warning_disable)
            .onPositive(MaterialDialog.SingleButtonCallback { dialog: MaterialDialog, which: DialogAction ->
                onDisableClicked(activity, dialog, which);
            })
            .negativeText(R.string.doze_warning_ignore)
            .onNegative(object : MaterialDialog.SingleButtonCallback {
                public override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                    materialDialog.dismiss()
                    AppUtils.logEvent("doze_warning", "ignore", null)
                }
            })

         listener?.let { builder.dismissListener(it) }
        val description = layout.findViewById<TextView>(R.id.doze_warning_description)
        // The description text depends only on the whitelisted flag passed in by the caller.
        if(whitelisted){
            description.setText(R.string.doze_warning_whitelisted)
        }else {
            description.setText(R.string.doze_warning_not_whitelisted)
        }
        // The dialog is shown only while the activity is alive, and a DialogException from show is
        // logged rather than crashing. The gif link listener below is attached in either case.
        if(UiUtils.isActivityAlive(activity))
        try {
            val dialog = builder.show()
            // The button colors are applied to the dialog instance that show returns.
            DialogHelper.setNegativeButtonColor(dialog, ContextCompat.getColor(activity, R.color.dialog_negative_button))
            DialogHelper.setPositiveButtonColor(dialog, ContextCompat.getColor(activity, R.color.dialog_positive_button))
        } catch (exception: MaterialDialog.DialogException) {
            Log.w(TAG, exception)
        }
        // Nothing is loaded until the link is clicked; each click builds a new spinner and
        // requests the image again.
        val gifLink = layout.findViewById<View>(R.id.doze_warning_gif_link)
        gifLink.setOnClickListener(object  : View.OnClickListener {

            override fun onClick(v: View) {
                // This spinner is the Glide placeholder, visible until the image finishes loading.
                val crossStrength = CircularProgressDrawable(activity)
                crossStrength.strokeWidth = 5f
                crossStrength.setStyle(CircularProgressDrawable.LARGE)
                crossStrength.centerRadius = 30f
                crossStrength.setColorSchemeColors(
                    ContextCompat.getColor(
                        activity, R.color.progress_indicator

                    )
                )
                crossStrength.start()
                try {
                    val img = layout.findViewById<ImageView>(R.id.doze_warning_gif)
                    // The parent is read here so the view can be scrolled to show the image once
                    // it becomes visible.
                    val parent = layout.parent
                    img.visibility = View.VISIBLE

                    // Glide is called only while the activity is alive, and the image URL comes
                    // from decoding label.
                    if(PlaybackHelper.isContextAlive(activity)) {
                        Glide.with(activity)
                            .load(StringUtils.decodeBase64(label).trim())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .placeholder(crossStrength)
                            .into(img)
                    }

                    if (parent is ScrollView) {
                        UiUtils.scrollToBottom(img, parent as ScrollView)
                    }
                } catch (e: UnsupportedEncodingException) {
                    // A decoding UnsupportedEncodingException is rethrown as an unchecked
                    // RuntimeException from the click handler.
                    throw RuntimeException("Error making gif ", e)
                }
            }
        })


    }

    /**
     * Source string that the gif link handler Base64-decodes to get the image address.
     */
    @JvmStatic
    val label: String
        get() = ""
    /**
     * If "Disable" was clicked, open system settings for user to disable optimizations.
     */
    private fun onDisableClicked(context: Activity, dialog: MaterialDialog, which: DialogAction) {
        openBatterySettings(context)
        AppUtils.logEvent("doze_warning", "disable", null)
    }

    /**
     * Starts the activity whose action is the decoded string, then shows a hint toast. If no
     * activity handles that action, or decoding throws, it opens the general settings screen
     * instead, records the exception and shows an error toast.
     */
    fun openBatterySettings(context: Activity) {
        try {
            val decodedString = StringUtils.decodeBase64("").trim()
            startActivitySafely(context, Intent(decodedString))
            Toast.makeText(context, R.string.battery_settings_hint, Toast.LENGTH_LONG).show()
        } catch (e: ActivityNotFoundException) {
            startActivitySafely(context, Intent(Settings.ACTION_SETTINGS))
            AppUtils.logException(e)
            Log.w(TAG, e)
            Toast.makeText(context, R.string.battery_settings_error, Toast.LENGTH_LONG).show()
        }catch (e: UnsupportedEncodingException) {
            startActivitySafely(context, Intent(Settings.ACTION_SETTINGS))
            AppUtils.logException(e)
            Log.w(TAG, e)
            Toast.makeText(context, R.string.battery_settings_error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Starts the given intent from the activity after writing a debug log line; a null intent is
     * ignored.
     */
    @JvmStatic
    fun startActivitySafely(context: Activity, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent)
    }
}
