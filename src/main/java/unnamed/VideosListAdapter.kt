/*
 * Binds the rows of a cursor of local video files into a RecyclerView and turns taps on those rows
 * into listener calls. Each row shows the file name, the extension with resolution, playback
 * progress and a loaded thumbnail. The address comes from cursor column 0, and the length,
 * modified time and size come from columns 1 to 3. Playback history is fetched lazily per address
 * and cached, and a hit rebinds that row. Positions are mapped through the optional ad adapter
 * back to cursor positions before the cursor is read or an async result is applied.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.connectsdk.core.MediaInfo
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.sollano.adsforcast.R
import java.io.File
import java.util.ArrayList
import java.util.GregorianCalendar
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The adapter does not own the cursor; it only checks isCursorInvalid before each read, so a
 * closed cursor yields zero items and skipped binds rather than exceptions.
 */
class VideosListAdapter(context: Context, recycler: RecyclerView, cursor: Cursor,
                        listener: ImageListListener
)
    : RecyclerView.Adapter<VideosListAdapter.ViewHolder>() {
    /**
     * Holds one inflated media_item row; both the whole row and the more button route to the same
     * onClick, which tells them apart by view id.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener {
		val thumbnailView: AppCompatImageView
		val detailsView: AppCompatTextView
		val nameView: AppCompatTextView
		val progressView: AppCompatTextView
        val moreButton: AppCompatImageView
		private val itemLayout: View
        private val moreButtonLayout: View
        init {
            itemLayout = v.findViewById(R.id.local_videos_item_layout)
            thumbnailView = v.findViewById(R.id.thumbnail)
            detailsView = v.findViewById(R.id.details)
            nameView = v.findViewById(R.id.name)
            progressView = v.findViewById(R.id.progress)
            moreButton = v.findViewById(R.id.more_button)
            moreButtonLayout = v.findViewById(R.id.more_button_layout)
            itemLayout.setOnClickListener(this)
            moreButton.setOnClickListener(this)
            // Returning true consumes the long press, so releasing it does not also fire onClick
            // and start playback.
            itemLayout.setOnLongClickListener { _: View? ->
                UiUtils.enableMarquee(nameView)
                true
            }
        }

        override fun onClick(v: View) {
            WebVideoCasterApplication.isBrowserAvailable(this@VideosListAdapter.getContext())

            // adapterPosition counts ad rows when an ad adapter wraps this one, so it must be
            // converted before indexing the cursor.
            val position = this.adapterPosition
            val adapter: MoPubRecyclerAdapter? = mListener.getAdAdapter()
            val originalPosition: Int
            originalPosition = if (adapter == null) {
                position
            } else {
                adapter.getOriginalPosition(position)
            }

            // A negative result (for example RecyclerView's NO_POSITION of -1 passing straight
            // through when there is no ad adapter) would make moveToPosition land before the first
            // row, so the click is dropped.
            if (originalPosition < 0) {
                AppUtils.logException(Exception("Odd original position of " + originalPosition))
                return
            }

            if (this@VideosListAdapter.isCursorInvalid) return
            // The address is read synchronously, before launching, so the cursor row is not moved
            // by a bind that runs while the coroutine waits.
            mCursor.moveToPosition(originalPosition)
            val address = mCursor.getString(0)
            // Launched on the main dispatcher because getWebVideo suspends for its file reads,
            // while the popup and listener calls need the UI thread.
            CoroutineScope(Dispatchers.Main).launch {


                val videoUrl = File(address).absolutePath
                // The navigator gets the shared cursor plus this row's cursor position so playback
                // can step through neighbouring files.
                val navigator = VideoNavigator(mCursor, originalPosition)
                val webVideo = Companion.getWebVideo(videoUrl, navigator)
                if (mListener == null) {
                    AppUtils.logException(NullPointerException("Listener is null"))
                    return@launch
                }

                when (v.id) {
                    R.id.local_videos_item_layout -> mListener.onPlayVideo(webVideo, videoUrl, thumbnailView)
                    R.id.more_button -> {
                        val popupMenu = PopupMenu(this@VideosListAdapter.getContext(), v)
                        val inflater = popupMenu.menuInflater
                        inflater.inflate(R.menu.browser_file, popupMenu.menu)
                        // Only two items are handled: menu_send_source passes the video's first
                        // other source to onSourceSelected, and menu_source_url queues the file
                        // through onAddToQueue; any other id returns false so the event stays
                        // unhandled.
                        popupMenu.setOnMenuItemClickListener { item ->
                            val itemId = item.itemId
                            if (itemId != R.id.menu_source_url) {
                                if (itemId != R.id.menu_send_source) {
                                    return@setOnMenuItemClickListener false
                                }
                                mListener.onSourceSelected(webVideo, webVideo.otherSources[0])
                                return@setOnMenuItemClickListener true
                            }
                            mListener.onAddToQueue(webVideo, videoUrl)
                            true
                        }
                        popupMenu.show()
                    }
                }

            }

        }

    }

    private val mContext: Context
    private val mRecyclerView: RecyclerView
    private val mListener: ImageListListener
    private val mCursor: Cursor
    /**
     * Playback history found so far, keyed by absolute path; only found entries are stored here.
     */
    private val mPlayedMediaCache: MutableMap<String?, PlaybackProgress?>
    /**
     * Addresses whose lookup has finished, found or not, so that a miss is not queried again on
     * every rebind.
     */
    private val mCheckedList: MutableList<String?>
	/**
	 * Thumbnail pixel size chosen once from the layout manager at construction and passed to every
	 * thumbnail URL.
	 */
	private val mThumbnailSize: Int

    init {
        mContext = context
        mRecyclerView = recycler
        mCursor = cursor
        mListener = listener
        mPlayedMediaCache = LinkedHashMap()
        mCheckedList = ArrayList()
        mThumbnailSize = context.resources.getDimensionPixelSize(
            if (isGridLayout(recycler)) R.dimen.m3_navigation_item_vertical_padding else R.dimen.m3_navigation_item_shape_inset_top)
        // Item ids are not stable, so RecyclerView tracks rows by position only.
        this.setHasStableIds(false)
    }

    /**
     * Returns cached history if present, null for an address already known to have none, and
     * otherwise null while starting a lookup. For example, the first bind of a played file returns
     * null and launches the query; on a hit the entry is cached and notifyItemChanged rebinds the
     * row, and that second call returns the cached progress.
     */
    private fun loadPlayedMedia(address: String, position: Int): PlaybackProgress? {
        if (mPlayedMediaCache.containsKey(address)) return mPlayedMediaCache[address]
        if (mCheckedList.contains(address)) return null
        CoroutineScope(Dispatchers.Main).launch {
            val item = WebVideoCasterApplication.getDao().getPlayedMediaByAddressAsync(address)
            mCheckedList.add(address)
            if (item != null) {
                mPlayedMediaCache[address] = item
                notifyItemChanged(position)
            }
        }
        return null
    }

    /**
     * Converts the holder's current adapter position to a cursor position and compares it with the
     * position the async work was started for. For example, with one ad row above it, a holder at
     * adapter position 5 maps to 4 and matches a bind for position 4.
     */
    private fun matchesOriginalPosition(holder: VideosListAdapter.ViewHolder, position: Int): Boolean {
        val adapterPosition = holder.adapterPosition
        val adapter: MoPubRecyclerAdapter? = mListener.getAdAdapter()
        val originalPosition: Int
        originalPosition = if (adapter == null) {
            adapterPosition
        } else {
            adapter.getOriginalPosition(adapterPosition)
        }
        return originalPosition == position
    }

    private val isCursorInvalid: Boolean get() = mCursor == null || mCursor.isClosed()

    private fun isGridLayout(recyclerView: RecyclerView): Boolean {
        return recyclerView.layoutManager is GridLayoutManager
    }

    /**
     * Shown only when the thumbnail load fails, and only if the holder still belongs to the same
     * row.
     */
    private fun showPlayingIcon(holder: ViewHolder, position: Int) {
        if (!matchesOriginalPosition(holder, position)) return
        holder.thumbnailView.setImageResource(R.drawable.baseline_play_circle_24)
    }

    override fun getItemCount(): Int {
        return if (isCursorInvalid) 0 else mCursor.count
    }

    fun getContext(): Context {
        return mContext
    }

    /**
     * Reads the row's fields, styles the row for grid or list, then fills the text views and
     * starts the thumbnail load.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (isCursorInvalid) return
        mCursor.moveToPosition(position)
        val address = mCursor.getString(0)
        // A value of -1 means unknown; each column is read in its own try so one bad column leaves
        // the others usable.
        var length: Long = -1
        var modifiedTime: Long = -1
        var mediaSize: Long = -1
        try {
            length = mCursor.getLong(1)
        } catch (t: Throwable) {
            Log.w(TAG, "Error getting duration for $address", t)
            AppUtils.logException(t)
        }
        try {
            modifiedTime = mCursor.getLong(2)
        } catch (t: Throwable) {
            Log.w(TAG, "Error getting mod date for $address", t)
            AppUtils.logException(t)
        }
        try {
            mediaSize = mCursor.getLong(3)
        } catch (t: Throwable) {
            Log.w(TAG, "Error getting length for $address", t)
            AppUtils.logException(t)
        }

        val thumbnailLayoutParams = holder.thumbnailView.layoutParams as MarginLayoutParams
        val itemLayoutParams = holder.itemView.layoutParams as MarginLayoutParams
        val moreButtonLayoutParams = holder.moreButton.layoutParams as MarginLayoutParams
        // Both branches set the background, margins and size every time, so a recycled view
        // carries no values left over from the other layout mode.
        if (isGridLayout(mRecyclerView)) {
            holder.itemView.setBackgroundColor(
                ContextCompat.getColor(
                    mContext, com.connectsdk.R.color.tablet_item_card_background
                )
            )
            thumbnailLayoutParams.topMargin = 0
            thumbnailLayoutParams.bottomMargin = 0
            thumbnailLayoutParams.height =
                mContext.resources.getDimensionPixelSize(R.dimen.m3_navigation_item_vertical_padding)
            thumbnailLayoutParams.width = thumbnailLayoutParams.height
            itemLayoutParams.leftMargin = 0
            moreButtonLayoutParams.rightMargin = 0
        } else {
            holder.itemView.setBackgroundColor(
                ContextCompat.getColor(mContext, com.connectsdk.R.color.window_background)
            )
            thumbnailLayoutParams.topMargin =
                mContext.resources.getDimensionPixelSize(R.dimen.m3_navigation_item_shape_inset_start)
            thumbnailLayoutParams.bottomMargin =
                mContext.resources.getDimensionPixelSize(R.dimen.m3_navigation_item_shape_inset_start)
            thumbnailLayoutParams.height =
                mContext.resources.getDimensionPixelSize(R.dimen.m3_navigation_item_shape_inset_top)
            thumbnailLayoutParams.width = thumbnailLayoutParams.height
            itemLayoutParams.leftMargin =
                mContext.resources.getDimensionPixelSize(R.dimen.m3_navigation_item_shape_inset_end)
            moreButtonLayoutParams.rightMargin =
                mContext.resources.getDimensionPixelSize(R.dimen.mtrl_slider_label_radius)
        }
        val file = File(address)
        holder.nameView.text = file.name
        val extension = FileUtils.getFileExtension(file.absolutePath)
        val currentTime = System.currentTimeMillis()
        // May return null now and trigger a later rebind of this same position once history
        // arrives.
        val playedMedia = loadPlayedMedia(file.absolutePath, position)
        val timestamp = if (playedMedia == null) -1L else playedMedia.lastPlayed
        if (timestamp > 0) {
            val calendar = GregorianCalendar.getInstance()
            calendar.timeInMillis = timestamp
            DateUtils.recordTime(calendar.time)
        }

        // Display resolution
        val mediaFormat = AppDatabase.getVideoSize(file.absolutePath)
        // For example, an mp4 of 1920x1080 shows "mp4 (1920x1080)"; without a valid stored size
        // only the extension is shown.
        val details: String? =
            if (mediaFormat != null && mediaFormat.isValid()) "$extension (${mediaFormat.width}x${mediaFormat.height})" else extension
        holder.detailsView.text = details
        val currentPosition = if (playedMedia == null) -1L else playedMedia.lastPosition
        // Three cases: history and length show "last position / duration" through the format
        // string, length alone shows just the duration, and an unknown length (-1 or 0) hides the
        // view. For example, a position of 90000 ms in a 600000 ms video passes both times to the
        // format string.
        if (currentPosition > 0 && length > 0) {
            val lastPosition = DateUtils.convertLongMillisToStrTime(currentPosition)
            val duration = DateUtils.convertLongMillisToStrTime(length)
            val progress = mContext.getString(
                R.string.Widget_MaterialProgressBar_ProgressBar_Large_NoPadding, lastPosition,
                duration
            )
            holder.progressView.text = progress
            holder.progressView.visibility = View.VISIBLE
        } else if (length > 0) {
            val duration = DateUtils.convertLongMillisToStrTime(length)
            holder.progressView.text = duration
            holder.progressView.visibility = View.VISIBLE
        } else {
            holder.progressView.visibility = View.GONE
        }
        val imageUri = Companion.buildThumbnailAddress(file, mThumbnailSize)
        if (imageUri != null) {
            CoroutineScope(Dispatchers.Main).launch {
                // Glide rejects loads for a destroyed activity, so the load is skipped once the
                // context is gone.
                if (!PlaybackHelper.isContextAlive(getContext())) return@launch
                
                Glide.with(getContext())
                    .asBitmap()
                    .load(PlaybackHelper.createThumbnailUrlSuspend(imageUri, true))
                    .into(object : CustomTarget<Bitmap?>() {
                        // Called when Glide clears the target, for example on a new load; the
                        // placeholder replaces a bitmap that may be reused.
                        override fun onLoadCleared(placeholder: Drawable?) {
                            holder.thumbnailView.setImageDrawable(placeholder)
                        }

                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                            // The holder may have been recycled for another row meanwhile
                            if (matchesOriginalPosition(holder, position)) {
                                holder.thumbnailView.setImageBitmap(resource)
                            }
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            showPlayingIcon(holder, position)
                        }
                    })
            }
        }
    }

    /**
     * Views are inflated without attaching, because RecyclerView attaches them itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context).inflate(R.layout.media_item, parent, false)
        return ViewHolder(v)
    }

    companion object {
        private val TAG: String = VideosListAdapter::class.java.name

        /**
         * A non-positive thumbSize falls back to ThumbnailServlet.getThumbnailSize(). getWebVideo
         * passes -1 to get the largest size.
         */
        private fun buildThumbnailAddress(file: File, thumbSize: Int): String {

            return ThumbnailServlet.buildThumbnailUrl(
                file.absolutePath, if (thumbSize > 0) thumbSize else ThumbnailServlet.getThumbnailSize(), true)
        }

        /**
         * Builds the playable WebVideo for a local path, with the MIME type guessed from the
         * extension. Name and size are read on the IO dispatcher and the file becomes the video's
         * single added source.
         */
        suspend fun getWebVideo(path: String, navigator: VideoNavigator?): WebVideo {
            val file = File(path)

            val fileExtension = FileUtils.getFileExtension(path)
            val mimeType = MediaTypeUtils.guessMimeType(fileExtension)
            val fileName = withContext(Dispatchers.IO) {
                file.name
            }
            // The thumbnail is built with -1, so this video carries the default servlet thumbnail
            // size rather than the list's mThumbnailSize.
            val webVideo = WebVideo(MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(mimeType, path), buildThumbnailAddress(file, -1), false, null, FileUtils.getBaseName(fileName), "local")
            // The navigator may be null, in which case the video has no playback queue.
            webVideo.playbackQueue = navigator
            val fileSize = withContext(Dispatchers.IO) {
                file.length()
            }
            webVideo.addSource(path, mimeType, fileSize)
            return webVideo
        }
    }
}
