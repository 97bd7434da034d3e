/*
 * Binds a list of detected web videos into a RecyclerView and, when a MoPubStreamAdPlacer is
 * given, mixes native ads in among them, so adapter positions differ from indices into the video
 * list. setVideos replaces the list and resizes the placer. onBindViewHolder maps each adapter
 * position back to a video, styles the row for grid or list mode, builds the format, size and
 * progress text, and loads the thumbnail with Glide. Once a thumbnail arrives, the row's
 * dimensions are read from AppDatabase; if none are stored, they are probed on a shared background
 * scheduler, and the row is refreshed when a size turns up. Clicks and the popup menu send their
 * actions to the VideoActionListener.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.connectsdk.core.MediaInfo
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.bigscreen.BaseCastActivity
import com.bratavex.mirroring.bigscreen.R
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.bratavex.mirroring.bigscreen.videolist.VideoListActivity
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.mopub.nativeads.MoPubNativeAdLoadedListener
import com.mopub.nativeads.MoPubStreamAdPlacer
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver

/**
 * recycler is checked on every bind to pick grid or list styling. streamAdPlacer may be null; then
 * adapter positions and video indices are the same.
 */
class VideoListAdapter(
    context: VideoListActivity,
    private val recycler: RecyclerView,
    private val listener: VideoActionListener,
    private val streamAdPlacer: MoPubStreamAdPlacer?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val activity: VideoListActivity = context
    /**
     * Replaced as a whole by setVideos and indexed by ad-free positions, so any index must first
     * go through originalPosition or getOriginalPosition.
     */
    private var videos: List<Video> = mutableListOf()
    private val castControl: CastController = CastController.getInstance(null)

    init {
        // posterSize lives in the companion object, so only the first adapter built computes it,
        // from its own layout manager. Later adapters keep that value, and Video reads it when
        // building thumbnail URLs.
        if (posterSize < 0) {
            posterSize = if (isGridLayout(recycler)) {
                context.resources.getDimensionPixelSize(com.jirbo.adcolony.R.dimen.tooltip_margin)
            } else {
                context.resources.getDimensionPixelSize(com.jirbo.adcolony.R.dimen.tooltip_horizontal_padding)
            }
        }

        // Register ad configs, set up hooks, and load ads if placer is non-null
        streamAdPlacer?.let { sap ->
            AdsController.registerViewIds(
                sap,
                2131558540,
                2131362641,
                2131362640,
                2131362654,
                2131362639,
                2131362645,
                2131558539,
                2131558536,
                2131362636,
                2131558541,
                2131362399,
                2131362400,
                2131558542,
                2131362638,
                2131558538
            )
            // The placer reports adjusted positions that already count ads, which is what
            // RecyclerView's notify calls expect.
            sap.setAdLoadedListener(object : MoPubNativeAdLoadedListener {
                override fun onAdLoaded(position: Int) {
                    notifyItemInserted(position)
                }

                override fun onAdRemoved(position: Int) {
                    notifyItemRemoved(position)
                }
            })
            // Starts the placer with a count of 1, so it has an item to place ads around before
            // setVideos supplies the real list.
            setupAdPlacer(activity, sap, 1)
        }
    }

    /**
     * Turns an adapter position that counts ads into an index into videos.
     */
    private fun originalPosition(position: Int): Int {
        return streamAdPlacer?.getOriginalPosition(position) ?: position
    }

    private fun isGridLayout(recyclerView: RecyclerView): Boolean {
        return recyclerView.layoutManager is GridLayoutManager
    }

    /**
     * Applies the fallback icon only if the holder still shows the position the failed load was
     * started for, so a recycled holder keeps its newer content.
     */
    private fun updateIconIfPosition(holder: VideoViewHolder, position: Int) {
        with(holder) {
            if (adapterPosition == position) {
                binding.thumbnail.setImageResource(2131231945)
            }
        }
    }

    override fun getItemCount(): Int {
        // With a placer, the count includes ad slots as well as videos.
        return streamAdPlacer?.getAdjustedCount(videos.size) ?: videos.size
    }

    override fun getItemViewType(position: Int): Int {
        return streamAdPlacer?.getAdViewType(position) ?: 0
    }

    val context: Context
        get() = activity

    /**
     * With a placer, a list of zero or one video is counted as one item more, so the placer always
     * has at least one slot: 0 gives 1, 1 gives 2, 5 stays 5. Without a placer the size is
     * returned unchanged.
     */
    fun countWithAds(webVideos: List<Video>): Int {
        val count = webVideos.size
        return if (streamAdPlacer != null && count <= 1) {
            count + 1
        } else count
    }

    override fun onBindViewHolder(originalHolder: RecyclerView.ViewHolder, i: Int) {
        // Set before the ad check, so ad rows are made visible as well as video rows.
        originalHolder.itemView.visibility = View.VISIBLE
        if (streamAdPlacer != null && streamAdPlacer.isAd(i)) {
            return
        }
        // position indexes videos, while i stays the adapter position; the thumbnail callbacks and
        // notifyItemAt later use i.
        val position = streamAdPlacer?.getOriginalPosition(i) ?: i
        val viewHolder = originalHolder as VideoViewHolder
        val thumbnailView = viewHolder.binding.thumbnail
        val thumbnailLayoutParams = thumbnailView.layoutParams as ViewGroup.MarginLayoutParams
        val cardLayoutParams = viewHolder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        val menuLayoutParams = viewHolder.binding.menu.layoutParams as ViewGroup.MarginLayoutParams
        // Grid rows use the card background, no thumbnail margins and the larger thumbnail size.
        // List rows use the window background, vertical thumbnail margins and side margins on the
        // card and menu.
        if (isGridLayout(recycler)) {
            viewHolder.itemView.setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    com.connectsdk.R.color.tablet_item_card_background
                )
            )
            thumbnailLayoutParams.topMargin = 0
            thumbnailLayoutParams.bottomMargin = 0
            val size = activity.resources.getDimensionPixelSize(com.jirbo.adcolony.R.dimen.tooltip_margin)
            thumbnailLayoutParams.height = size
            thumbnailLayoutParams.width = size
            cardLayoutParams.leftMargin = 0
            menuLayoutParams.rightMargin = 0
        } else {
            viewHolder.itemView.setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    com.connectsdk.R.color.window_background
                )
            )
            thumbnailLayoutParams.topMargin =
                activity.resources.getDimensionPixelSize(com.jirbo.adcolony.R.dimen.tooltip_corner_radius)
            thumbnailLayoutParams.bottomMargin =
                activity.resources.getDimensionPixelSize(com.jirbo.adcolony.R.dimen.tooltip_corner_radius)
            val size = activity.resources.getDimensionPixelSize(com.jirbo.adcolony.R.dimen.tooltip_horizontal_padding)
            thumbnailLayoutParams.height = size
            thumbnailLayoutParams.width = size
            cardLayoutParams.leftMargin =
                activity.resources.getDimensionPixelSize(com.sollano.adsforcast.R.dimen.text_margin)
            menuLayoutParams.rightMargin =
                activity.resources.getDimensionPixelSize(com.sollano.adsforcast.R.dimen.mtrl_slider_label_radius)
        }
        val video = videos[position]
        val source = video.source
        val videoUrl = source.sourceUrl
        val filename = FileUtils.getFilenameFromString(videoUrl)
        viewHolder.binding.host.text = video.webVideo.referrer
        viewHolder.binding.title.text = FileUtils.getBaseName(filename)
        // A long-press turns on marquee for the subtitle, and in that mode the row shows the full
        // source URL instead of the host.
        if (viewHolder.binding.subtitle.ellipsize == TextUtils.TruncateAt.MARQUEE) {
            viewHolder.binding.subtitle.text = video.source.sourceUrl
        } else {
            viewHolder.binding.subtitle.text = video.host
        }
        // The extension implied by the content type comes first, with the filename's own extension
        // as the fallback; whichever is found is then lowercased.
        var extension = MediaTypeUtils.mimeToExtension(source.contentType)
        if (TextUtils.isEmpty(extension)) {
            extension = FileUtils.getFileExtension(filename)
        }
        if (extension != null) {
            extension = extension.lowercase(Locale.getDefault())
        }
        val title = source.title
        val imageSize = video.getImageSize()
        val hasSize = imageSize != null && imageSize.isValid()
        val fileSize = source.fileSize
        // Playlist or manifest formats match by substring, so both "m3u8" and
        // "application/x-mpegurl"-style values count.
        val isPlaylist =
            if (extension == null) false else extension.contains("m3u8") || extension.contains("mpegurl") || extension.contains(
                "dash"
            ) || extension.contains("mpd")
        // A negative fileSize means the size is unknown. Playlists also get no size. Otherwise
        // size carries a leading space, e.g. " 12 MB", so it can follow a title or dimensions
        // directly.
        val size = if (fileSize < 0 || isPlaylist) ""
        else " " + Formatter.formatShortFileSize(context, fileSize)
        val hasQuality = video.hasSize()
        // hasSize means the stored dimensions are valid. It is separate from video.hasSize(), the
        // flag that lookForSize sets from AppDatabase.isBadVideo.
        val isAdaptive = hasSize || imageSize != null && imageSize.isAdaptive()
        // The colour is chosen in priority order: red when the cast service does not support the
        // extension, then green for known or adaptive dimensions, then orange when the flag is
        // set, else the normal text colour.
        if (extension != null && !castControl.isServiceSupported(extension)) {
            viewHolder.binding.info.setTextColor(context.resources.getColor(com.connectsdk.R.color.red_500))
        } else if (isAdaptive) {
            viewHolder.binding.info.setTextColor(context.resources.getColor(com.connectsdk.R.color.green_500))
        } else if (hasQuality) {
            viewHolder.binding.info.setTextColor(context.resources.getColor(com.connectsdk.R.color.orange_500))
        } else {
            viewHolder.binding.info.setTextColor(context.resources.getColor(com.connectsdk.R.color.primary_text))
        }
        // The cases are checked in order. With extension "mp4" and size " 12 MB": title "720p"
        // gives "mp4 (720p 12 MB)", dimensions 1280x720 give "mp4 (1280x720 12 MB)", and size
        // alone gives "mp4 (12 MB)". Adaptive media gives "m3u8 (adaptive)".
        var info = extension
        if (!title.isNullOrBlank()) {
            info = "$extension (${title.trim { it <= ' ' }}$size)"
        } else if (hasSize) {
            info = "$extension (${imageSize?.width}x${imageSize?.height}$size)"
        } else if (imageSize != null && imageSize.isAdaptive()) {
            info = "$extension (adaptive)"
        } else if (size.isNotEmpty()) {
            info = "$extension (${size.trim { it <= ' ' }})"
        }
        viewHolder.binding.info.text = info

        var duration = video.duration
        var contentLength = video.contentLength

        // When no playback progress is stored, the source's own start/end times stand in, but only
        // if sourceLength is over 15 seconds. sourceLength is then shown as the first value and
        // offset as the second.
        if (duration < 0 && contentLength < 0) {
            val sourceLength = video.sourceLength
            if (sourceLength > DateUtils.SECOND_IN_MILLIS * 15) {
                contentLength = video.offset
                duration = sourceLength
            }
        }

        // Both values are in milliseconds and divided into seconds for formatElapsedTime, e.g.
        // 90000 and 600000 become "01:30" and "10:00", which fill the two placeholders of the
        // string resource.
        if (duration > 0 && contentLength > 0) {
            val positionString = DateUtils.formatElapsedTime(duration / 1000)
            val timeLeftString = DateUtils.formatElapsedTime(contentLength / 1000)
            val combined = activity.getString(
                com.sollano.adsforcast.R.string.Widget_MaterialProgressBar_ProgressBar_Large_NoPadding,
                positionString, timeLeftString
            )
            viewHolder.binding.duration.text = combined
            viewHolder.binding.duration.visibility = View.VISIBLE
        } else {
            viewHolder.binding.duration.visibility = View.GONE
        }
        val thumbnailAddress = video.thumbnailAddress

        // An unknown file size triggers an async MIME/size fetch, but only while the keep-alive
        // setting is on.
        if (fileSize < 0 && AppSettings.isKeepAlive()) {
            video.webVideo.fetchMimeAsync(source, true, 0)
        }

        // Builds the thumbnail URL in a coroutine on the main thread. The activity is checked
        // again afterwards, because it may have gone away while the URL was built.
        CoroutineScope(Dispatchers.Main).launch {
            val thumbnail = PlaybackHelper.createThumbnailUrlSuspend(thumbnailAddress, true)
            if (PlaybackHelper.isContextAlive(activity)) {
                Glide.with(activity).asDrawable().load(thumbnail).into(
                    object : CustomTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            // The holder may have been recycled for another row during the load,
                            // so the drawable is applied only if it still sits at adapter position
                            // i.
                            if (viewHolder.adapterPosition == i) {
                                viewHolder.binding.thumbnail.setImageDrawable(resource)
                            }
                            CoroutineScope(Dispatchers.Main).launch {
                                // Rows that already have dimensions or the flag set skip the size
                                // lookup.
                                if (isAdaptive || hasQuality) {
                                    return@launch
                                }
                                // lookForSize reads AppDatabase again. If it finds stored
                                // dimensions or the flag, rebinding row i is enough, and no probe
                                // is started.
                                val forceNotify = video.lookForSize()
                                val url = source.sourceUrl
                                if (forceNotify) {
                                    notifyItemAt(i)
                                } else if (!pendingUrls.contains(url)) {
                                    // Reads the video size in the background, stores it and refreshes the row
                                    val observable = Observable.create(
                                        ObservableOnSubscribe<MediaTypeUtils.WidthHeight> { e ->
                                            if (e.isDisposed) {
                                                Log.i(TAG, "Already isDisposed")
                                                return@ObservableOnSubscribe
                                            }
                                            try {
                                                // Checked again in the background, because the size
                                                // may have been filled in between the bind and this
                                                // run.
                                                if (video.getImageSize() == null && !video.hasSize()) {
                                                    // The probe is made only for videos whose page
                                                    // supplied a poster. It goes through the local proxy
                                                    // URL so the source's headers come along.
                                                    if (video.webVideo.poster != null) {
                                                        val videoSize = MediaTypeUtils.getVideoSize(
                                                            UrlBuilder.generateProxyURLForLocalHostStatic(
                                                                url,
                                                                video.source.getHeaders(),
                                                                false,
                                                                null
                                                            )
                                                        )
                                                        if (videoSize != null) {
                                                            // Stores the parsed size, so lookForSize finds it on
                                                            // later binds and the row is not probed again.
                                                            AppDatabase.saveParsedVideoSize(
                                                                url, videoSize, false
                                                            )
                                                            if (!e.isDisposed) {
                                                                e.onNext(videoSize)
                                                            }
                                                        }
                                                    }
                                                }
                                                if (!e.isDisposed) {
                                                    e.onComplete()
                                                }
                                            } catch (th: Throwable) {
                                                // An error after disposal can't be sent downstream,
                                                // so it is only logged.
                                                if (!e.isDisposed) {
                                                    e.onError(Exception("Got exception updating video size", th))
                                                } else {
                                                    Log.w(TAG, th)
                                                }
                                            } finally {
                                                // Runs whether the probe succeeded, failed or was
                                                // skipped, so later binds of this URL do not start
                                                // another probe.
                                                pendingUrls.add(url)
                                            }
                                        }
                                    )
                                    // Probing runs on the shared background scheduler, and results
                                    // come back on the main thread for the observer.
                                    val disposable = observable.subscribeOn(widthHeightScheduler).observeOn(
                                        AndroidSchedulers.mainThread()
                                    ).subscribeWith(WidthHeightDisposableObserver(this@VideoListAdapter, i))
                                    // Handing the disposable to the activity lets the activity
                                    // cancel the probe along with its other subscriptions.
                                    activity.addDisposable(disposable)
                                }
                            }
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            // A failed load shows the fallback icon instead, if the holder still
                            // belongs to this row.
                            updateIconIfPosition(viewHolder, i)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only view type 0, the video row, is inflated here; any other type throws.
        if (viewType != 0) {
            throw NullPointerException("No view binder was registered for ads in MoPubRecyclerAdapter.")
        }
        val v = LayoutInflater.from(parent.context).inflate(2131558871, parent, false)
        val holder: RecyclerView.ViewHolder = VideoViewHolder(this, v)
        // RecyclerView rejects an itemView that already has a parent, so any parent is removed
        // first and the event is logged.
        if (holder.itemView.parent != null) {
            (holder.itemView.parent as ViewGroup).removeView(holder.itemView)
            AppUtils.logEvent("remove_parent", holder.javaClass.simpleName, null)
        }
        return holder
    }

    /**
     * Handles taps on the card and the menu button; a long-press on the card switches host and
     * subtitle to marquee.
     */
    inner class VideoViewHolder(videoListAdapter: VideoListAdapter, v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener {
        val binding: VideoItemBinding = VideoItemBinding.bind(v)

        init {
            binding.card.setOnClickListener(this)
            binding.menu.setOnClickListener(this)
            binding.card.setOnLongClickListener {
                UiUtils.enableMarquee(binding.host)
                UiUtils.enableMarquee(binding.subtitle)
                // Rebinding is needed so onBindViewHolder sees the marquee mode and puts the full
                // URL into the subtitle.
                notifyItemAt(adapterPosition)
                true
            }
        }

        /**
         * The holder's current adapter position turned into an index into videos.
         */
        private val videoPosition: Int
            get() {
                val position = adapterPosition
                return originalPosition(position)
            }

        /**
         * Maps each menu item to an action. Items it handles return true; any other id returns
         * false and is left to the menu.
         */
        private fun onMenuItem(
            webVideo: WebVideo,
            videoURL: String,
            source: WebVideo.OtherSource,
            item: MenuItem
        ): Boolean {
            when (item.itemId) {
                R.id.menu_play -> {
                    listener.onPlayVideoBusy(webVideo, videoURL)
                    return true
                }
                R.id.menu_download -> {
                    // For sources with this flag, an error dialog is shown instead of opening the
                    // URL.
                    if (webVideo.globoSource) {
                        DialogHelper.showErrorDialogFromResources(
                            context,
                            com.sollano.adsforcast.R.string.Widget_MaterialComponents_MaterialCalendar_DayOfWeekLabel,
                            com.sollano.adsforcast.R.string.Widget_MaterialComponents_MaterialCalendar_DayTextView
                        )
                    } else {
                        var playUrl = videoURL
                        // With debug enabled and auto-play checked, the URL is wrapped in the
                        // local proxy so the source's headers go with it.
                        if (DebugFlags.isDebugEnabled() && activity.isAutoPlayChecked()) {
                            playUrl = UrlBuilder.buildProxyUrl(
                                playUrl,
                                source.getHeaders(), false, null
                            )
                        }
                        DebugFlags.openUrl(activity, playUrl)
                    }
                    return true
                }
                R.id.menu_share -> {
                    listener.onDownloadVideo(webVideo, videoURL)
                    return true
                }
                R.id.menu_select_quality -> {
                    listener.onSourceSelected(webVideo, source)
                    return true
                }
                R.id.menu_cast -> {
                    listener.onQueueVideo(webVideo, videoURL)
                    return true
                }
                else -> return false
            }
        }

        override fun onClick(v: View) {
            val pos = videoPosition
            // A negative position means the holder is no longer bound, e.g. during removal, so the
            // click is ignored.
            if (pos < 0) {
                return
            }
            val video = videos[pos]
            val source = video.source
            val videoURL = source.sourceUrl
            val webVideo = video.webVideo
            when (v.id) {
                R.id.thumbnail -> listener.onPlayVideo(webVideo, videoURL, binding.thumbnail)
                R.id.menu -> {
                    val menu = PopupMenu(context, v)
                    menu.menuInflater.inflate(2131623958, menu.menu)
                    val itemCast = menu.menu.findItem(R.id.menu_cast)
                    var contentType: String? = source.contentType
                    // With no content type, one is guessed from the URL's extension, and any
                    // extension containing "m3u" falls back to the HLS MIME type.
                    if (contentType == null) {
                        val filename = FileUtils.getFileExtension(source.sourceUrl)
                        contentType = MediaTypeUtils.guessMimeType(filename)
                        if (contentType == null && filename != null) {
                            val ndx = filename.lowercase(Locale.getDefault())
                            if (ndx.contains("m3u")) {
                                contentType = "application/x-mpegurl"
                            }
                        }
                    }
                    val isCast = castControl.isCastDevice
                    val isDlna = castControl.isDlnaConnected
                    // The cast item appears only for streaming MIME types, and only when nothing
                    // is connected or the connected device is a Cast or DLNA receiver.
                    if (MediaTypeUtils.isStreamingMime(contentType)
                        && (!castControl.isConnected || isCast || isDlna)
                    ) {
                        itemCast.isVisible = true
                    } else {
                        itemCast.isVisible = false
                    }

                    menu.menu.findItem(R.id.menu_share).isVisible = !CastConfig.isFree()
                    menu.setOnMenuItemClickListener { item -> onMenuItem(webVideo, videoURL, source, item) }
                    // Errors from show() are logged and reported, not passed on.
                    try {
                        menu.show()
                    } catch (e: Throwable) {
                        AppUtils.logException(e)
                        Log.w(TAG, e)
                    }
                }
            }
        }
    }

    /**
     * Sets the placer's item count and binds it to the app's native ad unit so it can start
     * loading ads.
     */
    fun setupAdPlacer(
        context: BaseCastActivity,
        streamAdPlacer: MoPubStreamAdPlacer,
        initialPosition: Int
    ) {
        streamAdPlacer.setItemCount(initialPosition)
        val adUnitId = context.app.nativeAdUnitId

        AdLoader.bindStreamPlacer(streamAdPlacer, adUnitId)
    }

    /**
     * Posted to the UI thread, so it can be called from background or observer callbacks.
     */
    fun notifyItemAt(position: Int) {
        UiUtils.runOnUiThread { notifyItemChanged(position) }
    }

    /**
     * Calls notifyDataSetChanged before resizing the placer, so the placer's count follows the new
     * list, via countWithAds, and is then bound to the ad unit again.
     */
    fun setVideos(videos: List<Video>) {
        this.videos = videos
        notifyDataSetChanged()
        streamAdPlacer?.let {
            it.setItemCount(countWithAds(videos))
            val adUnitId = activity.app.nativeAdUnitId
            AdLoader.bindStreamPlacer(it, adUnitId)
        }
    }

    /**
     * Holds the adapter only weakly, so a pending probe does not keep a finished adapter alive; if
     * the adapter is gone, the refresh is skipped.
     */
    private class WidthHeightDisposableObserver(adapter: VideoListAdapter, private val position: Int) :
        DisposableObserver<MediaTypeUtils.WidthHeight>() {
        private val adapterRef: WeakReference<VideoListAdapter> = WeakReference<VideoListAdapter>(adapter)

        override fun onNext(widthHeight: MediaTypeUtils.WidthHeight) {
            val adapter = adapterRef.get()
            adapter?.notifyItemAt(position)
        }

        override fun onError(e: Throwable) {
            Log.w(TAG, e)
            AppUtils.logException(Exception("videoadapter", e))
        }

        override fun onComplete() {
        }
    }

    /**
     * One row's data: a source of a WebVideo, with its thumbnail URL, stored playback progress and
     * host worked out at construction.
     */
    class Video constructor(
        val source: WebVideo.OtherSource,
        width: Int,
        val webVideo: WebVideo,
        height: Int
    ) {
        /**
         * Both fields are filled by lookForSize from AppDatabase and read during binding.
         */
        private var imageSize: AppDatabase.VideoSize? = null
        private var sizeKnown = false
        /**
         * From stored playback progress: duration holds the last position and contentLength the
         * total length, in milliseconds, or -1 when nothing is stored.
         */
        var duration: Long = -1
            private set
        var contentLength: Long = -1
            private set
        /**
         * Copied from the source's end and start times; onBindViewHolder uses them when no
         * progress is stored.
         */
        val offset: Long
        val sourceLength: Long
        lateinit var thumbnailAddress: String
        var host: String? = null
            private set

        fun getImageSize(): AppDatabase.VideoSize? {
            return imageSize
        }

        fun hasSize(): Boolean {
            return sizeKnown
        }

        /**
         * Runs both database reads on Dispatchers.IO. Returns true when either dimensions were
         * found or the flag is set, i.e. when there is something new for the row.
         */
        suspend fun lookForSize(): Boolean {
            imageSize = withContext(Dispatchers.IO) {
                AppDatabase.getVideoSize(source.sourceUrl)
            }
            sizeKnown = withContext(Dispatchers.IO) {
                AppDatabase.isBadVideo(source.sourceUrl)
            }
            return !(imageSize == null && !sizeKnown)
        }

        init {
            val poster = webVideo.poster
            val url = source.sourceUrl
            // Without a poster, image sources use their own proxied URL as the thumbnail, and
            // other media use a thumbnail-servlet URL sized by posterSize. With a poster, the
            // poster is proxied with the source's headers.
            if (poster.isNullOrEmpty()) {
                var address2: String
                if (webVideo.mediaType === MediaInfo.MediaType.IMAGE) {
                    address2 = UrlBuilder.generateProxyURLForLocalHostStatic(url, source.getHeaders(), false, null)
                } else {
                    address2 = ThumbnailServlet.buildThumbnailUrl(
                        url, posterSize, true
                    )
                }
                thumbnailAddress = address2
            } else {
                thumbnailAddress = UrlBuilder.generateProxyURLForLocalHostStatic(poster, source.getHeaders(), false, null)
            }
            val progress = WebVideoCasterApplication.getDao().getPlayedMediaByAddress(url)
            if (progress != null) {
                duration = progress.lastPosition
                contentLength = progress.duration
            }
            offset = source.endMs
            sourceLength = source.startMs
            try {
                if (!url.startsWith("/") && !url.startsWith("content://")) {
                    val urlObj = URL(url)
                    val protocol = urlObj.protocol.lowercase(Locale.getDefault())
                    if (protocol.startsWith("http")) {
                        host = urlObj.host
                    } else if (!url.startsWith("/")) {
                        host = null
                    }
                }
            } catch (e: MalformedURLException) {
                Log.w(TAG, e)
                AppUtils.logException(e)
            }
            // Starts the first size lookup in the background; the result is only stored in the
            // fields, and no row is refreshed.
            CoroutineScope(Dispatchers.Main).launch {
                lookForSize()
            }
        }
    }

    companion object {

        private val TAG = VideoListAdapter::class.java.simpleName
        /**
         * -1 until the first adapter computes it in its init block.
         */
        private var posterSize = -1
        /**
         * Synchronized because the background probes add to it while binds on the main thread read
         * it.
         */
        private val pendingUrls: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * Shared by all adapters, so size probes from every list run on one scheduler.
         */
        private val widthHeightScheduler: BackgroundScheduler = BackgroundScheduler()

    }
}
