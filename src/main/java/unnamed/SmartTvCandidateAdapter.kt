package unnamed

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.ui.SmartTvDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SmartTvCandidateAdapter(private val activity: Activity) : BaseAdapter() {

    val items: ArrayList<SmartTvDialog.DeviceCandidate> = ArrayList()

    // Compares a snapshot of the current list off the main thread and only refreshes when it changed
    suspend fun replaceList(newList: ArrayList<SmartTvDialog.DeviceCandidate>) {
        // The copy is taken before switching threads, so the background comparison reads a
        // snapshot rather than the live list.
        val oldList = ArrayList(this.items)
        var isSame: Boolean = withContext(Dispatchers.IO) { oldList == newList }

        if (!isSame) {
            this.items.clear()
            this.items.addAll(newList)
            notifyDataSetChanged()
        }
    }

    // Position 0 is the header row, so the count is one more than the items when there are any
    override fun getCount(): Int {
        return if (this.items.isEmpty()) 0 else this.items.size + 1
    }

    override fun getItem(position: Int): SmartTvDialog.DeviceCandidate {
        // Positions are shifted by one for the header row, so position 0 has no item and would be
        // out of range.
        return items[position - 1]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        // A new row is inflated on every call; the recycled view passed in is not reused.
        val inflate = TextViewBinding.inflate(activity.layoutInflater, viewGroup, false)

        if (i == 0) {
            inflate.text.text = activity.getString(R.string.device_list_header)
        } else {
            val item = getItem(i)
            inflate.text.text = item.mainDevice.friendlyName
        }

        return inflate.root
    }
}
