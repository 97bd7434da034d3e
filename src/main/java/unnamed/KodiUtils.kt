/*
 * Looks for Kodi's userdata folder beside this app's own data folder and, after the user confirms
 * in a dialog, writes a raw resource bundled with the app there as playercorefactory.xml.
 * showKodiDialog resolves the paths and shows the dialog. Its positive button calls
 * copyPlayerCoreFactory, which renames any existing file, writes the new one on an IO coroutine
 * and reports the outcome in another dialog.
 */
package unnamed

import android.app.Activity
import android.util.Log
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object KodiUtils {

    private val logTag = KodiUtils::class.java.simpleName

    @JvmStatic
    fun showKodiDialog(activity: Activity) {
        // getExternalFilesDir can return null, for example when shared storage is unavailable.
        // Each missing step below leaves the later paths null.
        val externalFilesDir = activity.getExternalFilesDir(null)
        val parentFile = if (externalFilesDir != null) {
             externalFilesDir.parentFile
        } else {
             Log.w(logTag, "Unable to find  external files dir");
            null
        }

        val parentParentFile: File?
        if (parentFile != null) {
            // Two levels up from a files dir such as .../Android/data/<this package>/files is
            // .../Android/data, where the other app's folder sits.
            parentParentFile = parentFile.parentFile
            if (parentParentFile == null) {
                Log.w(logTag, "Unable to find parent of (second parent) "+ parentFile.absolutePath);
            }
        }
        else {
            parentParentFile = null
            Log.w(logTag, "Unable to find parent of $externalFilesDir");
        }

        // Kodi's userdata folder lives next to this app's data folder
        val kodiDir: File?
        if (parentParentFile != null) {
            kodiDir = File(parentParentFile, "org.xbmc.kodi/files/.kodi/userdata")
        } else {
            kodiDir = null
        }

        var kodiFile: File? = null
        val kodiExists: Boolean

        // Without the userdata folder nothing is offered: an error dialog is shown and the method
        // ends.
        if (kodiDir != null && kodiDir.exists()) {
            Log.w(logTag, "Kodi dir exists at ${kodiDir.absolutePath}")
            kodiFile = File(kodiDir, "playercorefactory.xml")
            kodiExists = kodiFile.exists()
            if (kodiExists) {
                 Log.w(logTag, "Kodi file exists at ${kodiFile.absolutePath}")
            } else {
                 Log.w(logTag, "Kodi file doesn't exist at ${kodiFile.absolutePath}")
            }
        }
        else {
            kodiExists = false
             Log.w(logTag, "Kodi dir doesn't exist at $kodiDir");
            DialogHelper.showErrorDialogFromResources(activity,R.string.u,R.string.x)
            return
        }

        // The else branch returned, so both values are non-null here. Copying them into vals hands
        // non-null values to the button lambda.
        val kodiFinalFile: File = kodiFile
        val kodiFinalDir: File = kodiDir


        val builder = MaterialDialog.Builder(activity)
            .content(R.string.w)
            .positiveText(R.string.b0)
            .negativeText(R.string.A)
            .onNegative { dialog, which -> dismissDialog(dialog, which) }
            .onPositive { dialog, which -> copyPlayerCoreFactory(activity, kodiExists, kodiFinalFile, kodiFinalDir, dialog, which) }

        // The dialog is shown only while UiUtils.isActivityAlive reports the activity as usable.
        if (UiUtils.isActivityAlive(activity)) {
            builder.show()
        }
    }

    private fun dismissDialog(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }

    private fun copyPlayerCoreFactory(
        activity: Activity,
        kodiExists: Boolean,
        kodiFile: File,
        kodiDir: File,
        dialog: MaterialDialog,
        which : DialogAction
    ) {
        // The confirmation dialog is dismissed first; the result appears later in a separate
        // dialog.
        dialog.dismiss()

        try {
            val inputStream = activity.getResources().openRawResource(R.raw.a)
            // Keep the existing config as a timestamped backup
            if (kodiExists) {
                // The old file is renamed with the current time in milliseconds, e.g.
                // playercorefactory.1234.xml.old, so repeated runs keep distinct backups.
                kodiFile.renameTo(
                    File(
                        kodiDir,
                        "playercorefactory." + System.currentTimeMillis() + ".xml.old"
                    )
                )
            }
            // launch returns at once, so the catch below only covers opening the resource and the
            // rename; the write has its own catch inside the coroutine.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // append=false truncates the file, so a shorter resource leaves no trailing
                    // bytes of earlier content.
                    val outputStream = FileOutputStream(kodiFile, false)
                    FileUtils.copyStream(inputStream, outputStream)
                    // Success is reported through the same async dialog helper as the errors,
                    // using the s and y strings.
                    DialogHelper.showErrorDialogAsync(
                        activity,
                        activity.getString(R.string.s),
                        activity.getString(R.string.y),
                        null
                    )
                } catch (e: IOException) {
                    Log.w(logTag, e)
                    DialogHelper.showErrorDialogAsync(activity, activity.getString(R.string.u), e.message, null)
                }
            }
        }
        catch(e: IOException) {
            Log.w(logTag, e)
            DialogHelper.showErrorDialogAsync(activity, activity.getString(R.string.u), e.message, null)
        }
    }
}
