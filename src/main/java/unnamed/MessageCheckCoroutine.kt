/*
 * Fetches a server message once per check and shows it in a dialog unless its id was already
 * acknowledged. checkForMessage returns early if the CheckForMessage checked flag is set, reads
 * the response on the IO dispatcher, parses the message and id fields, and builds the dialog. Its
 * positive button calls onPromptConfirmed, which stores the id in preferences so that id is
 * skipped later. The finally block marks the check done whatever the outcome.
 */
package unnamed

import android.app.Activity
import android.text.Html
import android.util.Log
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.NetUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

private const val LOG_TAG = "MessageCheck"

suspend fun CoroutineScope.checkForMessage(activity: Activity) {
    if (CheckForMessage.isChecked()) return

    try {
        val resp = NetUtils.getResponseInSuspend(CheckForMessage.messageUrl())
        val successful = withContext(Dispatchers.IO) { resp?.isSuccessful == true }
        if (!successful) {
            Log.w(LOG_TAG, "Response not successful")
            return
        }

        // The body is read on the IO dispatcher because reading it can block on the network.
        val respStr = withContext(Dispatchers.IO) { resp?.body?.string() }

        try {
            val json = JSONObject(respStr)
            val message = json.optString("message")
            val id = json.optString("id")

            // The dialog shows when the id is blank, since it can never be recorded, or when no
            // preference records it as prompted. An empty message shows nothing.
            if (id.isNullOrBlank() || !PrefsHelper.getPrefs(activity).getBoolean(CheckForMessage.promptedKey(id),
                    false)) {
                if (!message.isNullOrBlank()) {
                    val builder = MaterialDialog.Builder(activity)
                    builder.title(com.sollano.adsforcast.R.string.Widget_Material3_ExtendedFloatingActionButton_Icon_Primary)
                    builder.content(Html.fromHtml(message))
                        .positiveText(com.connectsdk.R.string.dismiss_dialog_button)
                        .onPositive { dialog, dialogAction ->
                            onPromptConfirmed(id, activity, dialog, dialogAction)
                        }
                    if (!DialogHelper.tryShowDialog(builder.build(), activity)) {
                        Log.w(LOG_TAG, "Unable to show, will try again")
                        CheckForMessage.setChecked(false)
                    }
                }
            } else {
                Log.w(LOG_TAG, "Already prompted for " + id)
            }
        } catch (e: JSONException) {
            // Malformed JSON is logged together with the raw response text to help diagnosis.
            Log.w(LOG_TAG, e)
            AppUtils.logException(Exception("error reading " + respStr, e))
        }
    } catch (t: Throwable) {
        Log.w(LOG_TAG, t)
        AppUtils.logException(t)
    } finally {
        CheckForMessage.setChecked(true)
    }
}

private fun onPromptConfirmed(
    id: String?,
    activity: Activity,
    dialog: MaterialDialog,
    dialogAction: DialogAction
) {
    // Only a non-blank id is recorded, so a message without an id is offered again on the next
    // check.
    if (!id.isNullOrBlank()) {
        PrefsHelper.putBoolean(activity, CheckForMessage.promptedKey(id), true)
    }
    dialog.dismiss()
}
