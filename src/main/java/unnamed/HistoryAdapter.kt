/*
 * Shows browsing history rows read from a database cursor, each with URL, title, favicon and an
 * optional day header, and routes clicks and popup menu actions to a HistoryListener. Binding
 * reads the cursor at the list position, while the click handlers first map the adapter position
 * through the listener's MoPub adapter, when there is one, to find the cursor row. Day headers
 * come from comparing a row's timestamp with midnight boundaries fixed at construction and with
 * the row just above it, so a header marks the first row of the today, yesterday and older groups
 * when rows run newest first. The cursor is shared state: every bind and click moves its position,
 * and removeItem swaps it for a new one.
 */
package unnamed

import android.database.Cursor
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
import unnamed.AppUtils.logMessage
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.bratavex.mirroring.bigscreen.history.HistoryActivity
import com.mopub.nativeads.MoPubRecyclerAdapter
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class HistoryAdapter(private val activity: HistoryActivity, view: RecyclerView?, private var cursor: Cursor, private val listener: HistoryListener) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {
    /**
     * Receives the user's actions on history rows; its adapter, when not null, translates
     * positions in a list with interleaved ads.
     */
    interface HistoryListener {
        fun onOpenItem(item: HistoryItem)
        fun onCopyItem(item: HistoryItem, position: Int)
        fun onDeleteItem(item: HistoryItem)
        fun onUrlClicked(url: String)
        val adapter: MoPubRecyclerAdapter?
    }

    /**
     * Midnight at the start of the current day, computed once, so an adapter kept past midnight
     * still uses the old boundaries.
     */
    private val today: Calendar
    private val yesterday: Calendar

    init {
        today = GregorianCalendar()
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)

        // Midnight one day before today, copied from today and moved back one date.
        yesterday = GregorianCalendar()
        yesterday.setTime(today.getTime())
        yesterday.add(Calendar.DATE, -1)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, listPosition: Int) {
        val dbPosition = listPosition
        // Moves the shared cursor; the header logic below may move it one row further back.
        cursor.moveToPosition(dbPosition)
        val item = AppDatabase.readHistoryItem(cursor)
        val url = item.url
        holder.urlView.setText(url)
        holder.titleView.setText(item.title)
        // Glide requests are only started while the activity is alive.
        if (UiUtils.isActivityAlive(activity)) {
            // The favicon is requested by host name, and a URL without a host sends an empty
            // domain.
            var faviconUrl = "https://www.google.com/s2/favicons?domain=" + Uri.encode(Uri.parse(url).host ?: "")
            // Any URL starting with the Google site address uses a fixed icon instead of a favicon
            // lookup.
            if (url.startsWith("https://www.google.com")) faviconUrl = "https://www.google.com/images/branding/product/ico/googleg_lodp.ico"
            Glide.with(activity)
                    .asBitmap()
                    .load(BrowserPreferences.serviceUrl(faviconUrl))
                    .apply(
                            RequestOptions()
                                    .format(DecodeFormat.PREFER_ARGB_8888)
                                    .placeholder(R.drawable.ic_language_white_24dp)
                    )
                    .into(holder.faviconView)
        }

        val timestamp = item.date
        val date = GregorianCalendar()
        date.setTime(Date(timestamp))
        // before() is strict, so only timestamps after midnight count as today; an item at exactly
        // 00:00:00.000 falls into the yesterday branch.
        if (today.before(date)) {
            // A today row can only start its group at the top of a newest-first list, so only row
            // 0 gets the today header.
            if (dbPosition == 0) {
                holder.dayLabelView.setText(R.string.all_today)
                holder.dayLabelView.setVisibility(View.VISIBLE)
            } else {
                holder.dayLabelView.setVisibility(View.GONE)
            }
        } else if (yesterday.before(date)) {
            // The row above is read; if it is from today, this row is the first from yesterday and
            // gets the header, and with no row above the header is shown as well.
            if (cursor.moveToPrevious()) {
                val previousItem = AppDatabase.readHistoryItem(cursor)
                val previousTimestamp = previousItem.date
                val previousDate = GregorianCalendar()
                previousDate.setTime(Date(previousTimestamp))
                if (today.before(previousDate)) {
                    holder.dayLabelView.setText(R.string.all_yesterday)
                    holder.dayLabelView.setVisibility(View.VISIBLE)
                } else {
                    holder.dayLabelView.setVisibility(View.GONE)
                }
            } else {
                holder.dayLabelView.setText(R.string.all_yesterday)
                holder.dayLabelView.setVisibility(View.VISIBLE)
            }
        } else {
            if (cursor.moveToPrevious()) {
                val previousItem = AppDatabase.readHistoryItem(cursor)
                val previousTimestamp = previousItem.date
                val previousDate = GregorianCalendar()
                previousDate.setTime(Date(previousTimestamp))
                // yesterday.before() is true for both yesterday and today rows, so an older row
                // gets its header when the row above is newer than yesterday's midnight or when it
                // is the first row.
                if (yesterday.before(previousDate)) {
                    holder.dayLabelView.setText(R.string.all_older)
                    holder.dayLabelView.setVisibility(View.VISIBLE)
                } else {
                    holder.dayLabelView.setVisibility(View.GONE)
                }
            } else {
                holder.dayLabelView.setText(R.string.all_older)
                holder.dayLabelView.setVisibility(View.VISIBLE)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view: View = activity.getLayoutInflater().inflate(R.layout.history_item, parent, false)
        return HistoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A closed cursor yields zero rows, so RecyclerView never asks to bind from it.
        return if (!isCursorClosed) cursor.getCount() else 0
    }

    private val isCursorClosed: Boolean
        get() {
            return cursor == null || cursor.isClosed()
        }

    /**
     * The caller passes a cursor that already lacks the removed row, plus that row's adapter
     * position, so the removal animates instead of reloading the whole list.
     */
    fun removeItem(cursor: Cursor, position: Int) {
        logMessage("Removing history item")
        this.cursor = cursor
        notifyItemRemoved(position)
    }


    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val urlView: TextView
        val titleView: TextView
        val faviconView: ImageView
        val dayLabelView: TextView

        init {
            faviconView = itemView.findViewById(R.id.page_icon)
            urlView = itemView.findViewById(R.id.url)
            titleView = itemView.findViewById(R.id.title)
            dayLabelView = itemView.findViewById(R.id.day_label)

            itemView.findViewById<View>(R.id.item).setOnClickListener(object : View.OnClickListener {
                public override fun onClick(v: View?) {
                    if (isCursorClosed) return

                    // With ads interleaved, the adapter position counts ad slots;
                    // getOriginalPosition turns it into the cursor row, and a negative result is
                    // logged and the click ignored.
                    var dbPosition = getAdapterPosition()
                    val mopubAdapter = listener.adapter
                    if (mopubAdapter != null) {
                        dbPosition = mopubAdapter.getOriginalPosition(dbPosition)
                    }

                    if (dbPosition < 0) {
                        logException(Exception("Odd original position of $dbPosition"))
                        return
                    }

                    cursor.moveToPosition(dbPosition)

                    val item = AppDatabase.readHistoryItem(cursor)
                    listener.onUrlClicked(item.url)
                }
            })

            itemView.findViewById<View>(R.id.more).setOnClickListener(object : View.OnClickListener {
                public override fun onClick(v: View) {
                    if (isCursorClosed) return

                    var dbPosition = getAdapterPosition()
                    val mopubAdapter = listener.adapter
                    if (mopubAdapter != null) {
                        dbPosition = mopubAdapter.getOriginalPosition(dbPosition)
                    }

                    if (dbPosition < 0) {
                        logException(Exception("Odd original position of $dbPosition"))
                        return
                    }

                    cursor.moveToPosition(dbPosition)
                    // The item is read now and captured by the menu listener, so later cursor
                    // moves by binding do not change which item the menu acts on.
                    val item = AppDatabase.readHistoryItem(cursor)

                    val finalDbPosition = dbPosition

                    val popup = PopupMenu(activity, v)
                    val inflater = popup.getMenuInflater()
                    inflater.inflate(R.menu.item_incognito_queue, popup.getMenu())
                    popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        public override fun onMenuItemClick(item1: MenuItem): Boolean {
                            // Open in new tab falls through to return false, while delete and copy
                            // report the click as handled.
                            if (item1.getItemId() == R.id.openInNewTab) {
                                listener.onOpenItem(item)
                            } else if (item1.getItemId() == R.id.delete) {
                                listener.onDeleteItem(item)
                                return true
                            } else if (item1.getItemId() == R.id.copy) {
                                listener.onCopyItem(item, finalDbPosition)
                                return true
                            }
                            return false
                        }
                    })

                    popup.show()
                }
            })
        }
    }
}
