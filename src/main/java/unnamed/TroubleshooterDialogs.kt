/*
 * Runs a connection troubleshooter as a chain of Material dialogs: a list of scan problems, an
 * optional question about the device, and help pages with linkified details. Each answer goes
 * through onAnswerSelected to a help page, and most answers first make sure a needed cast device
 * type is enabled. If it is not enabled, that type is switched on and an error appears instead of
 * the page. Back on a help page reopens the list it came from. The time the last answer list was
 * shown is saved, and cleared whenever a device type had to be enabled.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.bratavex.android.utils.DialogHelper
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.bratavex.mirroring.util.connectsdkhelper.control.CastDeviceType

object TroubleshooterDialogs {
    /**
     * onDismiss is called from the negative button of showAnswerDialog; onAnswerSelected is passed
     * to the answer list adapter together with the dialog.
     */
    interface AnswerSelectedListener {
        fun onDismiss(dialog: Dialog?)
        fun onAnswerSelected(dialog: Dialog, whichButton: Int)
    }

    /**
     * Called when the negative button of a help page is pressed, after that page has been
     * dismissed.
     */
    interface DialogCallback {
        fun onAccept(dialog: Dialog?)
    }

    /**
     * Checks a single device type by passing it both as the type to enable and as the only type to
     * look for.
     */
    private fun connectSingleInstance(
        activity: Activity,
        mListener: ConnectDialog.ScanConfigListener,
        service: CastDeviceType
    ): Boolean {
        return connectAnyInstance(
            activity,
            mListener,
            service,
            service
        )
    }

    /**
     * Returns true when at least one of services is enabled, and the callers then show their help
     * page. Otherwise it enables defaultService, shows an error naming it, tells the listener the
     * scan setup changed and returns false, so no page follows. An empty services list always
     * takes the failure path.
     */
    private fun connectAnyInstance(
        context: Activity,
        mListener: ConnectDialog.ScanConfigListener,
        defaultService: CastDeviceType,
        vararg services: CastDeviceType
    ): Boolean {
        val enabledTypes = CastDeviceType.getEnabledTypes()
        val found: Boolean = services.any { enabledTypes.contains(it) }

        // If the required service is not enabled
        if (!found) {
            // The application must be an AppContext, or this cast throws ClassCastException.
            val controller: CastController = CastController.getInstance(context.application as AppContext)
            controller.setServiceEnabled(defaultService, true)
            DialogHelper.showErrorDialogAsync(context, context.getString(R.string.h0), context.getString(
                R.string.g0, defaultService.getLabel()), null)
            mListener.onScanConfigChanged()
            // Removes the timestamp that showAnswerDialog saves, so it is absent after any run
            // that had to enable a device type.
            MirroringPrefs.removePref(context, "connect_troubleshooter_use_time")
        }
        return found
    }

    private fun setupAnswers(
        context: Activity,
        answerList: RecyclerView,
        dialog: Dialog,
        troubleshooterAnswerSelectedListener: AnswerSelectedListener,
        answers: Map<Int, Int>
    ) {
        val adapter = AnswerListAdapter(context, dialog, troubleshooterAnswerSelectedListener, answers)
        answerList.setAdapter(adapter)
    }

    private fun showDeviceQuestion(
        context: Activity,
        message: String?,
        mListener: ConnectDialog.ScanConfigListener
    ) {
        // Keys are the answer string resources and values are the codes handled in
        // onAnswerSelected below; LinkedHashMap keeps the entries in the order they are added
        // here.
        val answers: MutableMap<Int, Int> =
            LinkedHashMap()
        answers[R.string.h2] = 0
        answers[R.string.j2] = 1
        answers[R.string.g2] = 2
        answers[R.string.i2] = 3

        showAnswerDialog(context, R.string.f2, answers, object : AnswerSelectedListener {
            // The negative button on the device question opens the scan-type list again.
            override fun onDismiss(dialog: Dialog?) {
                showScanTypes(context, message, mListener)
            }

            override fun onAnswerSelected(dialog: Dialog, whichButton: Int) {
                when (whichButton) {
                    0 -> {
                        // Each device answer shows its help page only if that device type is
                        // already enabled; if not, connectAnyInstance has already enabled it and
                        // shown an error.
                        if (connectSingleInstance(
                                context,
                                mListener,
                                CastDeviceType.Chromecast
                            )
                        ) {
                            // ManualListCallback makes Back on this page reopen the device
                            // question.
                            showInfoDialogInstance(
                                context,
                                R.string.t2,
                                R.string.s2,
                                ManualListCallback(
                                    context,
                                    message,
                                    mListener
                                )
                            )
                        }
                    }
                    1 -> {
                        if (connectSingleInstance(
                                context,
                                mListener,
                                CastDeviceType.Roku
                            )
                        ) {
                            showInfoDialogInstance(
                                context,
                                R.string.B2,
                                R.string.A2,
                                ManualListCallback(
                                    context,
                                    message,
                                    mListener
                                )
                            )
                        }
                    }
                    2 -> {
                        if (connectSingleInstance(context, mListener, CastDeviceType.DLNA)) {
                            showInfoDialogInstance(
                                context,
                                R.string.p2,
                                R.string.o2,
                                ManualListCallback(
                                    context,
                                    message,
                                    mListener
                                )
                            )
                        }
                    }
                    // The last answer checks no device type and always shows its help page.
                    3 -> {
                        showInfoDialogInstance(
                            context, R.string.x2, R.string.w2,
                            ManualListCallback(
                                context,
                                message,
                                mListener
                            )
                        )
                    }
                }
            }
        })
    }

    /**
     * Shows the top-level troubleshooter list. s is passed to each help page's callback and
     * becomes the message of the support dialog.
     */
    fun showScanTypes(activity: Activity, s: String?, scanListChangeListener: ConnectDialog.ScanConfigListener) {
        val answers: MutableMap<Int, Int> =
            LinkedHashMap()
        answers[R.string.O2] = 0
        answers[R.string.X2] = 1
        answers[R.string.T2] = 2
        answers[R.string.P2] = 3
        answers[R.string.S2] = 4
        // Codes do not follow display order: code 12 is the sixth entry. A new answer needs an
        // unused code and a matching branch in onAnswerSelected.
        answers[R.string.V2] = 12
        answers[R.string.U2] = 5
        answers[R.string.L2] = 6
        answers[R.string.Q2] = 7
        answers[R.string.N2] = 8
        answers[R.string.M2] = 9
        answers[R.string.R2] = 10
        answers[R.string.W2] = 11
        showAnswerDialog(
            activity,
            R.string.K2,
            answers,
            object : AnswerSelectedListener {
                // The negative button here only closes the list through DialogHelper and leads to
                // no other step.
                override fun onDismiss(dialog: Dialog?) {
                    DialogHelper.dismissDialogAsync(dialog)
                }

                override fun onAnswerSelected(dialog: Dialog, whichButton: Int) {
                    // Every help page opened from this list gets a ScanListCallback, so Back on it
                    // returns here.
                    when (whichButton) {
                        0 -> {
                            if (connectSingleInstance(
                                    activity,
                                    scanListChangeListener,
                                    CastDeviceType.Chromecast
                                )
                            ) {
                                showInfoDialogInstance(
                                    activity,
                                    R.string.t2,
                                    R.string.s2,
                                    ScanListCallback(
                                        activity,
                                        s,
                                        scanListChangeListener
                                    )
                                )
                            }
                        }
                        1 -> {
                            if (connectSingleInstance(
                                    activity,
                                    scanListChangeListener,
                                    CastDeviceType.DLNA
                                )
                            ) {
                                showInfoDialogInstance(
                                    activity,
                                    R.string.J2,
                                    R.string.I2,
                                    ScanListCallback(
                                        activity,
                                        s,
                                        scanListChangeListener
                                    )
                                )
                            }
                        }
                        // Codes 1 and 2 both check DLNA but open different help pages, while codes
                        // 6 and 7 open the same page.
                        2 -> {
                            if (connectSingleInstance(activity, scanListChangeListener, CastDeviceType.DLNA)) {
                                showInfoDialogInstance(
                                    activity,
                                    R.string.D2,
                                    R.string.C2,
                                    ScanListCallback(
                                        activity,
                                        s,
                                        scanListChangeListener
                                    )
                                )
                            }
                        }
                        3 -> {
                            // Passes if DLNA, NetCastTV or WebOSTV is enabled; when none is, only
                            // DLNA is switched on.
                            if (connectAnyInstance(activity, scanListChangeListener, CastDeviceType.DLNA, CastDeviceType.DLNA, CastDeviceType.NetCastTV, CastDeviceType.WebOSTV)) {
                                showInfoDialogInstance(
                                    activity,
                                    R.string.v2,
                                    R.string.u2,
                                    ScanListCallback(
                                        activity,
                                        s,
                                        scanListChangeListener
                                    )
                                )
                            }
                        }
                        4 -> {
                            if (connectSingleInstance(activity, scanListChangeListener, CastDeviceType.Roku)) {
                                showInfoDialogInstance(
                                    activity,
                                    R.string.B2,
                                    R.string.A2,
                                    ScanListCallback(
                                        activity,
                                        s,
                                        scanListChangeListener
                                    )
                                )
                            }
                        }
                        // Code 5 opens the device question instead of a help page, and Back there
                        // leads to this list again.
                        5 -> {
                            showDeviceQuestion(activity, s, scanListChangeListener)
                        }
                        6 -> {
                            if (connectSingleInstance(activity, scanListChangeListener, CastDeviceType.DLNA)) {
                                showInfoDialogInstance(
                                    activity,
                                    R.string.l2,
                                    R.string.k2,
                                    ScanListCallback(
                                        activity,
                                        s,
                                        scanListChangeListener
                                    )
                                )
                            }
                        }
                        7 -> {
                            if (connectSingleInstance(activity, scanListChangeListener, CastDeviceType.DLNA)) {
                                showInfoDialogInstance(
                                    activity,
                                    R.string.l2,
                                    R.string.k2,
                                    ScanListCallback(
                                        activity,
                                        s,
                                        scanListChangeListener
                                    )
                                )
                            }
                        }
                        8 -> {
                            if (connectSingleInstance(activity, scanListChangeListener, CastDeviceType.FireTV)) {
                                showInfoDialogInstance(
                                    activity,
                                    R.string.r2,
                                    R.string.q2,
                                    ScanListCallback(
                                        activity,
                                        s,
                                        scanListChangeListener
                                    )
                                )
                            }
                        }
                        9 -> {
                            if (connectSingleInstance(activity, scanListChangeListener, CastDeviceType.AppleTV)) {
                                showInfoDialogInstance(
                                    activity,
                                    R.string.n2,
                                    R.string.m2,
                                    ScanListCallback(
                                        activity,
                                        s,
                                        scanListChangeListener
                                    )
                                )
                            }
                        }
                        // Codes 10 and 11 show their pages without checking any device type.
                        10 -> {
                            showInfoDialogInstance(
                                activity,
                                R.string.z2,
                                R.string.y2,
                                ScanListCallback(
                                    activity,
                                    s,
                                    scanListChangeListener
                                )
                            )
                        }
                        11 -> {
                            showInfoDialogInstance(
                                activity,
                                R.string.H2,
                                R.string.G2,
                                ScanListCallback(
                                    activity,
                                    s,
                                    scanListChangeListener
                                )
                            )
                        }
                        // Uses the same check as code 3 but opens a different help page.
                        12 -> {
                            if (connectAnyInstance(activity, scanListChangeListener, CastDeviceType.DLNA, CastDeviceType.DLNA, CastDeviceType.NetCastTV, CastDeviceType.WebOSTV)) {
                                showInfoDialogInstance(
                                    activity,
                                    R.string.F2,
                                    R.string.E2,
                                    ScanListCallback(
                                        activity,
                                        s,
                                        scanListChangeListener
                                    )
                                )
                            }
                        }
                    }
                }
            })
    }

    /**
     * Builds the answer-list dialog from a custom layout and returns it only if it was shown;
     * otherwise it returns null. Positive just dismisses. Negative calls onDismiss and leaves
     * closing to the listener, which also decides what comes next.
     */
    fun showAnswerDialog(
        context: Activity,
        @StringRes title: Int,
        answers: Map<Int, Int>,
        troubleshooterAnswerSelectedListener: AnswerSelectedListener
    ): com.afollestad.materialdialogs.MaterialDialog? {
        val dialogBuilder: com.afollestad.materialdialogs.MaterialDialog.Builder =
            com.afollestad.materialdialogs.MaterialDialog.Builder(context)
        val customView: View = context.getLayoutInflater().inflate(R.layout.k, null)
        dialogBuilder.customView(customView, false)
            .positiveText(R.string.ok)
            .onPositive { dialog, which -> dialog.dismiss() }
            .negativeText(R.string.j)
            .onNegative { dialog, which -> troubleshooterAnswerSelectedListener.onDismiss(dialog) }
        val titleView: TextView = customView.findViewById<TextView>(R.id.k4)
        titleView.setText(title)
        val answerList: RecyclerView = customView.findViewById<RecyclerView>(R.id.j4)
        val dialog: com.afollestad.materialdialogs.MaterialDialog = dialogBuilder.build()
        setupAnswers(context, answerList, dialog, troubleshooterAnswerSelectedListener, answers)
        // The use time is saved only when the dialog is shown, and each shown list overwrites it
        // with the current clock time.
        if (DialogHelper.tryShowDialog(dialog, context)) {
            MirroringPrefs.savePrefLong(
                context, "connect_troubleshooter_use_time", System.currentTimeMillis()
            )
            return dialog
        }
        return null
    }

    /**
     * Base for help-page callbacks: subclasses decide what onAccept reopens, and launchSupport
     * opens the troubleshoot dialog with the stored message. The results argument is not used.
     */
    abstract class ResultCallback2(private val baseContext: Activity, private val message: String?) :
        DialogCallback {
        open fun launchSupport(results: Dialog?) {
            ConnectDialog.showTroubleshootDialog(baseContext, message)
        }
    }

    /**
     * Shows one help page with a title, details text, a support view that calls launchSupport, and
     * two buttons. Positive only dismisses; negative dismisses and then runs callback.onAccept.
     * Unlike showAnswerDialog, it saves no timestamp and returns nothing. If the activity is no
     * longer alive, the dialog is built but never shown.
     */
    private fun showInfoDialogInstance(
        context: Activity,
        @StringRes titleRes: Int,
        @StringRes detailsRes: Int,
        callback: ResultCallback2
    ) {
        val builder: com.afollestad.materialdialogs.MaterialDialog.Builder =
            com.afollestad.materialdialogs.MaterialDialog.Builder(context)
        val customView: View = context.getLayoutInflater().inflate(R.layout.i, null)
        builder.customView(customView, false)
            .positiveText(R.string.ok)
            .onPositive { dialog, which -> dialog.dismiss() }
            .negativeText(R.string.j)
            .onNegative { dialog, which ->
                dialog.dismiss()
                // Runs after dismiss, so the previous list opens once this page has closed.
                callback.onAccept(dialog)
            }
        val dialog: com.afollestad.materialdialogs.MaterialDialog = builder.build()
        val titleView: TextView = customView.findViewById<TextView>(R.id.i4)
        titleView.setText(titleRes)
        val letterView: TextView = customView.findViewById<TextView>(R.id.h4)
        // Links in the details text become clickable, including web, email and phone links. The
        // mask applies to text set after it.
        letterView.setAutoLinkMask(Linkify.ALL)
        letterView.setText(detailsRes)
        // The page stays open while the support dialog is launched, since launchSupport does not
        // dismiss it.
        customView.findViewById<View>(R.id.g4).setOnClickListener {
            callback.launchSupport(dialog)
        }
        if (UiUtils.isActivityAlive(context)) {
            dialog.show()
        }
    }

    /** "Back" on a help page reached from the scan-type list returns to that list. */
    private class ScanListCallback(
        private val activity: Activity,
        private val message: String?,
        private val listener: ConnectDialog.ScanConfigListener
    ) : ResultCallback2(activity, message) {
        /**
         * Builds a new scan-type list each time rather than reusing the earlier one.
         */
        override fun onAccept(dialog: Dialog?) = showScanTypes(activity, message, listener)
    }

    /** "Back" on a help page reached from the device question returns to that question. */
    private class ManualListCallback(
        private val activity: Activity,
        private val message: String?,
        private val listener: ConnectDialog.ScanConfigListener
    ) : ResultCallback2(activity, message) {
        /**
         * Opens a fresh device question, and each of its answers checks device types again.
         */
        override fun onAccept(dialog: Dialog?) = showDeviceQuestion(activity, message, listener)
    }
}
