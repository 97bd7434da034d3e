/*
 * Shows a debug dialog that displays the device address in base 36 and lets the user pick a
 * receiver debug mode and a video.js version. The choices are written straight into static state
 * on WebReceiverIOServlet as the radio buttons change. The object keeps at most one open dialog:
 * show dismisses any earlier one first, and the field is set only once the new dialog is actually
 * shown. Both dismiss and the dialog's own dismiss listener clear the field.
 */
package unnamed

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.connectsdk.service.WebReceiverIOServlet
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.NetUtils
import com.bratavex.mirroring.util.connectsdkhelper.R

object DebugDialogHelper {
    /**
     * The currently shown dialog, or null; it is set only after a successful show.
     */
    private var dialog: MaterialDialog? = null

    @JvmStatic
    fun dismiss() {
        // Copied to a local so the null check holds for the calls below.
        val dialog = DebugDialogHelper.dialog
        if (dialog != null) {
            DialogHelper.dismissDialogAsync(dialog)
            DebugDialogHelper.dialog = null
        }
    }

    private fun setDebugMode(mode: WebReceiverIOServlet.DebugMode) {
        WebReceiverIOServlet.debbugingReceiver = mode
    }

    @JvmStatic
    fun show(activity: Activity) {
        // Closes any earlier dialog so two debug dialogs never stack.
        dismiss()

        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_debug_mode, null)

        val tvIp = dialogView.findViewById<TextView>(R.id.ip_address)
        val ipAddress = NetUtils.getIpAddressBase36()
        // A null or empty address falls to the else branch, which shows a smaller "no IP" message
        // instead.
        if (!ipAddress.isNullOrEmpty()) {
            val proxy = MediaProxy

            var addressText = ipAddress
            // Append the port offset in base 36 when the proxy runs above its default port
            if (proxy.activePort > MediaProxy.getDefaultPort()) {
                // The offset from 30000 is written in base 36; for example, activePort 30036 gives
                // offset 36, which is "10", so the text ends in ".10".
                val strPort = (proxy.activePort  - 30000).toString(Character.MAX_RADIX)
                addressText += ".$strPort"
            }

            // Uppercasing makes base 36 letters easier to read aloud or type.
            tvIp.text = addressText?.uppercase()
            tvIp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f)
        } else {
            tvIp.setText(R.string.no_ip_address)
            tvIp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }

        // Long-pressing reveals the hidden debug options
        dialogView.findViewById<View>(R.id.advanced_toggle).setOnLongClickListener { v ->
            dialogView.findViewById<View>(R.id.advanced_options).visibility = View.VISIBLE
            // Returning true consumes the long press.
            true
        }

        dialogView.findViewById<RadioGroup>(R.id.debug_mode_group)
                .setOnCheckedChangeListener { group, checkedId ->
                    when {
                        // Any other id, including the -1 a RadioGroup reports when cleared, leaves
                        // the mode unchanged.
                        checkedId == R.id.debug_mode_none -> setDebugMode(WebReceiverIOServlet.DebugMode.NONE)
                        checkedId == R.id.debug_mode_screen -> setDebugMode(WebReceiverIOServlet.DebugMode.SCREEN)
                        checkedId == R.id.debug_mode_remote -> setDebugMode(WebReceiverIOServlet.DebugMode.REMOTE)
                    }
                }

        dialogView.findViewById<RadioGroup>(R.id.videojs_version_group)
                .setOnCheckedChangeListener { group, checkedId ->
                    when {
                        // The version is passed as a plain string: "default", "6" or "5".
                        checkedId == R.id.videojs_version_default -> WebReceiverIOServlet.Companion.setVideoJSVersion("default")
                        checkedId == R.id.videojs_version_6 -> WebReceiverIOServlet.Companion.setVideoJSVersion("6")
                        checkedId == R.id.videojs_version_5 -> WebReceiverIOServlet.Companion.setVideoJSVersion("5")
                    }
                }


        val builder = MaterialDialog.Builder(activity)
                .title(R.string.debug_dialog_title)
                .negativeText(R.string.debug_dialog_content)
                .customView(dialogView, true)
                .onNegative { dialog: MaterialDialog, which: DialogAction -> }
                .dismissListener { dialog -> if (DebugDialogHelper.dialog === dialog) DebugDialogHelper.dialog = null }

        val newDialog = builder.build()
        // If showing fails, the field stays null, so dismiss has nothing to close.
        if (DialogHelper.tryShowDialog(newDialog, activity)) {
            dialog = newDialog
        }
    }
}
