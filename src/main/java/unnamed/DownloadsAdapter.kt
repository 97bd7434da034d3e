/*
 * Renders a sectioned list of downloads in a RecyclerView, picking one of four row layouts from
 * each entry's download status and showing entries without a download item as headers. The owner
 * pushes a fresh list through updateItems, which diffs it against the current list and dispatches
 * change notifications; binding then fills in titles, progress and thumbnails. Thumbnails load in
 * coroutines kept one per holder in thumbnailJobs, which are cancelled when a holder is rebound or
 * recycled, or when the adapter leaves the RecyclerView. Row clicks look up the item when the
 * click happens and pass it to the listener, so actions follow the row's current position.
 */
package unnamed

import android.net.Uri
import android.text.format.Formatter
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.bigscreen.download.DownloadStatus
import com.bratavex.mirroring.bigscreen.download.DownloadsActivity
import com.bratavex.mirroring.bigscreen.download.DownloadMediaType
import com.sollano.adsforcast.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class DownloadsAdapter(
    private val activity: DownloadsActivity,
    private val recyclerView: RecyclerView,
    private val listener: DownloadsActivity.DownloadItemListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so this call runs
     * before the fields below are set.
     */
    init {
        DebugFlags.init()
    }

    private val items: MutableList<ListItem> = mutableListOf()
    /**
     * Holds titles produced by resolveTitle, keyed by download id; entries are only ever added, so
     * each id's title is worked out once for the adapter's lifetime.
     */
    private val thumbnails = mutableMapOf<Long, String>()
    /**
     * At most one thumbnail job exists per holder: loadImage replaces it, and onViewRecycled and
     * onDetachedFromRecyclerView cancel and drop it.
     */
    private val thumbnailJobs = mutableMapOf<RecyclerView.ViewHolder, Job>()
    private val thumbnailSize: Int


    /**
     * The size is fixed from the layout manager present at construction: a GridLayoutManager
     * selects the first dimension and any other manager the second, so a manager swapped in later
     * is not reflected.
     */
    init {
        val isGrid = recyclerView.layoutManager is GridLayoutManager
        thumbnailSize = activity.resources.getDimensionPixelSize(
            if (isGrid) R.dimen.m3_badge_horizontal_offset
            else R.dimen.m3_appbar_size_medium
        )
    }

    /**
     * viewType is the status code from getItemViewType, or -1 for a header; DOWNLOADING, PAUSED,
     * QUEUED and WORK_SCHEDULED share the active layout, and every other code, FAILED included,
     * gets the failed layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = activity.layoutInflater

       return when (viewType) {
            -1 -> {
                // Return the header holder
                val view = inflater.inflate(R.layout.download_item_header, parent, false)
                HeaderViewHolder(view)
            }
            DownloadStatus.COMPLETE.code -> {
                val view = inflater.inflate(R.layout.download_item_completed, parent, false)
                CompletedViewHolder(view)
            }
            DownloadStatus.DOWNLOADING.code,
            DownloadStatus.PAUSED.code,
            DownloadStatus.QUEUED.code,
            DownloadStatus.WORK_SCHEDULED.code -> {
                val view = inflater.inflate(R.layout.download_item_active, parent, false)
                ActiveViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.download_item_failed, parent, false)
                FailedViewHolder(view)
            }
        }
    }

    /**
     * Resolve the download item from view holder
     */
    private fun resolveDownloadItem(holder: RecyclerView.ViewHolder): DownloadItem? {
        // The item is resolved at click time rather than captured at bind time, so an action hits
        // whatever the row shows now. When the listener supplies an adapter, its
        // getOriginalPosition maps the holder's position into this list; otherwise the position is
        // used unchanged.
        val adapterPosition = holder.adapterPosition
        val copiedPosition = listener.getAdapter()?.getOriginalPosition(adapterPosition) ?: adapterPosition
        // A negative position, such as -1 while a row has no adapter position, is logged and then
        // fails the range check below, so null is returned.
        if(copiedPosition < 0)
        {
            AppUtils.logException(Exception("Odd original position of $copiedPosition"))
        }
        if(copiedPosition in items.indices)
        {
            // Header entries carry no item, so a position that lands on a header is logged and
            // yields null.
            items[copiedPosition].item?.let { downloadItem ->
                return downloadItem
            } ?: run {
                AppUtils.logMessage("Strange, item at position $adapterPosition:$copiedPosition is not a download item")
            }
        }else{
            AppUtils.logMessage("Strange, item at position $adapterPosition:$copiedPosition is not within the length of array  ${items.size}")
        }
        return null
    }

    /**
     * Resolve the actual title for a download item
     */
    private fun resolveTitle(item: DownloadItem): String {
        // On the first call for an id, item.file is parsed as a Uri and the content-URI file name
        // is preferred, with FileUtils.getFileName as the fallback; caching the result means
        // rebinding the same row skips the lookup.
        return thumbnails[item.id] ?: run {
            val uri = Uri.parse(item.file)
            val title = FileUtils.getFilenameFromContentURI(uri) ?: FileUtils.getFileName(uri)
            thumbnails[item.id] = title
            title
        }
    }

    internal fun isOriginalPosition(holder: RecyclerView.ViewHolder, position: Int): Boolean  {
        val adapterPosition = holder.adapterPosition
        // Tells whether a holder still maps to the row it was bound for; after a scroll or a list
        // update the mapped position differs and this returns false.
        val copiedPosition = listener.getAdapter()?.getOriginalPosition(adapterPosition) ?: adapterPosition
        return (copiedPosition == position)
    }

    private fun createThumbnailAddress(videoUrl: String, size: Int): String  {
        return ThumbnailServlet.buildThumbnailUrl(videoUrl, size, true)
    }

    /**
     * Loads the item's thumbnail into the image view with Glide
     */
    private fun loadImage(imageView: AppCompatImageView, item: DownloadItem, holder: RecyclerView.ViewHolder, position: Int)
    {
        // Cancelling before launching keeps one load per holder, so a slow load from an earlier
        // binding cannot finish after a newer one.
        thumbnailJobs.remove(holder)?.cancel()
        val scope = CoroutineScope(Dispatchers.Main)
        thumbnailJobs[holder] = scope.launch {
            // Completed downloads load from the local file; all other statuses load from the
            // remote url.
            val source = if(item.status == DownloadStatus.COMPLETE) item.file else item.url
            val target = ImageTarget(this@DownloadsAdapter, imageView, holder, position)
            // Only videos get an address built with thumbnailSize; other media types load source
            // directly with a placeholder image.
            val thumbnailSource = if (item.downloadType == DownloadMediaType.VIDEO)
                createThumbnailAddress(source, thumbnailSize) else source
            // When the activity is no longer alive, no Glide request is made and the job simply
            // ends.
            if(PlaybackHelper.isContextAlive(activity)){
                if (item.downloadType != DownloadMediaType.VIDEO)
                    Glide.with(activity)
                        .asBitmap()
                        .load(source)
                        .placeholder(R.drawable.placeholder_image)
                        .into(target)
                else{
                    val requestBuilder = Glide.with(activity).asBitmap()
                    // The servlet address built above goes through this suspending PlaybackHelper
                    // call before Glide loads it, which is why the load runs inside a coroutine.
                    val customThumbnailUrl = PlaybackHelper.createThumbnailUrlSuspend(thumbnailSource, true)
                    requestBuilder
                        .load(customThumbnailUrl)
                        .into(target)
                }
            }
        }
    }

    internal fun showPlaceholder(imageView: AppCompatImageView, holder: RecyclerView.ViewHolder, position: Int)
    {
        // The placeholder is set only while the holder still maps to position, so a late call made
        // for an older binding leaves a reused row untouched.
        if(isOriginalPosition(holder, position))
        {
            imageView.setImageResource(R.drawable.placeholder_image)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Cancelling here stops a pending load from drawing an old item's image into a holder that
        // is about to show another row.
        thumbnailJobs.remove(holder)?.cancel()
        super.onViewRecycled(holder)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // All outstanding loads are cancelled on detach, and the map is cleared so it no longer
        // holds references to the holders.
        thumbnailJobs.values.forEach { it.cancel() }
        thumbnailJobs.clear()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Rows without a download item, or whose item has no status, report -1 and are built as
        // headers.
        return item.item?.status?.code ?: -1
    }


    fun updateItems(newItems: List<ListItem>) {
        // The diff is computed before items is cleared because the callback is given this same
        // list object; clearing first would compare the new list with an empty one. Notifications
        // go out only after items holds the new content.
        val diffResult = DiffUtil.calculateDiff(ListDiffCallback(items, newItems))
        items.clear()
        items.addAll(newItems)

        diffResult.dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is recomputed from the current item, so the casts below match the holder that
        // onCreateViewHolder built for that type.
        val viewType = getItemViewType(position)
        val item = items[position]

        item.item?.let { downloadItem ->
            if (viewType == DownloadStatus.COMPLETE.code) {
                val completedHolder = holder as CompletedViewHolder
                completedHolder.titleView.text = resolveTitle(downloadItem)
                loadImage(completedHolder.thumbnailView, downloadItem, holder, position)
            } else if (viewType == DownloadStatus.DOWNLOADING.code ||
                       viewType == DownloadStatus.PAUSED.code ||
                       viewType == DownloadStatus.QUEUED.code ||
                       viewType == DownloadStatus.WORK_SCHEDULED.code)
            {
                val activeHolder = holder as ActiveViewHolder
                loadImage(activeHolder.thumbnailView, downloadItem, holder, position)

                val downloadedBytes = downloadItem.downloadedBytes
                val totalBytes = downloadItem.totalBytes

                // With a known total, progress is a whole percent. For example, 512 of 2048 bytes
                // gives 100 * 512 / 2048 = 25, shown as "25%" followed by both sizes in short
                // form.
                if(totalBytes != null && totalBytes > 0)
                {
                    val downloadProgress = (100* downloadedBytes / totalBytes).toInt()
                    activeHolder.progressBar.progress = downloadProgress
                    val text = "$downloadProgress%"
                    val sizeText = "(" + Formatter.formatShortFileSize(activity, downloadedBytes) + "/" + Formatter.formatShortFileSize(activity, totalBytes) + ")"
                    activeHolder.progressText.text = "$text $sizeText"

                }else if(downloadedBytes > 0){
                    // With no total but some bytes received, the bar stays at 0 and the text shows
                    // the received amount against an unknown-size label.
                    activeHolder.progressBar.progress = 0
                    activeHolder.progressText.text = Formatter.formatShortFileSize(activity, downloadedBytes) + " / " +
                            activity.getString(R.string.unknown_size)
                }else {
                    // With nothing received and no total, the bar is empty and the text is
                    // cleared.
                    activeHolder.progressBar.progress = 0
                    activeHolder.progressText.text = null
                }
                activeHolder.statusText.text = resolveTitle(downloadItem)
                // Status sets the bar's visibility and the icon image; clicks on the icon are
                // handled in ActiveViewHolder.
                if(downloadItem.status == DownloadStatus.DOWNLOADING)
                {
                    activeHolder.progressBar.visibility = View.VISIBLE
                    activeHolder.icon.visibility = View.VISIBLE
                    activeHolder.icon.setImageResource(R.drawable.ic_pausecircl)

                }else if(downloadItem.status == DownloadStatus.PAUSED)
                {
                    activeHolder.progressBar.visibility = View.VISIBLE
                    activeHolder.icon.visibility = View.VISIBLE
                    activeHolder.icon.setImageResource(R.drawable.ic_rtry)
                } else if(downloadItem.status == DownloadStatus.QUEUED ||
                          downloadItem.status == DownloadStatus.WORK_SCHEDULED)
                {
                    // Queued and scheduled rows hide the bar and replace the progress text set
                    // above with a fixed string resource.
                    activeHolder.progressBar.visibility = View.GONE
                    activeHolder.icon.visibility = View.VISIBLE
                    activeHolder.icon.setImageResource(R.drawable.ic_rtry)
                    activeHolder.progressText.setText(R.string.TextAppearance_Design_Snackbar_Message)
                }
            } else if(viewType == DownloadStatus.FAILED.code)
            {
                // Only FAILED binds here; other codes that onCreateViewHolder sent to the failed
                // layout reach the log below instead.
                val failedHolder = holder as FailedViewHolder
                failedHolder.titleText.text = resolveTitle(downloadItem)
                failedHolder.errorText.text = downloadItem.errorMessage
            } else {
                AppUtils.logException(Exception("Couldn't find view type $viewType"))
            }
        } ?: run {
            // Handle case when downloadItem is null (e.g., for the header)
            val headerHolder = holder as HeaderViewHolder
            // A null header leaves the header text empty.
            headerHolder.headerText.text = item.header?.text
        }
    }

    /**
     * Completed row: tapping the container plays the item, and the overflow button opens a popup
     * menu of further actions.
     */
    private inner class CompletedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.media_time)

        val thumbnailView: AppCompatImageView = itemView.findViewById(R.id.expand_button)
        private val overflowMenu: View = itemView.findViewById(R.id.download_complete_overflow_menu)

        init {
            // The listeners are attached once per holder and resolve the item on each click, so
            // rebinding needs no new listeners.
            itemView.findViewById<View>(R.id.downloaded_container_view).setOnClickListener {
                onCompleteClick(it)
            }

            overflowMenu.setOnClickListener {
                showOverflowMenu(it)
            }
        }


        private fun onCompleteClick(view: View) {
            // Handle click action for completed item
            val downloadItem = resolveDownloadItem(this) ?: return
            listener.playVideo(downloadItem, thumbnailView)
        }

        private fun showOverflowMenu(view: View) {
            val popupMenu = PopupMenu(activity, view)
            val menuInflater: MenuInflater = popupMenu.menuInflater
            menuInflater.inflate(R.menu.context_menu_complete, popupMenu.menu)

            // The menu is inflated first; if no item resolves, the method returns and the popup is
            // never shown.
            val downloadItem = resolveDownloadItem(this) ?: return
            popupMenu.setOnMenuItemClickListener { item -> onMenuItemSelected(downloadItem, item) }
            popupMenu.show()
        }

        /**
         * Returns true for each handled menu id so the popup treats the click as consumed; an
         * unmatched id returns false.
         */
        private fun onMenuItemSelected(downloadItem: DownloadItem, menuItem: MenuItem): Boolean {
            when (menuItem.itemId) {
                R.id.audio_player_item -> {
                    listener.removeDownload(downloadItem)
                    return true
                }
                R.id.play_item -> {
                    listener.playVideo(downloadItem, thumbnailView)
                    return true
                }
                R.id.open_external_item -> {
                    listener.openExternally(downloadItem)
                    return true
                }
                R.id.remove_item -> {
                    listener.removeFromApp(downloadItem)
                    return true
                }
                R.id.info_item -> {
                    listener.showMediaInfo(downloadItem)
                    return true
                }
            }
            return false
        }
    }

    /**
     * Active row for downloading, paused, queued or scheduled items; the icon and the remove
     * button share one listener that branches on the clicked view's id.
     */
    private inner class ActiveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: AppCompatImageView = itemView.findViewById(R.id.type_icon)
        val progressBar: MaterialProgressBar = itemView.findViewById(R.id.pb_progress_bar)
        val progressText: TextView = itemView.findViewById(R.id.tv_progress_text)
        val statusText: TextView = itemView.findViewById(R.id.media_time)
        private val removeButton: View = itemView.findViewById(R.id.download_remove)
        val thumbnailView: AppCompatImageView = itemView.findViewById(R.id.expand_button)

        init {
            val actionListener = View.OnClickListener { onActiveAction(it) }
            removeButton.setOnClickListener(actionListener)

            icon.setOnClickListener(actionListener)
        }
        private fun onActiveAction(view: View) {
            val downloadItem = resolveDownloadItem(this) ?: return
            when (view.id) {
                // The icon triggers retryDownload whatever image the bound status put on it.
                R.id.type_icon -> { listener.retryDownload(downloadItem)  }
                R.id.download_remove -> listener.removeFromApp(downloadItem)
            }
        }
    }

    /**
     * Failed row; the remove and retry buttons share one listener that branches on the clicked
     * view's id.
     */
    private inner class FailedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.media_time)
        private val removeButton: View = itemView.findViewById(R.id.download_remove)
        val errorText: TextView = itemView.findViewById(R.id.live_indicator)
        private val retryButton: View = itemView.findViewById(R.id.download_retry)

        init {
            val actionListener = View.OnClickListener { onFailedAction(it) }
            removeButton.setOnClickListener(actionListener)
            retryButton.setOnClickListener(actionListener)
        }

        private fun onFailedAction(view: View) {
            val downloadItem = resolveDownloadItem(this) ?: return
            when (view.id) {
                R.id.download_remove -> listener.removeFromApp(downloadItem)
                R.id.download_retry -> listener.retryDownload(downloadItem)
            }
        }
    }

    private inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val headerText: TextView = itemView.findViewById(R.id.download_header)
    }

    companion object

}
