/*
 * Binds a list of most-visited pages into compact rows, each with a URL, a title and a favicon
 * loaded by Glide. Rows are dimmed when the browser is not available. Tapping a row then goes
 * through a premium dialog before opening. Each row's "more" button opens a popup whose open, edit
 * and delete actions are passed to the MostVisitedListener. A MoPubRecyclerAdapter from the
 * listener may wrap this adapter, so holder positions are first mapped back to indexes in items
 * before lookup.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.connectsdk.R
import unnamed.AppUtils.logException
import com.bratavex.mirroring.bigscreen.BaseCastActivity
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.mopub.nativeads.MoPubRecyclerAdapter

internal class MiniMostVisitedAdapter(private val activity: Activity, list: RecyclerView, private val items: List<MostVisitedItem>, private val listener: MostVisitedListener) : RecyclerView.Adapter<MiniMostVisitedAdapter.MostVisitedViewHolder>() {

    override fun onBindViewHolder(holder: MostVisitedViewHolder, position: Int) {
        val item = items[position]
        val url = item.url
        holder.urlView.text = url
        holder.titleView.text = item.title
        // Glide.with throws for a destroyed activity, so the icon is loaded only while the
        // activity is alive.
        if (UiUtils.isActivityAlive(activity)) {
            var icoUrl = "https://www.google.com/s2/favicons?domain=" + Uri.encode(Uri.parse(url).host ?: "")
            // Google pages get a fixed Google icon instead of the favicon service.
            if (url.startsWith("https://www.google.com")) {
                icoUrl = "https://www.google.com/images/branding/product/ico/googleg_lodp.ico"
            }
            val requestOptions = RequestOptions()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .placeholder(R.drawable.ic_language_white_24dp)
            Glide.with(activity)
                    .asBitmap()
                    .load(BrowserPreferences.serviceUrl(icoUrl))
                    .apply(requestOptions)
                    .into(holder.icon)

        }
        if (WebVideoCasterApplication.isBrowserAvailable(activity)) {
            holder.itemView.alpha = 1f
        } else {
            // Dimmed rows stay clickable; the click listener then takes the premium path.
            holder.itemView.alpha = 0.54f
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MostVisitedViewHolder {
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.most_visited_item_mini, parent, false)
        return MostVisitedViewHolder(view)
    }

    internal inner class MostVisitedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.page_icon)
        val urlView: TextView = itemView.findViewById(R.id.url)
        val titleView: TextView = itemView.findViewById(R.id.title)

        private fun showPopupMenu(holder: MostVisitedViewHolder, adapter: MiniMostVisitedAdapter, view: View) {
            // adapterPosition is -1 (NO_POSITION) while the holder is not bound, which the check
            // below catches.
            var originalPosition = holder.adapterPosition

            val moPubRecyclerAdapter = adapter.listener.getAdapter()
            if (moPubRecyclerAdapter != null) {
                // This maps a position in the wrapping adapter, which counts ad rows, back to an
                // index into items.
                originalPosition = moPubRecyclerAdapter.getOriginalPosition(originalPosition)
            }

            // A negative index is logged and the menu is not shown, rather than risking an
            // out-of-range lookup.
            if (originalPosition < 0) {
                logException(Exception("Odd original position of $originalPosition"))
                return
            }

            val item = adapter.items[originalPosition]
            val popup = PopupMenu(adapter.activity, view)
            val inflater = popup.menuInflater
            inflater.inflate(R.menu.most_visited_popup_menu, popup.menu)

            // The item is captured now, so later list changes don't alter which item the chosen
            // action receives.
            popup.setOnMenuItemClickListener { menuItem -> handleMenuItem(adapter, item, menuItem) }
            popup.show()
        }

        /**
         * Returns true only for the three known menu ids, passing the item to the matching
         * listener method.
         */
        private fun handleMenuItem(adapter: MiniMostVisitedAdapter, mostVisitedItem: MostVisitedItem, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.menu_open_in_browser -> {
                    adapter.listener.openItem(mostVisitedItem)
                    return true
                }
                R.id.menu_edit -> {
                    adapter.listener.editItem(mostVisitedItem)
                    return true
                }
                R.id.menu_delete -> {
                    adapter.listener.removeItem(mostVisitedItem)
                    return true
                }
            }
            return false
        }

        private inner class VisitClickListener : View.OnClickListener {
            override fun onClick(v: View) {
                if (WebVideoCasterApplication.isBrowserAvailable(activity)) {
                    openSelectedUrl()
                    return
                }

                // When the browser is unavailable, the premium prompt is shown instead. Its
                // dismissal calls onAdFlowFinished, which assumes the activity is a
                // BaseCastActivity.
                PremiumDialogs.showPremiumRequired(activity,
                        "most_visited_start", object : PremiumDialogs.ConfirmListener {
                    override fun onConfirm() {
                        // Availability is checked again, and the URL opens only if confirming made
                        // the browser available.
                        if (WebVideoCasterApplication.isBrowserAvailable(activity)) {
                            openSelectedUrl()
                        }
                    }
                }, activity.getString(R.string.open_browser), DialogInterface.OnDismissListener { (activity as BaseCastActivity).onAdFlowFinished() })
            }

            /**
             * Uses the same position mapping and negative-index guard as showPopupMenu, then
             * passes only the URL to the listener.
             */
            fun openSelectedUrl() {
                val position = adapterPosition
                var originalPosition = position
                val moPubRecyclerAdapter = listener.getAdapter()
                if (moPubRecyclerAdapter != null) {
                    originalPosition = moPubRecyclerAdapter.getOriginalPosition(position)
                }

                if (originalPosition < 0) {
                    logException(Exception("Odd original position of $originalPosition"))
                    return
                }

                val item = items[originalPosition]
                listener.openUrl(item.url)
            }
        }

        /**
         * Wires the visit and "more" buttons once per holder; both read the holder's position at
         * click time, not at bind time.
         */
        init {
            val dayLabel: TextView = itemView.findViewById(R.id.day_label)
            itemView.findViewById<View>(R.id.visit).setOnClickListener(VisitClickListener())
            itemView.findViewById<View>(R.id.more).setOnClickListener { v -> showPopupMenu(this, this@MiniMostVisitedAdapter, v) }
        }
    }

    /**
     * Callbacks the adapter relies on for every row action.
     */
    interface MostVisitedListener {
        /**
         * Returns null when no ad adapter wraps the list, in which case positions are used
         * unmapped.
         */
        fun getAdapter(): MoPubRecyclerAdapter?

        fun openUrl(url: String)
        fun openItem(item: MostVisitedItem)
        fun editItem(item: MostVisitedItem)
        fun removeItem(item: MostVisitedItem)
    }
}
