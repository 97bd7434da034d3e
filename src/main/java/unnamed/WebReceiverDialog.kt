package unnamed

import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import com.bratavex.mirroring.util.connectsdkhelper.R

/**
 * Shown when the user picks the browser receiver: it tells which address to open in the TV's web
 * browser (the phone's server, path /web-receiver/). At most one is open at a time.
 */
object WebReceiverDialog {
    private var dialog: Dialog? = null

    @JvmStatic
    fun show(activity: Activity) {
        dismiss()
        val address = MediaProxy.serverUrl + "/web-receiver/"
        val newDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.web_receiver_title)
            .setMessage(activity.getString(R.string.web_receiver_message, address))
            .setPositiveButton(android.R.string.ok, null)
            .create()
        if (!activity.isFinishing) {
            newDialog.show()
            dialog = newDialog
        }
    }

    @JvmStatic
    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
