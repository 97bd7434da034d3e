/*
 * Feeds a RecyclerView with one row per discovered ConnectableDevice. When at most two devices are
 * listed, a collapsible help row follows them, and a final row of Wi-Fi, refresh, settings, help
 * and enter-IP controls always comes last. getItemCount and getItemViewType use the same position
 * arithmetic, so the non-device rows always sit after the last device. Device rows are filled in
 * onBindViewHolder from the device's services and IP, and their icon is loaded with Glide through
 * DeviceIconTarget, which falls back to loadIcon and setIcon. User actions go to the caller's
 * DeviceSelectedListener, and updateDevices replaces the list and rebinds every row.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ImageViewTarget
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.DIALService
import com.bratavex.android.utils.DialogHelper
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.bratavex.mirroring.util.connectsdkhelper.control.CastDeviceType

class DevicePickerAdapter(
    private val activity: Activity,
    devices: List<ConnectableDevice>,
    private val deviceSelectedListener: DeviceSelectedListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Private copy of the caller's list, read by binding and by the click handler in
     * DeviceViewHolder; positions below its size are device rows.
     */
    private val devices: MutableList<ConnectableDevice>
    /**
     * Read by ToggleViewHolder both for the button label and for switching Wi-Fi below Android 10.
     */
    private val wifiManager: WifiManager

    init {
        CastController.getInstance(null)
        // Copies the list so that updateDevices, which clears and refills this one, never changes
        // the list the caller passed in.
        this.devices = ArrayList<ConnectableDevice>(devices)
        val appContext = activity.getApplicationContext()
        wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    override fun getItemCount(): Int {
        var count = devices.size
        // Two extra rows (help and controls) are added for lists of up to two devices, and one
        // (controls) otherwise; e.g. 0 devices gives 2, 2 gives 4, 3 gives 4.
        count += (if (devices.size <= 2) 2 else 1)
        return count
    }

    override fun getItemViewType(position: Int): Int {
        // With 2 devices, position 2 is the help row and position 3 falls to the toggle branch;
        // with 3 devices there is no help row and position 3 is the toggle.
        if (devices.size <= 2 && position == devices.size) {
            // Empty view right after a short device list.
            return VIEW_TYPE_EMPTY
        } else if (position >= devices.size) {
            // Toggle view. If we've reached the end of the device list but haven't returned
            // VIEW_TYPE_EMPTY, that means we're on the last item which should be the wifi toggle view.
            return VIEW_TYPE_TOGGLE_WIFI
        }

        return VIEW_TYPE_DEVICE
    }

    /**
     * Replaces the contents in place and rebinds every row, because the number of extra rows
     * changes when the list crosses two devices.
     */
    fun updateDevices(devices: List<ConnectableDevice>) {
        this.devices.clear()
        this.devices.addAll(devices)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater = activity.layoutInflater
        when (viewType) {
            VIEW_TYPE_TOGGLE_WIFI -> {
                val itemView = inflater.inflate(R.layout.h, parent, false)
                return ToggleViewHolder(itemView)
            }

            VIEW_TYPE_DEVICE -> {
                val deviceView = inflater.inflate(R.layout.device_picker_row, parent, false)
                return DeviceViewHolder(deviceView)
            }

            else -> {
                // Reached for VIEW_TYPE_EMPTY, the only type not matched above.
                val noDeviceView = inflater.inflate(R.layout.device_picker_help_row, parent, false)
                return EmptyViewHolder(noDeviceView)
            }
        }
    }

    override fun onBindViewHolder(baseHolder: RecyclerView.ViewHolder, position: Int) {
        // Help and control rows wire all their behaviour in their holder constructors, so there is
        // nothing per position to bind.
        if (getItemViewType(position) != VIEW_TYPE_DEVICE) {
            return
        }

        val device = devices.get(position)
        val holder = baseHolder as DeviceViewHolder
        holder.nameView.text = device.getFriendlyName()

        // Type string shown under the device name.
        var type: String? = null
        var provideIpForDevice = true
        // With no services the model name is used alone, e.g. model "X" gives "X (ip)"; a null
        // model name gives just "(ip)".
        if (device.getServices().isEmpty()) {
            type = device.getModelName()
        } else {
            // Joins the names of all non-DIAL services with ", ", e.g. services A, DIAL, B give
            // "A, B"; if every service is DIAL, type stays null and only the IP part is shown.
            for (service in device.getServices()) {
                if (service is DIALService) {
                    Log.i(TAG, "Skipping dial " + service)
                    continue
                }
                var prefix = if (type == null) "" else type + ", "
                var serviceName = service.getServiceName()
                // The two receiver services show a localized label instead of their service name
                // and turn off the IP suffix for the whole row, whatever other services come
                // before or after them.
                if (service.getID() == "WebReceiverService") {
                    serviceName = activity.getString(R.string.d3)
                    provideIpForDevice = false
                } else if (service.getID() == "TVAppReceiverService") {
                    serviceName = activity.getString(R.string.c3)
                    provideIpForDevice = false
                }
                type = prefix + serviceName
            }
        }
        // Append the device IP unless a receiver service name is shown.
        if (provideIpForDevice == true) {
            type = (if (type == null) "" else type + " ") + "(" + device.getIpAddress() + ")"
        }
        holder.typeView.text = type

        val iconUrl = device.getIconURL()
        // Glide.with is only called while the activity is alive, since Glide rejects a destroyed
        // activity; otherwise the default tinted icon is set directly.
        if (UiUtils.isActivityAlive(activity)) {
            val requestManager = Glide.with(activity)
            // A remote icon URL is loaded with centre-crop and 4 dp rounded corners; the target
            // keeps the bind position so that a late result for a recycled holder is not shown on
            // the wrong row.
            if (!TextUtils.isEmpty(iconUrl)) {
                val requestOptions = RequestOptions().centerCrop()
                    .transform(RoundedCorners(UiUtils.dpToPx(4)))
                requestManager
                    .load(iconUrl)
                    .apply(requestOptions)
                    .into(
                        DeviceIconTarget(
                            position,
                            holder,
                            this@DevicePickerAdapter,
                            device,
                            requestManager,
                            holder.iconView
                        )
                    )
            } else {
                // Without a URL, any pending Glide load on this view is cleared first so that it
                // cannot later overwrite the resource icon.
                loadIcon(device, holder, requestManager, /* clearExisting= */true)
            }
        } else {
            setIcon(holder, R.drawable.b, true)
        }
    }

    /**
     * Shows a drawable resource at reduced alpha, either tinted or with any earlier tint removed;
     * because holders are recycled, both alpha and tint are set on every call.
     */
    private fun setIcon(
        holder: DeviceViewHolder,
        @DrawableRes icon: Int,
        shouldTint: Boolean
    ) {
        holder.iconView.setImageResource(icon)
        holder.iconView.imageAlpha = 221  // 87%
        if (shouldTint) {
            ImageViewCompat.setImageTintList(
                holder.iconView,
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        activity,
                        R.color.k
                    )
                )
            )
        } else {
            ImageViewCompat.setImageTintList(holder.iconView, null)
        }
    }

    /**
     * Falls back from Glide to the device's own icon resource, or to the default drawable when the
     * device reports -1.
     */
    private fun loadIcon(
        device: ConnectableDevice,
        holder: DeviceViewHolder, requestManager: RequestManager,
        clearExisting: Boolean
    ) {
        // Clearing can fire onLoadCleared of the previous DeviceIconTarget, which sets the default
        // icon, so it has to happen before the setIcon call below or it would overwrite that icon.
        if (clearExisting) {
            requestManager.clear(holder.iconView)
        }
        if (device.getIconResource() != -1) {
            setIcon(holder, device.getIconResource(), device.isShouldTintResource())
        } else {
            setIcon(holder, R.drawable.b, true)
        }
    }

    /**
     * Help row: the image button shows or hides the help section and swaps its own icon, and the
     * second control reports onHelpClicked.
     */
    private inner class EmptyViewHolder(empty: View) : RecyclerView.ViewHolder(empty) {
        init {
            val showHideButton = empty.findViewById<ImageView>(R.id.Q0)
            val help = empty.findViewById<View>(R.id.y1)
            val showMore = empty.findViewById<View>(R.id.z1)
            showHideButton.setOnClickListener(View.OnClickListener { v: View? ->
                if (help.getVisibility() == View.VISIBLE) {
                    help.setVisibility(View.GONE)
                    showHideButton.setImageResource(R.drawable.g)
                } else {
                    help.setVisibility(View.VISIBLE)
                    showHideButton.setImageResource(R.drawable.h)
                }
            })
            showMore.setOnClickListener(View.OnClickListener { v: View? ->
                deviceSelectedListener.onHelpClicked()
            })
        }
    }

    /**
     * Glide target for a device icon whose holder may have been rebound to
     * another position before the load finished.
     */
    private class DeviceIconTarget(
        private val position: Int,
        private val holder: DeviceViewHolder,
        private val adapter: DevicePickerAdapter,
        private val device: ConnectableDevice,
        private val requestManager: RequestManager,
        view: ImageView
    ) : ImageViewTarget<Drawable>(view) {
        /**
         * Called when Glide clears this request, for example through loadIcon or when the view
         * gets a new load; the view is reset to the default tinted icon.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
            super.onLoadCleared(placeholder)
            adapter.setIcon(holder, R.drawable.b, true)
        }

        /**
         * Compares the bind-time position with the holder's current one: if they still match, the
         * resource icon is shown without clearing, otherwise the original position is rebound so
         * that it starts a fresh load.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            super.onLoadFailed(errorDrawable)
            if (position == holder.getAdapterPosition()) {
                // Panel still bound
                adapter.loadIcon(device, holder, requestManager, /* clearExisting= */false)
            } else {
                // Panel was rebound
                holder.iconView.post(Runnable { adapter.notifyItemChanged(position) })
            }
        }

        /**
         * On success at the same position, the drawable is shown at full alpha with the tint
         * removed, undoing what setIcon applied; on a mismatch, a rebind of the original position
         * is posted instead of drawing on a reused view.
         */
        override fun setResource(drawable: Drawable?) {
            if (position == holder.getAdapterPosition()) {
                holder.iconView.setImageDrawable(drawable)
                holder.iconView.setImageAlpha(255)
                ImageViewCompat.setImageTintList(holder.iconView, null)
            } else {
                // Posting defers notifyItemChanged until after the current Glide callback returns,
                // instead of changing the adapter from inside it.
                holder.iconView.post(Runnable { adapter.notifyItemChanged(position) })
            }
        }
    }

    /**
     * Extends the dialog listener, whose onDeviceSelected is used by device rows, with the three
     * callbacks wired from the help and control rows.
     */
    interface DeviceSelectedListener : ConnectDialog.DeviceSelectedListener {
        fun onHelpClicked()

        fun onSettingsClicked()

        fun onRefreshClicked()
    }

    /**
     * Control row; its Wi-Fi label reflects the state read when the holder is created and is
     * refreshed only after the enable path below Android 10.
     */
    private inner class ToggleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            val toggleWifi = view.findViewById<TextView>(R.id.c4)
            updateToggleText(toggleWifi)
            toggleWifi.setOnClickListener(toggleWifi@ { v: View ->
                if (Build.VERSION.SDK_INT >= 29) {
                    val intent = Intent(android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                    try {
                        activity.startActivityForResult(intent, 7245)
                    } catch (e: ActivityNotFoundException) {
                        DialogHelper.showErrorDialog(
                            activity,
                            activity.getString(R.string.U0),
                            activity.getString(R.string.T0) + " - 1032 - " + e.message
                        )
                    }
                } else {
                    // Below Android 10 wifi can be toggled directly
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true)
                        // Update toggle text after a delay.
                        toggleWifi.postDelayed(Runnable { updateToggleText(toggleWifi) }, 1000 /* delayMillis= */)
                        return@toggleWifi
                    }
                    // Wi-Fi on: switch it off, then on again after 1000 ms; the label is not
                    // refreshed because Wi-Fi ends up enabled again.
                    wifiManager.setWifiEnabled(false)
                    // Turn wifi back on after a second
                    toggleWifi.postDelayed(
                        object : Runnable {
                            override fun run() {
                                // A NullPointerException from the re-enable call is logged and
                                // reported with a long toast instead of escaping the posted
                                // runnable.
                                try {
                                    wifiManager.setWifiEnabled(true)
                                } catch (e: NullPointerException) {
                                    Log.w(TAG, e)
                                    Toast.makeText(
                                        v.context, R.string.h3,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        },  /* delayMillis= */1000
                    )
                }
            })
            val refresh = view.findViewById<View>(R.id.B0)
            refresh.setOnClickListener { view: View? -> deviceSelectedListener.onRefreshClicked() }
            val settings = view.findViewById<View>(R.id.C0)
            settings.setOnClickListener { view: View? -> deviceSelectedListener.onSettingsClicked() }
            val help = view.findViewById<View>(R.id.A0)
            help.setOnClickListener { view: View? -> deviceSelectedListener.onHelpClicked() }

            val enterIpDialog = view.findViewById<View>(R.id.d)
            // Opens the manual IP entry dialog with a fixed CastDeviceType.
            enterIpDialog.setOnClickListener {
                ConnectDialog.showDeviceIpDialog(CastDeviceType.Roku, activity)
            }
        }

        /**
         * Picks label and colour from whether Wi-Fi is enabled at the moment of the call.
         */
        protected fun updateToggleText(toggleWifi: TextView) {
            if (wifiManager.isWifiEnabled()) {
                toggleWifi.setText(R.string.e0)
                toggleWifi.setTextColor(ContextCompat.getColor(activity, R.color.r))
            } else {
                toggleWifi.setText(R.string.f0)
                toggleWifi.setTextColor(ContextCompat.getColor(activity, R.color.m))
            }
        }
    }

    private inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val deviceName: TextView
        private val deviceType: TextView
        private val deviceIcon: ImageView

        init {
            deviceName = itemView.findViewById<TextView>(R.id.D0)
            deviceType = itemView.findViewById<TextView>(R.id.H0)
            deviceIcon = itemView.findViewById<ImageView>(R.id.y0)
            // The position is read at click time, not bind time, so a click after updateDevices
            // goes to the device now at that row; -1 (no position) or an index past the list is
            // ignored.
            itemView.setOnClickListener(View.OnClickListener { view: View? ->
                val position = this.getAdapterPosition()
                if (position < 0 || position >= devices.size) {
                    // Position no longer maps to a device.
                    return@OnClickListener
                }
                deviceSelectedListener.onDeviceSelected(devices.get(position))
            })
        }

        /**
         * Read-only accessors used by onBindViewHolder and DeviceIconTarget.
         */
        val nameView: TextView
            get() = deviceName

        val typeView: TextView
            get() = deviceType

        val iconView: ImageView
            get() = deviceIcon
    }

    companion object {
        private val TAG: String = DevicePickerAdapter::class.java.simpleName
        /**
         * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private const val VIEW_TYPE_EMPTY = 0
        private const val VIEW_TYPE_TOGGLE_WIFI = 1
        private const val VIEW_TYPE_DEVICE = 2
    }
}
