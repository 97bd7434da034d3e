/*
 * Builds the list of cast device types a user can switch on or off, filtered once at construction,
 * and binds each row's label, description, enabled state and icon. A type is kept only if it has
 * both a discovery class and a service class, and a primary type also needs the Play Services
 * check skipped or Play Services present. Tapping a row flips its checkbox, and the checkbox
 * listener forwards real changes to CastController. The add-IP button, shown only for seekable
 * types, opens an IP dialog for that row's device.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.bratavex.mirroring.util.connectsdkhelper.control.CastDeviceType

class DeviceListAdapter(private val activity: Activity, candidates: List<CastDeviceType>) : RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {
    /**
     * Filled only in init and never changed afterwards, so adapter positions map straight onto
     * this list.
     */
    private val devices: ArrayList<CastDeviceType> = ArrayList<CastDeviceType>()

    init {
        for (deviceType in candidates) {
            if (deviceType.getDiscoveryClass() != null && deviceType.getServiceClass() != null) {
                // Non-primary types pass whatever the Play Services state; a primary type passes
                // only when the check is skipped or Play Services is available.
                if (CastConfig.skipPlayServicesCheck() || !deviceType.isPrimary() || AppUtils.isPlayServicesAvailable(activity)) {
                    devices.add(deviceType)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device: CastDeviceType = devices[position]
        holder.titleView.setText(device.getLabel())
        holder.descriptionView.setText(device.getDescription())
        // Setting the checkbox here also fires its change listener, but the value equals
        // isEnabled(), so the comparison in that listener makes binding a no-op for
        // CastController.
        holder.selectedCheckBox.setChecked(device.isEnabled())
        holder.imageView.setImageResource(device.getIconRes())
        UiUtils.setVisibleAll(device.isSeekable(), holder.addIpButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = activity.layoutInflater.inflate(R.layout.device_item, parent, false)
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectedCheckBox: CheckBox
        val imageView: ImageView
        val titleView: TextView
        val descriptionView: TextView
        val addIpButton: Button

        init {
            selectedCheckBox = itemView.findViewById(R.id.device_selected)
            imageView = itemView.findViewById(R.id.device_image)
            titleView = itemView.findViewById(R.id.device_title)
            descriptionView = itemView.findViewById(R.id.device_description)
            addIpButton = itemView.findViewById(R.id.device_add_ip)
            // The device is looked up at click time by adapter position, so a recycled holder
            // always acts on the row it currently shows.
            addIpButton.setOnClickListener(View.OnClickListener { v: View? -> ConnectDialog.showDeviceIpDialog(devices[getAdapterPosition()], activity) })
            // A row click only toggles the checkbox, so every enable or disable goes through the
            // one listener below.
            itemView.setOnClickListener(View.OnClickListener { v: View? -> selectedCheckBox.setChecked(!selectedCheckBox.isChecked()) })
            selectedCheckBox.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                val device: CastDeviceType = devices[getAdapterPosition()]
                device.isPrimary()
                // Only a real change reaches CastController; for example, rebinding a checked row
                // of an already enabled device sends nothing.
                if (device.isEnabled() != isChecked) {
                    CastController.getInstance(activity.getApplication() as AppContext).setServiceEnabled(device, isChecked)
                }
            })
        }
    }
}
