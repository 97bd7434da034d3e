/*
 * Builds and manages a smart-TV connection panel and its follow-up connect dialog. showTvDialog
 * inflates a settings panel, shows an IP-derived code in the footer, and wires radio groups and a
 * popup menu to receiver settings on WebReceiverIOServlet and CastController. Discovery events
 * push the manager's whole device collection into a shared BehaviorSubject, which is throttled and
 * handed to launchDeviceListUpdate. That function runs findCandidatesAsync on the IO dispatcher to
 * pair each device with a DIAL device, then switches the panel between no list, a single button or
 * a list. State lives in object fields, so one panel and one connect dialog are tracked at a time,
 * and dismissing the panel removes its discovery listener, disposes its subscription and closes
 * any connect dialog.
 */
package com.bratavex.mirroring.util.connectsdkhelper.ui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.text.util.Linkify
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.PopupMenu
import android.widget.RadioGroup
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.service.WebReceiverIOServlet
import com.connectsdk.service.command.ServiceCommandError
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.NetUtils
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.SmartTvCandidateAdapter
import io.reactivex.disposables.Disposable
import unnamed.MediaProxy
import unnamed.ConnectDialog
import unnamed.SettingsPanelBinding
import unnamed.TroubleshooterDialogs
import unnamed.UiUtils
import io.reactivex.subjects.BehaviorSubject

/**
 * State is held in object fields, so every caller shares the same tracked panel, connect dialog
 * and device subject.
 */
object SmartTvDialog {
    /**
     * Returns false when no panel is tracked; a tracked panel counts only while it is still
     * showing.
     */
    fun isTvDialogShowing(): Boolean {
        currentTvDialog?.let {
            return it.isShowing
        }
        return false
    }

    /**
     * The field is cleared at once rather than by the dismiss listener, and onTvDialogDismissed
     * compares by identity, so a late dismiss of this panel cannot clear a newer one.
     */
    fun dismissTvDialog() {
        val tvDialog = currentTvDialog
        if (tvDialog != null) {
            DialogHelper.dismissDialogAsync(tvDialog)
            currentTvDialog = null
        }
    }

    fun showTvDialog(activity: Activity, smartTVDevice: ConnectableDevice, autoHideFab: Boolean, callback: CastController.ConnectCallback?, forceRefresh: Boolean) {
        Log.i(TAG, "TV Dialog 1")
        // Closing any earlier panel first keeps currentTvDialog pointing at no more than one
        // panel.
        dismissTvDialog()

        val binding = SettingsPanelBinding.inflate(activity.layoutInflater)
        val layout = binding.root
        binding.labelText.autoLinkMask = Linkify.WEB_URLS or
                Linkify.EMAIL_ADDRESSES or
                Linkify.PHONE_NUMBERS or
                Linkify.MAP_ADDRESSES
        UiUtils.setVisibleAll(autoHideFab, binding.iconStart)
        binding.iconStart.setOnClickListener { showPopupMenu(activity, it) }
        binding.actionButton.setOnClickListener { v -> onFeedbackClicked(activity, v) }
        // The code shown in the footer comes from the device's IP address in base 36; a null or
        // empty result falls through to the string resource in the else branch.
        var hashStr: String? = NetUtils.getIpAddressBase36()
        var publicIp = NetUtils.getIpAddress(true)
        // The view e1 is hidden only when an address was found and it is private; a null address
        // leaves it visible.
        UiUtils.setVisibleAll(!(publicIp != null && NetUtils.isPrivateIp(publicIp)), layout.findViewById<View>(R.id.e1))

        if (!hashStr.isNullOrEmpty()) {
            // When the active proxy port is above the base port, its offset from 30000 is appended
            // in base 36. For example, activePort 30050 gives 50, written 1e, so a code abc
            // becomes ABC.1E after upper-casing.
            val webProxyPort = MediaProxy.activePort
            if (webProxyPort > MediaProxy.port) {
                hashStr = hashStr + "." + Integer.toString(webProxyPort - 30000, 36)
            }
            binding.footerText.text = hashStr!!.uppercase(Locale.getDefault())
            binding.footerLabel.text = hashStr.uppercase(Locale.getDefault())
            binding.footerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            binding.footerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
        } else {
            binding.footerText.setText(R.string.s3)
            binding.footerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            binding.footerLabel.setText(R.string.s3)
            binding.footerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }

        // These radio groups change static receiver settings on WebReceiverIOServlet as soon as a
        // button is checked, not when the panel closes.
        binding.optionGroup.setOnCheckedChangeListener { group, id -> onDebugModeChanged(group, id) }
        binding.modeGroup.setOnCheckedChangeListener { group, id -> onVideoJsVersionChanged(group, id) }

        val deviceListAdapter = SmartTvCandidateAdapter(activity)
        val discoveryManager = CastController.getInstance(null).discoveryManager
        // Only additions and removals republish. Each push sends the manager's whole current
        // collection, not just the changed device; updates and discovery failures leave the list
        // as it is.
        val discoveryManagerListener: DiscoveryManagerListener = object : DiscoveryManagerListener {
            override fun onDeviceAdded(
                manager: DiscoveryManager,
                device: ConnectableDevice
            ) {
                devicesSubject.onNext(discoveryManager.allDevices.values)
            }

            override fun onDeviceUpdated(
                manager: DiscoveryManager,
                device: ConnectableDevice
            ) {
            }

            override fun onDeviceRemoved(
                manager: DiscoveryManager,
                device: ConnectableDevice
            ) {
                devicesSubject.onNext(discoveryManager.allDevices.values)
            }

            override fun onDiscoveryFailed(
                manager: DiscoveryManager,
                error: ServiceCommandError
            ) {
            }
        }

        // The subject is shared by every panel and replays its last collection to a new
        // subscriber. throttleLatest passes the first item at once, then at most one per 500 ms
        // window, keeping the most recent.
        discoverySubscription = devicesSubject
            .throttleLatest(500, TimeUnit.MILLISECONDS, true)
            .subscribe { devicesUnfiltered ->
                launchDeviceListUpdate(
                    activity = activity,
                    overrideSmartTvDevice = smartTVDevice,
                    callback = callback,
                    candidates = devicesUnfiltered,
                    binding = binding,
                    adapter = deviceListAdapter,
                    forceRefresh = forceRefresh
                )
            }
        // The dismiss listener disposes this dialog's own subscription, even when it runs after a
        // later dialog has replaced the field.
        val subscription = discoverySubscription
        // The negative button is the panel's only action button; custom view content is not
        // wrapped in a scroll view.
        val dialogBuilder = MaterialDialog.Builder(activity)
            .negativeText(R.string.k0)
            .customView(layout, false)
            .onNegative { dialog, which ->
                onTvDialogPositive(dialog, which)
            }
            .showListener {
                Log.i(TAG, "TV dialog 3.5")
            }
            .dismissListener {
                onTvDialogDismissed(discoveryManager, discoveryManagerListener, it, subscription)
            }

        val tvDialog = dialogBuilder.build()
        // Only a panel that actually showed is stored; otherwise the field stays as
        // dismissTvDialog left it.
        if (DialogHelper.tryShowDialog(tvDialog, activity)) {
            currentTvDialog = tvDialog
        }


        binding.listOfDevices.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 never opens the connect dialog; only later entries start a
                // connection.
                if (position > 0) {
                    val selectedItem = deviceListAdapter.getItem(position)
                    showConnectDialog(activity, selectedItem, callback, forceRefresh)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        Log.i(TAG, "TV Dialog 2")
        // Fills the list from devices the manager already knows, without waiting for a discovery
        // event; the replayed subject value can trigger a second, equivalent update.
        launchDeviceListUpdate(
            activity = activity,
            overrideSmartTvDevice = smartTVDevice,
            callback = callback,
            candidates = discoveryManager.allDevices.values,
            binding = binding,
            adapter = deviceListAdapter,
            forceRefresh = forceRefresh
        )
        binding.listOfDevices.adapter = deviceListAdapter
        // The listener is attached last, after the adapter is set, and is removed again only in
        // onTvDialogDismissed.
        discoveryManager.addListener(discoveryManagerListener)
        Log.i(TAG, "TV Dialog 3")
    }

    /**
     * Any earlier connect dialog is dismissed first, so at most one progress dialog is tracked in
     * deviceSelectDialog.
     */
    private fun showConnectDialog(activity: Activity, candidate: DeviceCandidate, callback: CastController.ConnectCallback?, forceRefresh: Boolean) {
        DialogHelper.dismissDialogAsync(deviceSelectDialog)
        val connectDialog = MaterialDialog.Builder(activity)
            .title(R.string.smart_tv_connect_title)
            .content(R.string.a0)
            .negativeText(R.string.k0)
            .onNegative { dialog, which -> onConnectDialogPositive(dialog, which) }
            .progress(true, 0)
            .dismissListener { dialog -> onDeviceDialogDismissed(dialog) }
            .build()
        if (DialogHelper.tryShowDialog(connectDialog, activity)) {
            deviceSelectDialog = connectDialog
        }
        // Casting starts whether or not the progress dialog could be shown; the candidate's flags
        // and DIAL app id are passed through unchanged.
        CastController.getInstance(null).startCasting(activity, false, candidate.smartTVDevice, candidate.dialDevice,
            candidate.mainDevice, forceRefresh, callback,
            candidate.dialAppID, candidate.primary, candidate.prompt,
            candidate.smartTv, candidate.remote)
    }

    /**
     * Runs from the panel's dismiss listener with the listener and subscription captured when that
     * panel was built, so it tears down only that panel's discovery wiring.
     */
    private fun onTvDialogDismissed(manager: DiscoveryManager, listener: DiscoveryManagerListener, di: DialogInterface, subscription: Disposable?) {
        if (currentTvDialog === di) currentTvDialog = null
        manager.removeListener(listener)

        DialogHelper.dismissDialogAsync(deviceSelectDialog)
        subscription?.dispose()
    }

    /**
     * Clears the tracked connect dialog however it closed, whether by the button, by
     * showConnectDialog or by the panel's teardown.
     */
    private fun onDeviceDialogDismissed(dlg: DialogInterface) {
        deviceSelectDialog = null
    }

    /**
     * The negative button only closes the progress dialog; it does not stop the casting call that
     * was already started.
     */
    private fun onConnectDialogPositive(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }

    private fun onTvDialogPositive(dialog: MaterialDialog, which: DialogAction) {
    }

    /**
     * Duplicates are decided by DeviceCandidate.equals, which compares only the main and DIAL
     * devices, so the first pair added keeps its flags and app id.
     */
    private fun addCandidate(candidates: ArrayList<DeviceCandidate>, mainDevice: ConnectableDevice, dialDevice: ConnectableDevice, smartTvDevice: ConnectableDevice, appId: String, autoHideFab: Boolean, prompt: Boolean, smartTv: Boolean, remote: Boolean) {
        val result = DeviceCandidate(mainDevice = mainDevice, dialDevice = dialDevice, smartTVDevice = smartTvDevice, dialAppID = appId, primary = autoHideFab, prompt = prompt, smartTv = smartTv, remote = remote)

        if (!candidates.contains(result)) {
            candidates.add(result)
        }
    }

    /**
     * Each device in turn is treated as the main device and paired with a DIAL device, first by
     * shared IP address and, for Fire TV, by matching friendly name. The pair then becomes at most
     * one candidate per main device.
     */
    private suspend fun findCandidatesAsync(activity: Activity, overrideSmartTvDevice: ConnectableDevice, devices: Collection<ConnectableDevice>, appCastController: CastController): ArrayList<DeviceCandidate>
        = withContext(Dispatchers.IO) {
            val result = ArrayList<DeviceCandidate>()
            devices
                .forEach {
                    val parentHashAddress = it.ipAddress

                    val hasWebOsServiceInstanceSpecific = appCastController.hasWebOsService(it)
                    // The device's own type starts each slot; matches on the same IP below may
                    // replace the webOS, Tizen and DIAL slots, but Netcast is replaced only while
                    // still null.
                    var webOs = if (hasWebOsServiceInstanceSpecific) it else null
                    var tizen = if (appCastController.isTizenDevice(it)) it else null

                    var netcast = if (appCastController.isNetcastDevice(it)) it else null

                    val isFireTV = appCastController.isFireTvDevice(it)
                    val fireTV = if (isFireTV) it else null

                    var dialMatchParentIp: ConnectableDevice? = null

                    var ambiguousDeviceConflict = false
                    var dialMatchFriendlyName: ConnectableDevice? = null

                    // Pair the device with services on the same IP, or with a DIAL device of the same name for Fire TV
                    for (n in devices) {
                        if (n !== it) {
                            n.uuid
                            val nParentHashAddress = n.ipAddress
                            // The else-if chain gives each same-IP device at most one role, in the
                            // order webOS, Netcast, DIAL, Tizen, so a device with a webOS service
                            // is never taken as the DIAL partner.
                            if (parentHashAddress == nParentHashAddress) {
                                if (appCastController.hasWebOsService(n)) {
                                    webOs = n
                                } else if (netcast === null && appCastController.isNetcastDevice(n)) {
                                    netcast = n
                                } else if (appCastController.hasDialService(n)) {
                                    dialMatchParentIp = n
                                } else if (appCastController.isTizenDevice(n)) {
                                    tizen = n
                                }
                            } else {
                                // Name matching runs only for a Fire TV main device and only while
                                // no same-IP DIAL device has been found; a second DIAL device with
                                // the same name marks the match as ambiguous.
                                if (dialMatchParentIp == null && fireTV != null) {
                                    if (appCastController.hasDialService(n)) {
                                        val nFriendlyName = n.friendlyName
                                        if (fireTV.friendlyName == nFriendlyName) {
                                            if (dialMatchFriendlyName == null) {
                                                dialMatchFriendlyName = n
                                            } else {
                                                ambiguousDeviceConflict = true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A name match is used only when no IP match exists and exactly one DIAL
                    // device had that name; two or more leave the device without a DIAL partner.
                    if (dialMatchParentIp == null && (dialMatchFriendlyName != null) && (!ambiguousDeviceConflict)) {
                        dialMatchParentIp = dialMatchFriendlyName
                    }

                    // The first matching type wins: webOS, then Fire TV, then Netcast, then Tizen,
                    // and each needs a DIAL partner. Only Fire TV sets smartTv and remote, and
                    // only Tizen sets prompt and clears primary.
                    if (webOs != null && dialMatchParentIp != null) {
                        addCandidate(result, webOs, dialMatchParentIp, overrideSmartTvDevice, "com.bratavex.mirroring.bigscreen", true, false, false, false)
                    } else if (dialMatchParentIp != null && fireTV != null) {
                        addCandidate(
                            result,
                            fireTV,
                            dialMatchParentIp,
                            overrideSmartTvDevice,
                            "com.bratavex.mirroring.receiver",
                            true,
                            false,
                            true,
                            true
                        )
                    } else if (netcast != null && dialMatchParentIp != null) {
                        addCandidate(result, netcast, dialMatchParentIp, overrideSmartTvDevice, "Mi Cast App", true, false, false, false)
                    } else if (tizen != null && dialMatchParentIp != null) {
                        addCandidate(result, tizen, dialMatchParentIp, overrideSmartTvDevice, "com.bratavex.mirroring.bigscreen", false, true, false, false)
                    }
                }

            // Sorting uses DeviceNameComparator, so the list is in descending friendly-name order.
            if (result.size > 1) {
                result.sortWith(DeviceNameComparator<DeviceCandidate>())
            }

            result
        }

    private fun launchDeviceListUpdate(activity: Activity, overrideSmartTvDevice: ConnectableDevice, callback : CastController.ConnectCallback?, candidates : Collection<ConnectableDevice>, binding: SettingsPanelBinding, adapter: SmartTvCandidateAdapter, forceRefresh: Boolean) {

        // Each call starts its own coroutine on the main thread; only the candidate search moves
        // to the IO dispatcher, and the adapter and views are updated back on main.
        CoroutineScope(Dispatchers.Main).launch {
            Log.i(TAG, "TV Dialog 4")

            val mediaHelper = CastController.getInstance(null)
            val newDeviceList = findCandidatesAsync(activity, overrideSmartTvDevice, candidates, mediaHelper)

            adapter.replaceList(newDeviceList)

            // An empty result hides the list, the single-device button and its label. One result
            // shows the button with that device's name, and more than one shows the list and
            // label.
            if (newDeviceList.isEmpty()) {
                UiUtils.setVisibleAll(false, binding.listOfDevices)
                UiUtils.setVisibleAll(false, binding.deviceToConnectTo)
                UiUtils.setVisibleAll(false, binding.connectToDeviceLabel)
            } else {
                if (newDeviceList.size == 1) {
                    UiUtils.setVisibleAll(false, binding.listOfDevices)
                    UiUtils.setVisibleAll(true, binding.deviceToConnectTo)
                    UiUtils.setVisibleAll(true, binding.connectToDeviceLabel)
                    binding.deviceToConnectTo.setOnClickListener { view -> onSingleDeviceClick(activity, newDeviceList, callback, forceRefresh, view) }
                    binding.deviceToConnectTo.text = newDeviceList[0].mainDevice.friendlyName
                } else {
                    UiUtils.setVisibleAll(true, binding.listOfDevices)
                    UiUtils.setVisibleAll(false, binding.deviceToConnectTo)
                    UiUtils.setVisibleAll(true, binding.connectToDeviceLabel)
                }

            }


            Log.i(TAG, "TV Dialog 5")
        }
    }

    /**
     * Always connects the first entry of the list captured when the button was set up, which holds
     * exactly one candidate.
     */
    private fun onSingleDeviceClick(activity: Activity, candiates: ArrayList<DeviceCandidate>, callback : CastController.ConnectCallback?, forceRefresh: Boolean, view: View) = showConnectDialog(activity, candiates.get(0), callback, forceRefresh)

    private fun onFeedbackClicked(activity: Activity, view: View) {
        // The scan-config listener is left empty, so changes made in that dialog need no refresh
        // here.
        TroubleshooterDialogs.showScanTypes(activity, "Receiver feedback for", object: ConnectDialog.ScanConfigListener {
            override fun onScanConfigChanged() {
            }
        })
    }

    /**
     * Ids outside the three buttons, including -1 when RadioGroup clears its selection, leave the
     * debug mode unchanged.
     */
    private fun onDebugModeChanged(group: RadioGroup, checkedId: Int) {
        if (checkedId == R.id.D1) {
            setDebugMode(WebReceiverIOServlet.DebugMode.NONE)
        } else if (checkedId == R.id.F1) {
            setDebugMode(WebReceiverIOServlet.DebugMode.SCREEN)
        } else if (checkedId == R.id.q2) {
            setDebugMode(WebReceiverIOServlet.DebugMode.REMOTE)
        }
    }

    private fun setDebugMode(state: WebReceiverIOServlet.DebugMode) {
        WebReceiverIOServlet.debbugingReceiver = state
    }

    /**
     * The version strings are passed as they are; unknown ids leave the current setting alone.
     */
    private fun onVideoJsVersionChanged(group: RadioGroup, checkedId: Int) {
        if (checkedId == R.id.N4) {
            WebReceiverIOServlet.setVideoJSVersion("default")
        } else if (checkedId == R.id.M4) {
            WebReceiverIOServlet.setVideoJSVersion("6")
        } else if (checkedId == R.id.L4) {
            WebReceiverIOServlet.setVideoJSVersion("5")
        }
    }

    /**
     * The clicked item's index is taken as the auto-start mode value, so the menu's item order
     * must match AutoStartMode values. Returns false when the item is not in the menu.
     */
    private fun onMenuItemSelected(menu: Menu, it: MenuItem): Boolean {
        val menuSize = menu.size()
        if (menuSize > 0) {
            for (i in 0 until menuSize) {
                if (it === menu.getItem(i)) {
                    CastController.getInstance(null).host.autoStartMode = AutoStartMode.fromValue(i)
                    return true
                }
            }
        }
        return false
    }

    private fun showPopupMenu(activity: Activity, view: View) {
        val popup = PopupMenu(activity, view)
        val inflater = popup.menuInflater
        val menu = popup.menu
        inflater.inflate(R.menu.b, menu)
        // The current mode's value is used as a menu index to mark it checked, which relies on the
        // same order as onMenuItemSelected.
        CastController.getInstance(null).host.autoStartMode?.let { currentMenuItem ->
            menu.getItem(currentMenuItem.value).let {
                it.setChecked(true)
            }
        }

        popup.setOnMenuItemClickListener { it -> onMenuItemSelected(menu, it) }
        popup.show()
    }

    /**
     * Shared by every panel, so a new subscriber first receives whatever collection an earlier
     * panel's listener pushed last.
     */
    private val devicesSubject = BehaviorSubject.create<Collection<ConnectableDevice>>()

    private val TAG: String = SmartTvDialog::class.java.simpleName

    /**
     * Set only after a panel has been shown, and cleared by dismissTvDialog or by that panel's own
     * dismiss listener.
     */
    private var currentTvDialog: MaterialDialog? = null
    /**
     * Overwritten on each showTvDialog; the dismiss path disposes the copy captured for its own
     * panel instead of reading this field.
     */
    private var discoverySubscription: Disposable? = null

    /**
     * The progress dialog opened by showConnectDialog, cleared by its own dismiss listener.
     */
    private var deviceSelectDialog: Dialog? = null

    // Orders candidates by main device name, descending
    class DeviceNameComparator<T> : Comparator<Any?> {
        /**
         * compareValues(s2, s1) reverses the natural string order; a null name ranks below any
         * name, so unnamed devices go last. Both arguments must be DeviceCandidate or the cast
         * throws.
         */
        override fun compare(o1: Any?, o2: Any?): Int {
            var device1 = o1 as DeviceCandidate
            var device2 = o2 as DeviceCandidate
            var s1: String? = device1.mainDevice.friendlyName
            var s2: String? = device2.mainDevice.friendlyName
            return compareValues(s2, s1)
        }
    }

    /**
     * One main device paired with one DIAL device, plus the app id and flags passed to
     * startCasting.
     */
    class DeviceCandidate(val mainDevice: ConnectableDevice, val dialDevice: ConnectableDevice, val smartTVDevice: ConnectableDevice, val dialAppID: String, val primary: Boolean, val prompt: Boolean, val smartTv: Boolean, val remote: Boolean) {
        /**
         * Only mainDevice and dialDevice take part in equality, so candidates that differ only in
         * app id or flags are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other){
                return true
            }
            if (other !is DeviceCandidate) {
                return false
            }

            if (mainDevice != other.mainDevice) {
                return false
            }

            if (dialDevice != other.dialDevice) {
                return false
            }

            return true
        }

        override fun hashCode(): Int {
            // Built from the same two fields as equals, so equal candidates always hash alike.
            return (mainDevice.hashCode() * 31) + dialDevice.hashCode()
        }
    }
}
