/*
 * Binds a list of PlaybackProgress entries into recycled card rows. Each row shows the host,
 * title, extension with cached video dimensions, progress and date, and a thumbnail loaded with
 * Glide. A click maps the row position back through the listener's adapter and builds a WebVideo
 * from the entry. It then either plays it or opens a popup menu whose entries forward to the
 * listener. setItems replaces the backing list that onBindViewHolder and the click handler index
 * into. Video sizes and thumbnails arrive asynchronously, and each late result triggers a rebind
 * of its row through notifyItemChanged.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.text.format.Formatter
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.connectsdk.core.MediaInfo
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.bratavex.mirroring.bigscreen.recentvideos.RecentVideosActivity
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.sollano.adsforcast.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.MalformedURLException
import java.net.URL
import java.text.DateFormat
import java.util.GregorianCalendar
import java.util.Locale

/**
 * The context must be an Activity, specifically RecentVideosActivity, for the premium dialog path
 * in onClick. The recycler is read only to check whether it uses a grid layout.
 */
class RecentVideosAdapter(private val context: Context, private val recycler: RecyclerView,
                          private val listener: RecentVideosListener) :
    RecyclerView.Adapter<RecentVideosAdapter.VideoViewHolder>() {
    
    /**
     * Fetched once at construction. The cast menu reads its connection flags each time the popup
     * opens, so it sees the current connection state.
     */
    private val controller: CastController = CastController.getInstance(null)
    /**
     * Indexed by original positions, which are the values onClick and isHolderAtPositionInstance
     * map adapter positions back to.
     */
    private val items = ArrayList<PlaybackProgress>()
    /**
     * Keyed by video address. Once a URL has an entry, getVideoSize answers from here and never
     * queries the database again.
     */
    private val sizeCache = HashMap<String, AppDatabase.VideoSize>()
    /**
     * Each URL is recorded after its lookup returns, whether or not a size was found, so a URL
     * without a size is not queried again. The list is never cleared.
     */
    private val pendingSizeUrls = ArrayList<String>()
    /**
     * The edge length in pixels used both for the thumbnail request and for cropping the loaded
     * bitmap to a square.
     */
    private val thumbnailSize: Int
    
    init {
        // Chosen only once, so a later change of layout manager does not change the request or
        // crop size. onBindViewHolder re-reads the dimensions for layout params on every bind.
        val dimenId = if (isGridLayout(recycler)) {
            R.dimen.mtrl_textinput_box_stroke_width_focused
        } else {
            R.dimen.mtrl_textinput_box_stroke_width_default
        }
        thumbnailSize = context.resources.getDimensionPixelSize(dimenId)
    }
    
    /**
     * Both the card and the overflow button route to onClick, which branches on the clicked view's
     * id.
     */
    inner class VideoViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        
        val binding = RecentVideoItemBinding.bind(v)
        
        init {
            binding.itemCard.setOnClickListener(this)
            binding.moreButton.setOnClickListener(this)
            
            // A long press turns on marquee scrolling so long titles and hosts become readable.
            // Returning true consumes the event, so no click follows.
            binding.itemCard.setOnLongClickListener { _ ->
                UiUtils.enableMarquee(binding.titleText)
                UiUtils.enableMarquee(binding.hostText)
                true
            }
        }
        
        override fun onClick(v: View) {
            // Without browser access, the premium dialog replaces every click action. The casts
            // assume the context is a RecentVideosActivity and throw otherwise.
            if (!WebVideoCasterApplication.isBrowserAvailable(context)) {
                PremiumDialogs.showPremiumRequired(
                    context as Activity,
                    "recent_videos",
                    RecentVideosPurchaseCallback(this@RecentVideosAdapter),
                    context.getString(R.string.video_description_recent_watch),
                    { _ ->
                        (this@RecentVideosAdapter.context as RecentVideosActivity).onAdFlowFinished()
                    }
                )
                return
            }
            
            // Map the adapter position back to the item position
            val adapter = listener.getAdapter()
            // Adapter positions can differ from indices in items when the listener supplies a
            // mapping adapter. Without one, the position is used unchanged. A negative result,
            // such as RecyclerView.NO_POSITION (-1) for a removed holder, is logged and the click
            // is ignored.
            val position = adapter?.getOriginalPosition(adapterPosition) ?: adapterPosition
            if (position < 0) {
                AppUtils.logException(Exception("Odd original position of $position"))
                return
            }
            
            val item = items[position]
            val name = item.title
            val url = item.videoAddress
            // The media type is guessed from the address alone, because no mime type is passed.
            val type = MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(null, url)
            val webVideo = WebVideo(type, item.poster, false, item.webPageAddress, name, "recentVideos")
            webVideo.globoSource = item.isSecureUri
            // The headers saved with the entry are attached to the source, so playback requests
            // reuse them.
            webVideo.addSource(url, headers = item.headers)
            if (listener == null) {
                AppUtils.logException(NullPointerException("Listener is null"))
                return
            }
            
            when (v.id) {
                R.id.thumbnail -> {
                    listener.play(webVideo, url, binding.thumbnail)
                }
                R.id.moreButton -> {
                    
                    val popup = PopupMenu(context, v)
                    val inflater = popup.menuInflater
                    inflater.inflate(R.menu.custom_videos_menu, popup.menu)
                    
                    // cast
                    val castMenu = popup.menu.findItem(R.id.cast_menu)
                    
                    // delete
                    val deleteMenu = popup.menu.findItem(R.id.delete_menu)
                    // The menu item with id delete_menu is shown only when the entry has a poster;
                    // it invokes onQuickDownload.
                    if (item.poster.isNullOrEmpty()) {
                        deleteMenu.isVisible = false
                    } else {
                        deleteMenu.isVisible = true
                    }
                    
                    // Mime type resolution order is the source's content type, then a guess from
                    // the file extension, then HLS for any extension containing m3u. For example,
                    // "M3U8" lowercases to "m3u8" and resolves to "application/x-mpegurl".
                    val source = webVideo.findSource(url)
                    var mimeType = source?.contentType
                    if (mimeType == null && source != null) {
                        val extension = FileUtils.getFileExtension(source.sourceUrl)
                        mimeType = MediaTypeUtils.guessMimeType(extension)
                        if (mimeType == null && extension != null
                            && extension.lowercase(Locale.getDefault()).contains("m3u")
                        ) {
                            // fall back to the HLS mime type for m3u extensions
                            mimeType = "application/x-mpegurl"
                        }
                    }
                    val deviceClientReady = controller.isCastDevice
                    val deviceServerReady = controller.isDlnaConnected
                    // Cast is offered for streaming mime types when no device is connected, or
                    // when the connected device is a cast or DLNA device. A connection of any
                    // other kind hides the item.
                    if (MediaTypeUtils.isStreamingMime(mimeType)
                        && (!controller.isConnected || deviceClientReady || deviceServerReady)
                    ) {
                        castMenu.isVisible = true
                    } else {
                        castMenu.isVisible = false
                    }
                    
                    val downloadMenu = popup.menu.findItem(R.id.download_menu)
                    // Download is hidden whenever CastConfig reports the free configuration.
                    downloadMenu.isVisible = !CastConfig.isFree()
                    
                    // Handled ids return true. Unknown ids return false, so the menu does not
                    // treat them as consumed.
                    popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                        when (menuItem.itemId) {
                            R.id.play_in_browser -> {
                                listener.openUrl(url)
                            }
                            R.id.remove_menu -> {
                                // Removal and rename receive the original position, not the
                                // adapter position.
                                listener.remove(item, position)
                            }
                            R.id.cast_menu -> {
                                listener.replay(webVideo, url)
                            }
                            R.id.download_menu -> {
                                listener.onDownloadClick(webVideo, url)
                            }
                            R.id.delete_menu -> {
                                listener.onQuickDownload(webVideo, url)
                            }
                            R.id.edit_menu -> {
                                listener.renameVideo(item, position)
                            }
                            R.id.select_url -> {
                                listener.onSourceSelected(webVideo, source)
                            }
                            R.id.open_in_external_player -> {
                                // Entries flagged as globoSource, copied from isSecureUri, show an
                                // error dialog instead of being handed to an external player.
                                if (webVideo.globoSource) {
                                    DialogHelper.showErrorDialogFromResources(
                                        context,
                                        R.string.Widget_MaterialComponents_MaterialCalendar_DayOfWeekLabel,
                                        R.string.Widget_MaterialComponents_MaterialCalendar_DayTextView
                                    )
                                } else {
                                    DebugFlags.openUrl(context, url)
                                }
                            }
                            else -> return@setOnMenuItemClickListener false
                        }
                        true
                    }
                    popup.show()
                }
            }
        }
    }
    
    /**
     * Delegates to ThumbnailServlet, requesting a square of posterSize pixels.
     */
    private fun createThumbnailUrl(videoUrl: String, posterSize: Int): String {
        return ThumbnailServlet.buildThumbnailUrl(videoUrl, posterSize, true)
    }
    
    /**
     * Returns a cached size immediately. Otherwise it starts a lookup on the main dispatcher and
     * returns null, so the first bind shows no dimensions. When the lookup finds a size, it caches
     * it and notifies the bound position, and that rebind then hits the cache.
     */
    private fun getVideoSize(url: String, position: Int): AppDatabase.VideoSize? {
        if (sizeCache.containsKey(url)) {
            return sizeCache[url]
        }
        if (pendingSizeUrls.contains(url)) {
            return null
        }
        
        CoroutineScope(Dispatchers.Main)
            .launch {
                val size = AppDatabase.getVideoSizeAsync(url)
                // Until this runs, a second bind for the same URL still passes the pending check
                // and launches another lookup.
                pendingSizeUrls.add(url)
                if (size != null) {
                    sizeCache[url] = size
                    notifyItemChanged(position)
                }
            }
        
        return null
    }
    
    /**
     * Returns true when the holder still shows the item at the given position, so results of
     * asynchronous loads for recycled views can be skipped.
     */
    private fun isHolderAtPositionInstance(holder: RecentVideosAdapter.VideoViewHolder, position: Int): Boolean {
        // Map the adapter position back to the item position
        val index = holder.adapterPosition
        val adapter = listener.getAdapter()
        // Uses the same mapping as onClick, so position must be an index into items, as captured
        // at bind time.
        val origIndex = adapter?.getOriginalPosition(index) ?: index
        
        return origIndex == position
    }
    
    /**
     * Only GridLayoutManager and its subclasses count as a grid. A StaggeredGridLayoutManager is
     * not one, so it gets the list styling.
     */
    private fun isGridLayout(view: RecyclerView): Boolean {
        return ((view.layoutManager
            is GridLayoutManager))
    }
    
    override fun getItemCount(): Int {
        return items.size
    }
    
    /**
     * Holders are recycled between layouts, so both branches set every background, margin and size
     * they touch. Otherwise values from a previous layout would remain.
     */
    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        
        val item = items[position]
        val thumbnailLayoutParams = holder.binding.thumbnail.layoutParams as ViewGroup.MarginLayoutParams
        val itemLayoutParams = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        val overflowLayoutParams = holder.binding.moreButton.layoutParams as ViewGroup.MarginLayoutParams
        
        // Grid layouts use the card background and no margins
        if (isGridLayout(recycler)) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, com.connectsdk.R.color.tablet_item_card_background))
            
            // Remove thumbnail margins
            thumbnailLayoutParams.topMargin = 0
            thumbnailLayoutParams.bottomMargin = 0
            
            // Use the grid thumbnail size
            val dimen = context.resources.getDimensionPixelSize(R.dimen.mtrl_textinput_box_stroke_width_focused)
            thumbnailLayoutParams.height = dimen
            thumbnailLayoutParams.width = dimen
            
            // Remove item margins
            itemLayoutParams.leftMargin = 0
            
            // Remove overflow button margin
            overflowLayoutParams.rightMargin = 0
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, com.connectsdk.R.color.window_background))
            
            // Restore thumbnail margins
            val thumbnailJunkHeight = context.resources.getDimensionPixelSize(R.dimen.mtrl_textinput_box_label_cutout_padding)
            thumbnailLayoutParams.topMargin = thumbnailJunkHeight
            thumbnailLayoutParams.bottomMargin = thumbnailJunkHeight
            
            // Use the list thumbnail size
            val dimen = context.resources.getDimensionPixelSize(R.dimen.mtrl_textinput_box_stroke_width_default)
            thumbnailLayoutParams.height = dimen
            thumbnailLayoutParams.width = dimen
            
            // Restore item margins
            itemLayoutParams.leftMargin = context.resources.getDimensionPixelSize(R.dimen.mtrl_textinput_box_corner_radius_small)
            
            // Restore overflow button margin
            overflowLayoutParams.rightMargin = context.resources.getDimensionPixelSize(R.dimen.mtrl_slider_label_radius)
        }
        
        val url = item.videoAddress
        val name = item.title 
        var host = url
        // An http address shows only its host name, a path beginning with "/" is shown whole, and
        // an address URL cannot parse also falls back to the full string.
        if (!url.startsWith("/")) {          // paths starting with "/" are local files without a host
            host = try {
                URL(url).host
            } catch (e: MalformedURLException) {
                Log.w(TAG, "Unable to parse url $url")
                url
            }
        }
        holder.binding.hostText.setText(host)
        val filename = FileUtils.getFilenameFromString(url)
        // An empty or null title falls back to the file name without its extension.
        if (TextUtils.isEmpty(name)) {
            holder.binding.titleText.setText(FileUtils.getBaseName(filename))
        } else {
            holder.binding.titleText.setText(name)
        }
        val ext = FileUtils.getFileExtension(filename)
        
        var timeStr: String? = null
        val timestamp = item.added
        // The added time is in epoch milliseconds. Zero or negative means no date is shown.
        if (timestamp > 0) {
            val c = GregorianCalendar.getInstance()
            c.timeInMillis = timestamp
            timeStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(c.time)
        }
        
        // On the first bind this is usually null, so only the extension appears. After the lookup
        // triggers a rebind, the text gains dimensions, for example "mp4 (1280x720)". A zero width
        // or height is treated as unknown.
        val size = getVideoSize(item.videoAddress, position)
        val text = if (size != null && size.width > 0 && size.height > 0) {
            "$ext (${size.width}x${size.height})"
        } else {
            ext
        }
        holder.binding.sizeText.text = text
        val downloaded = item.lastPosition
        val total = item.duration
        // lastPosition and duration are both formatted as short byte sizes and joined with a
        // slash. The date is appended in parentheses when one exists. The line is hidden unless
        // both values are positive.
        if (downloaded > 0 && total > 0) {
            val sizeStr = Formatter.formatShortFileSize(context, downloaded) + "/" + Formatter.formatShortFileSize(context, total)
            val durationStr: String
            if (!TextUtils.isEmpty(timeStr)) {
                durationStr = "$sizeStr ($timeStr)"
            } else {
                durationStr = sizeStr
            }
            holder.binding.durationText.text = durationStr
            holder.binding.durationText.visibility = View.VISIBLE
        } else {
            holder.binding.durationText.visibility = View.GONE
        }
        val thumb = createThumbnailUrl(item.videoAddress, thumbnailSize)
        
        if (!TextUtils.isEmpty(thumb)) {
            
            // Every callback captures the holder and the position from this bind. A recycled
            // holder may show another item by the time a callback runs.
            val builder = object : SimpleTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                    super.onLoadCleared(placeholder)
                    // Clears and failures fall back to the placeholder only while the holder still
                    // shows this position.
                    applyPlaceholderIfCurrent(holder, position)
                }
                
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    applyPlaceholderIfCurrent(holder, position)
                }
                
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Skip stale results in recycled views
                    if (isHolderAtPositionInstance(holder, position)) {
                        // Center-crops and scales the bitmap to a thumbnailSize square.
                        val thumbnail: Bitmap = ThumbnailUtils.extractThumbnail(resource, thumbnailSize, thumbnailSize)
                        holder.binding.thumbnail.setImageBitmap(thumbnail)
                    } else {
                        // Rebind the item
                        UiUtils.runOnUiThread { notifyItemChanged(position) }
                    }
                }
            }
            val type = MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(null, item.videoAddress)
            // Image entries load their address directly. Other media resolve a thumbnail URL in a
            // coroutine first, and load only if the context is still alive.
            if (type == MediaInfo.MediaType.IMAGE) {
                Glide.with(context)
                    .asBitmap()
                    .load(item.videoAddress)
                    .into(builder)
            } else {
                CoroutineScope(Dispatchers.Main)
                .launch {
                    val context = context
                    if (PlaybackHelper.isContextAlive(context)) {
                        Glide.with(context)
                            .asBitmap()
                            .load(PlaybackHelper.createThumbnailUrlSuspend(thumb, true))
                            .into(builder)
                    }
                }
            }
        }
        
        // Thumbnails are dimmed to 0.54 alpha while the browser is unavailable, matching the gate
        // at the start of onClick.
        if (WebVideoCasterApplication.isBrowserAvailable(context)) {
            holder.binding.thumbnail.alpha = 1.0f
        } else {
            holder.binding.thumbnail.alpha = 0.54f
        }
    }
    
    /**
     * Copies the elements into the adapter's own list, so later changes to newItems do not reach
     * it. The whole list is then redrawn.
     */
    fun setItems(newItems: List<PlaybackProgress>) {
        this.items.clear()
        this.items.addAll(newItems)
        notifyDataSetChanged()
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Not attached to the parent here, because RecyclerView attaches item views itself.
        val view = inflater.inflate(R.layout.recent_video_item, parent, false)
        return VideoViewHolder(view)
    }
    
    /**
     * A late failure or clear on a recycled holder must not overwrite the thumbnail of the item it
     * now shows.
     */
    private fun applyPlaceholderIfCurrent(holder: RecentVideosAdapter.VideoViewHolder, position: Int) {
        if (isHolderAtPositionInstance(holder, position)) {
            holder.binding.thumbnail.setImageResource(R.drawable.empty_thumbnail)
        }
    }
    
    companion object {
        /**
         * The fully qualified class name, used as the log tag for URL parse warnings.
         */
        private val TAG: String = RecentVideosAdapter::class.java.name
    }
}
