/*
 * Runs a dialog that lists the cast devices found by the shared controller's discovery manager and
 * reports the one the user picks. Discovery events push the full device collection into a behavior
 * subject. A throttled subscription filters and sorts each collection and then hands the result to
 * the dialog's RecyclerView on the UI thread. The subscription and the first-scan flag live on
 * this singleton, so opening a new dialog disposes the previous subscription, and dismissing the
 * dialog disposes it and removes the discovery listener. The scan-configuration, manual-IP and
 * troubleshooting dialogs are built here too, and showing the scan-configuration dialog sets a
 * preference that the connect dialog checks on its first run.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.service.command.ServiceCommandError
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.NetUtils
import com.bratavex.android.utils.StreamIssue
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.bratavex.mirroring.util.connectsdkhelper.control.CastDeviceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import java.util.Collections
import java.util.concurrent.TimeUnit
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

object ConnectDialog {
    private val TAG = ConnectDialog::class.java.simpleName
    /**
     * Resolved once, when the object is first used, and shared by every dialog and helper in this
     * object.
     */
    private val controller = CastController.getInstance(
        AppUtils.appUtilsApplication as PhoneAudioHost
    )

    // True until the dialog has started its first automatic scan
    private var firstScan = true

    /**
     * A BehaviorSubject replays its latest collection to each new subscriber, so a fresh
     * subscription may first receive the list published while an earlier dialog was open.
     */
    private val devicesSubject = BehaviorSubject.create<Collection<ConnectableDevice>>()
    /**
     * The only live device-list subscription; scheduleDeviceListUpdate replaces it and disposeScan
     * clears it.
     */
    private var scanSubscription: Disposable? = null

    /**
     * Orders devices that are not TV-app receivers before TV-app receivers, then non-web receivers
     * before web receivers, then devices with connected-service names before those without. When
     * both have names, it compares the names and then the friendly names. For example, if lhs is a
     * TV-app receiver and rhs is not, it returns 1, so rhs sorts first. If either friendly name is
     * null, the two devices count as equal.
     */
    private fun compareDevices(lhs: ConnectableDevice, rhs: ConnectableDevice): Int {
        if (controller.isTvAppReceiverDevice(lhs) && !controller.isTvAppReceiverDevice(rhs)) {
            return 1
        }
        if (controller.isTvAppReceiverDevice(rhs) && !controller.isTvAppReceiverDevice(lhs)) {
            return -1
        }
        if (controller.isWebReceiverDevice(lhs) && !controller.isWebReceiverDevice(rhs)) {
            return 1
        }
        if (controller.isWebReceiverDevice(rhs) && !controller.isWebReceiverDevice(lhs)) {
            return -1
        }
        val leftServices = lhs.connectedServiceNames
        val rightServices = rhs.connectedServiceNames
        // Reached only when both devices fall in the same receiver group, because mixed pairs
        // returned above.
        if (leftServices != null && rightServices != null) {
            val servicesCompare = leftServices.compareTo(rightServices)
            if (servicesCompare != 0) {
                return servicesCompare
            }
            val leftName = lhs.friendlyName
            val rightName = rhs.friendlyName
            return if (leftName != null && rightName != null) {
                leftName.compareTo(rightName)
            } else {
                0
            }
        } else if (leftServices != null && rightServices == null) {
            return -1
        } else if (rightServices != null && leftServices == null) {
            return 1
        }
        return 0
    }


    /**
     * Disposing first leaves only the newest dialog's recycler receiving updates. throttleLatest
     * passes the first collection at once, then at most one every 500 ms, always keeping the
     * newest pending one. The timed operator emits on RxJava's computation scheduler, which is why
     * updateAdapter posts its UI work to the main thread.
     */
    private fun scheduleDeviceListUpdate(
        activity: Activity,
        view: RecyclerView,
        deviceSelectedListener: DevicePickerAdapter.DeviceSelectedListener
    ) {
        disposeScan()
        scanSubscription = devicesSubject
            .throttleLatest(500, TimeUnit.MILLISECONDS, true)
            .subscribe { deviceList: Collection<ConnectableDevice> ->
                refreshAdapter(
                    activity,
                    view,
                    deviceSelectedListener,
                    deviceList
                )
            }
    }

    private fun refreshAdapter(
        activity: Activity, recycler: RecyclerView,
        deviceSelectedListener: DevicePickerAdapter.DeviceSelectedListener, deviceList: Collection<ConnectableDevice>
    ) {
        updateAdapter(activity, recycler, deviceList, deviceSelectedListener)
    }

    /**
     * Called by the positive button of the IP dialog. The dialog is dismissed before validation,
     * so invalid input is reported in a separate error dialog. Empty or null input does nothing
     * further.
     */
    private fun onIpEntered(
        device: CastDeviceType,
        activity: Activity,
        dialog: MaterialDialog,
        dialogAction: DialogAction
    ) {
        val inputView: EditText? = dialog.inputEditText
        val editable = inputView?.text
        dialog.dismiss()
        if (!TextUtils.isEmpty(editable)) {
            val ip = editable.toString().trim { it <= ' ' }
            if (NetUtils.isIPv4Address(ip)) {
                device.addIp(ip)
                Toast.makeText(
                    activity, R.string.ip_address_added,
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Log.w(TAG, "not an ip $editable")
                DialogHelper.showErrorDialogFromResources(activity, R.string.invalid_ip_title, R.string.invalid_ip_message)
            }
        }
    }

    /**
     * Empty because the input builder requires a change callback, while the value is read only
     * when the add button is pressed.
     */
    private fun ignoreInputChange(dialog: MaterialDialog, input: CharSequence) {}
    private fun dismissDialog(dialog: MaterialDialog, action: DialogAction) {
        dialog.dismiss()
    }

    private fun dismissDialogOnNegative(dialog: MaterialDialog, action: DialogAction) {
        dialog.dismiss()
    }

    /**
     * Fired when the scan-configuration dialog closes, so callers can refresh what depends on the
     * enabled device types.
     */
    interface ScanConfigListener {
        fun onScanConfigChanged()
    }

    /**
     * The listener is wired as the dismiss listener, so it runs on every dismissal, not only on
     * the close button. The dialog returned by createScanConfigDialog is not kept.
     */
    private fun showScanConfigDialog(
        activity: Activity,
        scanListChangeListener: ScanConfigListener
    ) {
        this.createScanConfigDialog(activity) {
            // OnDismissListener
            scanListChangeListener.onScanConfigChanged()
        }
    }

    /**
     * Callback supplied by the caller of showConnectDialog; it receives the chosen device just
     * before the dialog is dismissed.
     */
    interface DeviceSelectedListener {
        fun onDeviceSelected(device: ConnectableDevice)
    }

    /**
     * Returns the shown dialog, or null when the activity is no longer alive or show throws a
     * RuntimeException. In the null case the subscription and discovery listener set up below are
     * released before returning.
     */
    @JvmStatic
    fun showConnectDialog(
        activity: AppCompatActivity,
        listener: DialogInterface.OnDismissListener?,
        deviceSelectedListenerFromCaller: DeviceSelectedListener
    ): Dialog? {
        AppUtils.logEvent("f_connectDialogPressed", null, null)
        val builder = MaterialDialog.Builder(activity)
        val connectBinding = DeviceListViewBinding.inflate(activity.layoutInflater)
        val root = connectBinding.root

        builder.customView(
            root,
            false
        )
        val dialog: MaterialDialog = builder.build()


        // Show the VPN warning once the VPN check has finished
        CoroutineScope(Dispatchers.Main).launch {
            val hasVpn = NetUtils.doesUserHaveVPNActive()
            // The warning appears only when a VPN is active and the user has not previously
            // dismissed it; otherwise its views are hidden.
            if (
                hasVpn &&
                !MirroringPrefs.getPrefs(activity)
                    .getBoolean("pref_dont_show_vpn_warning", false)
            ) {
                UiUtils.setVisibleAll(
                    true,
                    connectBinding.vpnWarningConnectDialog
                )

                val baseText = activity.getString(R.string.vpn_warning_connect_dialog) +
                        " " + activity.getString(R.string.vpn_warning_report_link)
                val spannable = SpannableString(baseText)
                // The extra 1 skips the space joined between the two strings, so the clickable
                // span covers only the report-link text. For example, with a 20-character warning
                // the span runs from index 21 to the end.
                val start = activity.getString(R.string.vpn_warning_connect_dialog).length + 1
                spannable.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            controller.host
                                .showDialog(
                                    activity, StreamIssue.BAD_QUALITY
                                )
                        }
                    },
                    start,
                    baseText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                connectBinding.subtitleText.text = spannable
                // Without LinkMovementMethod the ClickableSpan would not receive taps. The
                // transparent highlight removes the coloured background shown while the link is
                // pressed.
                connectBinding.subtitleText.movementMethod = LinkMovementMethod.getInstance()
                connectBinding.subtitleText.highlightColor = Color.TRANSPARENT
                connectBinding.subtitleText.isClickable = true

                // Tapping the logo stores the opt-out preference, so the warning does not return
                // in later dialogs.
                connectBinding.logoImage.setOnClickListener {
                    onVpnWarningDismissed(activity, connectBinding, it)
                }
            } else {
                UiUtils.setVisibleAll(
                    false,
                    connectBinding.vpnWarningConnectDialog
                )
            }
        }

        connectBinding.closeButton.setOnClickListener {
            onCloseClicked(dialog, it)
        }

        connectBinding.rescanButton.setOnClickListener {
            onRescanClicked(connectBinding, it)
        }


        val discoveryManager = controller.discoveryManager
        // The automatic scan runs only for the first dialog in the process, and only when
        // discovery has no devices yet. Otherwise the spinner is hidden and the rescan button
        // shown. The flag is cleared before scanning starts.
        if (firstScan && discoveryManager.allDevices.isEmpty()) {
            firstScan = false
            startScanning(connectBinding.scanningProgress, connectBinding.scanningLabel, connectBinding.rescanButton)
        } else {
            setScanningVisible(connectBinding.scanningProgress, connectBinding.scanningLabel, connectBinding.rescanButton, false)
        }

        val scanListChangeListener: ScanConfigListener = object : ScanConfigListener {
            override fun onScanConfigChanged() {
                updateNoDevicesLabel(activity, root)
            }
        }
        // Adapter-facing callbacks. The help, refresh and settings actions open side dialogs,
        // while selection closes this dialog.
        val deviceSelectedListener: DevicePickerAdapter.DeviceSelectedListener = object : DevicePickerAdapter.DeviceSelectedListener {
            override fun onHelpClicked() {
                // A missing timestamp defaults to -1, which is always older than seven days ago,
                // so first use opens the scan-type settings. A use within the last 604,800,000 ms
                // opens the bug-report dialog instead.
                if (MirroringPrefs.getPrefs(activity)
                        .getLong("connect_troubleshooter_use_time", -1) <
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
                ) {
                    onSettingsClicked()
                } else showTroubleshootDialog(activity, "Scan failed for")
            }

            override fun onRefreshClicked() {
                showScanConfigDialog(activity, scanListChangeListener)
            }

            override fun onDeviceSelected(device: ConnectableDevice) {
                deviceSelectedListenerFromCaller.onDeviceSelected(device)
                // Dismissing triggers onConnectDialogDismissed, which disposes the subscription
                // and removes the discovery listener.
                DialogHelper.dismissDialogAsync(dialog)

            }

            override fun onSettingsClicked() {
                TroubleshooterDialogs.showScanTypes(activity, "Scan failed for", scanListChangeListener)
            }
        }
        // Additions and removals republish the manager's whole current collection rather than the
        // single changed device. Updates and discovery failures are ignored.
        val discoveryManagerListener = object : DiscoveryManagerListener {
            override fun onDeviceAdded(manager: DiscoveryManager, device: ConnectableDevice) {
                val devices = discoveryManager.allDevices.values
                publishDevices(devices)
            }

            override fun onDeviceUpdated(manager: DiscoveryManager, device: ConnectableDevice) {}
            override fun onDeviceRemoved(manager: DiscoveryManager, device: ConnectableDevice) {
                val devices = discoveryManager.allDevices.values
                publishDevices(devices)
            }

            override fun onDiscoveryFailed(
                manager: DiscoveryManager,
                error: ServiceCommandError
            ) {
            }
        }
        // Registered before the dialog is shown; it is removed either in the dismiss listener or
        // on the failure path at the end of this method.
        discoveryManager.addListener(discoveryManagerListener)
        dialog.setOnDismissListener { di: DialogInterface? ->
            onConnectDialogDismissed(
                listener,
                discoveryManager,
                discoveryManagerListener,
                di
            )
        }
        // Subscribing before publishing lets the throttle pass this snapshot straight to the
        // adapter, so the list fills as soon as the dialog opens.
        val devices = discoveryManager.allDevices.values
        scheduleDeviceListUpdate(
            activity, connectBinding.connectDialogDeviceList, deviceSelectedListener
        )

        publishDevices(devices)
        updateNoDevicesLabel(activity, root)

        connectBinding.scanSettingsButton.setOnClickListener {
            onScanConfigClicked(activity, scanListChangeListener, it)
        }

        if (UiUtils.isActivityAlive(activity)) {
            try {
                dialog.show()
                // First-run prompt. It runs only until the scan-configuration dialog has been
                // shown once, because createScanConfigDialog sets this preference.
                if (
                    !MirroringPrefs.getPrefs(activity)
                        .getBoolean("pref_cast_conf_shown", false)
                ) {
                    val data = controller.hostState
                    data.observe(activity, object : Observer<Int> {
                        override fun onChanged(integer: Int) {
                            // The observer removes itself on its first value, so hostState is
                            // acted on once per dialog. A value of zero or below opens the
                            // scan-configuration dialog.
                            data.removeObserver(this)
                            if (integer != null && integer <= 0) {
                                showScanConfigDialog(activity, scanListChangeListener)
                            }
                        }
                    })
                }
                return dialog
            } catch (e: RuntimeException) {
                Log.w(TAG, e)
            }
        }
        // Reached when the activity is gone or show failed; this undoes the subscription and
        // listener registration so nothing outlives the unshown dialog.
        disposeScan()
        discoveryManager.removeListener(discoveryManagerListener)
        return null
    }

    private fun onVpnWarningDismissed(
        activity: AppCompatActivity,
        binding: DeviceListViewBinding,
        view: View
    ) {
        MirroringPrefs.savePrefBoolean(
            activity, "pref_dont_show_vpn_warning", true
        )
        UiUtils.setVisibleAll(false, binding.vpnWarningConnectDialog)
    }

    private fun onCloseClicked(dialog: MaterialDialog, view: View) {
        DialogHelper.dismissDialogAsync(dialog)
    }

    /**
     * Restarts discovery and shows the spinner for a fixed five seconds; the spinner's timing does
     * not follow discovery's actual progress.
     */
    private fun onRescanClicked(connectBinding: DeviceListViewBinding, view: View) {
        controller.restartDiscovery(true)
        startScanning(connectBinding.scanningProgress, connectBinding.scanningLabel, connectBinding.rescanButton)
    }

    /**
     * Runs on every dismissal path, including close, device selection and back.
     */
    private fun onConnectDialogDismissed(
        listener: DialogInterface.OnDismissListener?,
        discoveryManager: DiscoveryManager,
        discoveryManagerListener: DiscoveryManagerListener,
        di: DialogInterface?
    ) {
        disposeScan()
        listener?.onDismiss(di)
        discoveryManager.removeListener(discoveryManagerListener)
    }

    private fun onScanConfigClicked(
        activity: AppCompatActivity,
        scanListChangeListener: ScanConfigListener,
        it: View
    ) {
        showScanConfigDialog(activity, scanListChangeListener)
    }

    /**
     * While the spinner shows, the rescan button is hidden, so it cannot be pressed again until
     * the delayed runnable on the progress bar brings it back after 5000 ms.
     */
    private fun startScanning(
        connectBinding_scanningProgress: MaterialProgressBar,
        connectBinding_scanningProgressLabel: View,
        connectBinding_scanButton: View
    ) {
        setScanningVisible(
            scanningProgress = connectBinding_scanningProgress,
            scanningProgressLabel = connectBinding_scanningProgressLabel,
            scanButton = connectBinding_scanButton,
            visible = true
        )
        connectBinding_scanningProgress.postDelayed(
            {
                hideScanningLater(
                    connectBinding_scanningProgress, connectBinding_scanningProgressLabel,
                    connectBinding_scanButton
                )
            },
            5000
        ) // Update the UI after 5 seconds
    }

    private fun hideScanningLater(
        scanningProgress: MaterialProgressBar,
        scanningProgressLabel: View,
        scanButton: View
    ) {
        // UI updates after 5 seconds
        setScanningVisible(
            scanningProgress = scanningProgress,
            scanningProgressLabel = scanningProgressLabel,
            scanButton = scanButton,
            visible = false /* scanning */
        )
    }

    /**
     * Unthrottled entry point for every device list; the subscription set up in
     * scheduleDeviceListUpdate does the throttling.
     */
    private fun publishDevices(devices: Collection<ConnectableDevice>) {
        Log.i(TAG, "UNTHROTTLED")
        devicesSubject.onNext(devices)
    }

    /**
     * Calling it again after disposal, or with no subscription, does nothing.
     */
    private fun disposeScan() {
        if (scanSubscription != null &&
            !scanSubscription!!.isDisposed
        ) {
            scanSubscription!!.dispose()
            scanSubscription = null
        }
    }

    /**
     * Show which services we are scanning for
     */
    private fun scanningMessage(activity: Activity, deviceDesc: String): String {
        val scanning = StringBuilder()
        scanning.append("Scanning for")
        scanning.append(": ")
            .append(deviceDesc)
            .append("\r\n")
            .append("\r\n")
        return scanning.toString()
    }


    /**
     * Joins the enabled type labels with ", " and then removes the trailing separator. For labels
     * X and Y: "X, Y, " trims to "X, Y," and loses the comma to give "X, Y". With no enabled types
     * it returns an empty string.
     */
    private fun enabledServicesSummary(): String {
        val deviceDesc = StringBuilder()
        for (deviceType in CastDeviceType.getEnabledTypes()) {
            deviceDesc.append(deviceType.label).append(", ")
        }
        var result: String? = deviceDesc.toString().trim { it <= ' ' }
        if (result!!.endsWith(",")) {
            result = result.substring(0, result.length - 1)
        }
        return result
    }

    /**
     * Uses a substring match on UUIDs. The collection usually includes deviceToCheck itself, so a
     * device with its own Roku channel also counts as a match.
     */
    private fun hasSameUuidConnected(
        deviceToCheck: ConnectableDevice,
        devices: Collection<ConnectableDevice>
    ): Boolean {
        deviceToCheck.uuid?.let {
            for (device in devices) {
                if (device.uuid != null && device.uuid.contains(it) &&
                    controller.hasRokuChannel(device)
                ) {
                    return true
                }
            }
        }
        return false
    }


    /**
     * Uses a substring match on IP addresses. It returns true when a device at a matching address
     * is reached through a Roku channel, is a legacy Roku device, has a webOS service or is a
     * Samsung device.
     */
    private fun hasSameIpConnected(
        deviceToCheck: ConnectableDevice,
        devices: Collection<ConnectableDevice>
    ): Boolean {
        deviceToCheck.ipAddress?.let {
            for (device in devices) {
                if (device.ipAddress != null &&
                    device.ipAddress.contains(it)
                ) {
                    if (controller.hasRokuChannel(device) ||
                        controller.isRokuLegacyDevice(device) ||
                        controller.hasWebOsService(device) ||
                        controller.isSamsungDevice(device)
                    ) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Lists every CastDeviceType value, not just the enabled ones, so all types can be toggled.
     */
    private fun setupScanConfigAdapter(activity: Activity, view: RecyclerView) {
        val types = CastDeviceType.values().toList()
        val adapter = DeviceListAdapter(activity, types)
        view.adapter = adapter
    }

    /**
     * Runs on the throttle's thread. DIAL devices are dropped. AirPlay devices are kept only when
     * no matching-IP device of the kinds above exists. Legacy Roku devices are kept when the host
     * is running, or otherwise only when no matching-UUID device has a Roku channel. All other
     * devices are kept. The result is sorted with compareDevices and applied on the UI thread.
     */
    private fun updateAdapter(
        activity: Activity, view: RecyclerView,
        devices: Collection<ConnectableDevice>, deviceSelectedListener: DevicePickerAdapter.DeviceSelectedListener
    ) {
        Log.i(TAG, "THROTTLED")
        Log.i(TAG, "Showing adapter unfiltered for " + devices.size + " : " + devices)
        val filtered = ArrayList<ConnectableDevice>()
        for (device in devices) {
            val services = device.connectedServiceNames
            Log.w(TAG, "Connected services for " + device.friendlyName + " are " + services)
            if (controller.hasDialService(device)) {
                continue
            } else if (controller.hasAirPlayService(device)) {
                if (!hasSameIpConnected(device, devices)) {
                    filtered.add(device)
                }
                continue
            } else if (controller.isRokuLegacyDevice(device)) {
                if (controller.host.isRunning) {
                    filtered.add(device)
                } else if (!hasSameUuidConnected(device, devices)) {
                    filtered.add(device)
                }
                continue
            }
            filtered.add(device)
        }
        Log.i(TAG, "Showing adapter filtered for " + filtered.size + " : " + filtered)
        Collections.sort(
            filtered
        ) { lhs: ConnectableDevice, rhs: ConnectableDevice ->
            compareDevices(
                lhs,
                rhs
            )
        }
        UiUtils.runOnUiThread {
            ConnectDialog.applyDevicesToRecycler(
                view,
                filtered,
                activity,
                deviceSelectedListener
            )
        }
    }

    private fun applyDevicesToRecycler(
        recycler: RecyclerView,
        devices: List<ConnectableDevice>,
        activity: Activity,
        deviceSelectedListener: DevicePickerAdapter.DeviceSelectedListener
    ) {
        // An existing adapter is reused and only its device list replaced. That cast assumes the
        // recycler holds a DevicePickerAdapter.
        if (recycler.adapter != null) {
            (recycler.adapter as DevicePickerAdapter?)?.updateDevices(devices)
        } else {
            // Only the adapter created here holds a listener; later calls keep this first listener
            // and swap only the list.
            recycler.adapter = DevicePickerAdapter(activity, devices, deviceSelectedListener)
        }
    }

    /**
     * Shows the enabled device types in the primary colour, or, when none is enabled, a warning
     * string in the warning colour.
     */
    fun updateNoDevicesLabel(activity: Activity, layout: View) {
        val noDevicesSupportedLabel =
            layout.findViewById<TextView>(R.id.no_devices_supported_label)
        var enabledSummary = enabledServicesSummary()
        if (TextUtils.isEmpty(enabledSummary)) {
            enabledSummary = activity.getString(R.string.no_streaming_devices_enabled_on_connect_dialog)
            noDevicesSupportedLabel.setTextColor(
                ContextCompat.getColor(activity, R.color.warning_text)
            )
        } else {
            noDevicesSupportedLabel.setTextColor(
                ContextCompat.getColor(activity, R.color.primary_text)
            )
        }
        noDevicesSupportedLabel.text = enabledSummary
    }


    /**
     * Enter IP address
     */
    fun showDeviceIpDialog(device: CastDeviceType, activity: Activity) {
        // Input is required to be non-empty; the value is read only in onIpEntered when the add
        // button is pressed.
        val builder = MaterialDialog.Builder(activity).title(R.string.add_ip_address_title)
            .input(
                R.string.ip_address_hint, 0, false
            ) { di: MaterialDialog, cs: CharSequence -> ignoreInputChange(di, cs) }
            .inputType(16)
            .positiveText(R.string.add)
            .onPositive { di: MaterialDialog, da: DialogAction ->
                onIpEntered(
                    device,
                    activity,
                    di,
                    da
                )
            }
            .negativeText(R.string.cancel)
            .onNegative { dialog: MaterialDialog, action: DialogAction ->
                dismissDialog(
                    dialog,
                    action
                )
            }
        // Nothing is shown when the activity is no longer alive.
        if (UiUtils.isActivityAlive(activity)) {
            builder.show()
        }
    }

    /**
     * The first-run preference is saved only after show succeeds, so the connect dialog keeps
     * prompting until the dialog has actually appeared. Returns null when the activity is gone or
     * MaterialDialog throws DialogException.
     */
    fun createScanConfigDialog(
        activity: Activity, dismissListener: DialogInterface.OnDismissListener
    ): Dialog? {
        val builder = MaterialDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val customView = inflater.inflate(R.layout.scan_configuration_dialog, null)
        builder.customView(customView, false)
            .dismissListener(dismissListener)
            .positiveText(R.string.close) // close
            .onPositive { di: MaterialDialog, da: DialogAction ->
                dismissDialogOnNegative(
                    di,
                    da
                )
            }
        val recycler = customView.findViewById<RecyclerView>(R.id.scan_configuration_device_list)
        setupScanConfigAdapter(activity, recycler)
        if (UiUtils.isActivityAlive(activity)) {
            try {
                val settingsDialog = builder.show()
                MirroringPrefs.savePrefBoolean(activity, "pref_cast_conf_shown", true)
                return settingsDialog
            } catch (e: MaterialDialog.DialogException) {
                Log.w(TAG, e)
            }
        }
        return null
    }


    /**
     * The spinner and its label are always the opposite visibility of the rescan button, so
     * exactly one of the two states is on screen.
     */
    fun setScanningVisible(
        scanningProgress: MaterialProgressBar,
        scanningProgressLabel: View,
        scanButton: View,
        visible: Boolean
    ) {

        if (visible) {
            scanningProgress.visibility = View.VISIBLE
            scanningProgressLabel.visibility = View.VISIBLE
            scanButton.visibility = View.GONE
        } else {
            scanningProgress.visibility = View.GONE
            scanningProgressLabel.visibility = View.GONE
            scanButton.visibility = View.VISIBLE
        }
    }


    /**
     * The report's preamble lists the enabled device types, or "No protocol enabled" when the
     * summary is empty. The report asks for no email address and does nothing once it is sent.
     */
    fun showTroubleshootDialog(activity: Activity, description: String?) {
        val scanningServices = enabledServicesSummary()
        val scanMessage = scanningMessage(
            activity,
            if (TextUtils.isEmpty(scanningServices)) "No protocol enabled" else scanningServices
        )
        val builder2 = BugReportDialog.Builder(activity, object :
            BugReportDialog.Options {
            override fun expectsEmail(): Boolean {
                return false
            }

            override fun onSent() {
            }
        })
            .setMessage(R.string.what_streaming_device_question_label)
            .setHint(R.string.what_is_your_streaming_device_input_hint)
            .setSubject(description).setPreamble(
                scanMessage
            )
        builder2.show()
    }
}
