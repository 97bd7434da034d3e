/*
 * Shows most-visited pages from a database cursor, one row per cursor row, each with a title, a
 * URL and a favicon loaded through Glide. Tapping a row opens its URL through the listener when
 * the browser is available; otherwise a premium dialog is shown, and the action is retried after
 * confirmation. The overflow button opens a popup menu to open, bookmark or remove the page. When
 * listener.adapter returns an ad-wrapping MoPubRecyclerAdapter, click handlers turn adapter
 * positions back into cursor positions with getOriginalPosition. The cursor is shared state: every
 * bind and click moves it first and then reads the current row, and once it is closed the count
 * drops to 0 and clicks do nothing.
 */
package unnamed

import android.content.DialogInterface
import android.database.Cursor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.DecodeFormat
import com.connectsdk.R
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.bratavex.mirroring.bigscreen.mostvisited.MostVisitedActivity
import com.mopub.nativeads.MoPubRecyclerAdapter
import java.util.Calendar
import java.util.GregorianCalendar

class MostVisitedAdapter(
    private val activity: MostVisitedActivity,
    view: RecyclerView?,
    private var cursor: Cursor,
    private val listener: MostVisitedListener
) : RecyclerView.Adapter<MostVisitedAdapter.MostVisitedViewHolder>() {

    /**
     * Receives the user's actions on a row. The adapter property exposes the wrapping ad adapter,
     * or null when there is none.
     */
    interface MostVisitedListener {
        fun onUrlOpen(url: String)
        fun onOpen(mostVisitedItem: MostVisitedItem)
        fun onRemove(mostVisitedItem: MostVisitedItem)
        fun onBookmark(mostVisitedItem: MostVisitedItem)
        val adapter: MoPubRecyclerAdapter?
    }

    private val today: Calendar
    private val yesterday: Calendar

    inner class MostVisitedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView
        val urlView: TextView
        val titleView: TextView

        /**
         * Attached to each row's container, so it handles a tap anywhere on the row.
         */
        inner class MoreClickListener : View.OnClickListener {
            override fun onClick(v: View) {
                if (WebVideoCasterApplication.isBrowserAvailable(activity)) {
                    performItemAction()
                } else {
                    // The listener passed here only runs when the user confirms. The dismiss
                    // listener reports to the activity that the ad flow is finished.
                    PremiumDialogs.showPremiumRequired(activity, "most_visited", object : PremiumDialogs.ConfirmListener {
                        override fun onConfirm() {
                            // Confirming does not by itself make the browser available, so
                            // availability is checked again before opening the URL.
                            if (WebVideoCasterApplication.isBrowserAvailable(activity)) {
                                performItemAction()
                            }
                        }
                    },activity.getString(com.sollano.adsforcast.R.string.Widget_Material3_ExtendedFloatingActionButton_Tertiary), DialogInterface.OnDismissListener { activity.onAdFlowFinished() })
                }
            }

            /**
             * Resolves the tapped row to a cursor row, reads it and passes its URL to onUrlOpen.
             * It does nothing once the cursor is closed.
             */
            fun performItemAction() {
                var position: Int
                if (!isCursorInvalid) {
                    position = adapterPosition
                    val adapter: MoPubRecyclerAdapter? = listener.adapter
                    // With an ad adapter, the adapter position counts ad slots, so it is mapped
                    // back to the content position. A negative result, such as NO_POSITION from a
                    // detached holder, is logged and ignored.
                    position = if (null != adapter) adapter.getOriginalPosition(position) else position
                    if (0 > position) {
                        AppUtils.logException(Exception("Odd original position of $position"))
                        return
                    }
                    // Moving the shared cursor must come first, because readMostVisited reads
                    // whatever row the cursor is currently on.
                    cursor.moveToPosition(position)
                    val mostVisitedItem: MostVisitedItem = AppDatabase.readMostVisited(cursor)
                    listener.onUrlOpen(mostVisitedItem.url)
                }
            }
        }

        init {
            iconView = itemView.findViewById(R.id.page_icon)
            urlView = itemView.findViewById(com.mopub.mobileadsadapters.R.id.url)
            titleView = itemView.findViewById(androidx.media.R.id.title)
            itemView.findViewById<View>(R.id.day_label) as TextView
            itemView.findViewById<View>(R.id.container).setOnClickListener(MoreClickListener())
            // The overflow button uses the same position mapping and cursor read as
            // performItemAction before building its menu.
            itemView.findViewById<View>(R.id.more).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (!isCursorInvalid) {
                        var position = adapterPosition
                        val adapter: MoPubRecyclerAdapter? = listener.adapter
                        position = if (null != adapter) adapter.getOriginalPosition(position) else position
                        if (0 > position) {
                            AppUtils.logException(Exception("Odd original position of $position"))
                            return
                        }
                        cursor.moveToPosition(position)
                        val mostVisitedItem: MostVisitedItem = AppDatabase.readMostVisited(cursor)
                        val popupMenu = PopupMenu(activity, v)
                        val inflater = popupMenu.menuInflater
                        inflater.inflate(R.menu.most_visited_item, popupMenu.menu)
                        // The item read above goes to the chosen action. Returning true marks the
                        // three known ids as handled, and false lets any other id fall through.
                        popupMenu.setOnMenuItemClickListener { item ->
                            when (item.itemId) {
                                R.id.action_open -> listener.onOpen(mostVisitedItem)
                                R.id.action_bookmark -> listener.onBookmark(mostVisitedItem)
                                R.id.action_remove -> listener.onRemove(mostVisitedItem)
                                else -> return@setOnMenuItemClickListener false
                            }
                            true
                        }
                        popupMenu.show()
                    }
                }
            })
        }
    }
    private val isCursorInvalid: Boolean
        private get() = null == cursor || cursor!!.isClosed

    override fun onBindViewHolder(holder: MostVisitedViewHolder, position: Int) {
        // The bind position is used directly as the cursor position, without the
        // getOriginalPosition mapping used in the click handlers.
        cursor.moveToPosition(position)
        val item: MostVisitedItem = AppDatabase.readMostVisited(cursor)
        val url = item.url
        holder.urlView.setText(url)
        holder.titleView.setText(item.title)
        // Guards the Glide request, which is tied to the activity's lifecycle.
        if (UiUtils.isActivityAlive(activity)) {
            // The favicon is requested by the page's host, encoded as a query value. A URL with no
            // host falls back to an empty string.
            var iconUrl = "https://www.google.com/s2/favicons?domain=" + Uri.encode(Uri.parse(url).host ?: "")
            // URLs containing the search engine's home address get a fixed icon instead of the
            // host lookup.
            if (url.contains("https://www.google.com")) iconUrl =
                "https://www.google.com/images/branding/product/ico/googleg_lodp.ico"
            val options: RequestOptions = RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .placeholder(R.drawable.ic_language_white_24dp)
            // The icon URL goes through BrowserPreferences.serviceUrl before loading. The
            // placeholder drawable shows until the bitmap arrives.
            Glide.with(activity).asBitmap().load(BrowserPreferences.serviceUrl(iconUrl)).apply(options).into(holder.iconView)
        }
        // Rows are dimmed to 0.54 alpha while the browser is unavailable. Taps still work and lead
        // to the premium dialog.
        if (WebVideoCasterApplication.isBrowserAvailable(activity)) {
            holder.itemView.alpha = 1.0f
        } else {
            holder.itemView.alpha = 0.54f
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MostVisitedViewHolder {
        val view = activity.layoutInflater.inflate(R.layout.most_visited_item, parent, false)
        return MostVisitedViewHolder(view)
    }
    override fun getItemCount(): Int {
        // Reports 0 once the cursor is closed, so RecyclerView asks for no rows from it.
        return if (isCursorInvalid) 0 else if (null == cursor) 0 else cursor!!.count
    }

    init {
        today = GregorianCalendar()
        today[Calendar.HOUR_OF_DAY] = 0
        today[Calendar.MINUTE] = 0
        today[Calendar.SECOND] = 0
        today[Calendar.MILLISECOND] = 0
        yesterday = GregorianCalendar()
        yesterday.time = today.time
        yesterday.add(Calendar.DAY_OF_MONTH, -1)
    }
}
