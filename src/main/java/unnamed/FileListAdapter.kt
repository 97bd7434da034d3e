/*
 * Shows the entries of a folder as list rows or grid cards, picking one of four layouts per entry:
 * parent-directory link, folder, media file or other file. Binding a media row fetches saved
 * playback progress from the DAO in a coroutine, caches it and re-notifies the row so the next
 * bind can show it. The same bind starts a Glide bitmap load into a ThumbnailTarget, which draws
 * the image only if the holder still shows that position. Clicks map the holder position back
 * through the MoPub adapter, when present, to an index in files, then pass the entry to the
 * SafListener.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.connectsdk.core.MediaInfo.MediaType
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.bigscreen.R
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.local.SAFFragment
import com.mopub.nativeads.MoPubRecyclerAdapter
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class FileListAdapter(
	val context: Context,
	private val recycler: RecyclerView,
	val files: List<SafFile>,
	private val hasParent: Boolean,
	private val listener: SAFFragment.SafListener
) : RecyclerView.Adapter<FileListAdapter.BaseViewHolder>() {
    /**
     * A single Glide request manager bound to the context, reused for every thumbnail load.
     */
    private val requestManager: RequestManager
    /**
     * Playback records the DAO returned, keyed by the file's URI string; a hit here is what
     * getPlayedMedia returns without waiting.
     */
    private val thumbnailCache: MutableMap<String, PlaybackProgress>
    /**
     * URI strings whose DAO lookup has finished, whether or not a record came back, so a file with
     * no record is not queried again on every bind.
     */
    private val loadedUris: MutableList<String>
    /**
     * Fixed at construction from the layout manager present then; used both as the requested
     * thumbnail size and as the square size bitmaps are scaled to.
     */
    private val thumbnailSize: Int

    init {
        requestManager = Glide.with(context)
        thumbnailCache = LinkedHashMap<String, PlaybackProgress>()
        loadedUris = ArrayList<String>()
        val isGrid = isGridLayout(recycler)
        // The grid and list dimensions here are the same ones onBindViewHolder gives the thumbnail
        // view, so loaded bitmaps match the view size.
        thumbnailSize = context.getResources().getDimensionPixelSize(if (isGrid) R.dimen.m3_card_elevated_elevation else R.dimen.m3_card_elevated_dragged_z)
        // Items are identified by position only, which is what notifyItemChanged(position) in this
        // class relies on.
        setHasStableIds(false)
    }

    /**
     * Returns a cached record, or null when a finished lookup found nothing. Otherwise it starts a
     * Main-dispatcher coroutine that queries the DAO, marks the key as looked up, caches any
     * result and calls notifyItemChanged(position), then returns null at once. The first bind of a
     * played file therefore shows no progress, and the rebind it triggers does.
     */
    private fun getPlayedMedia(key: String, position: Int): PlaybackProgress? {
        if (thumbnailCache.containsKey(key)) {
            return thumbnailCache.get(key)
        }
        if (loadedUris.contains(key)) {
            return null
        }
        // Running on Main keeps the map, the list and notifyItemChanged on the UI thread; the
        // returned Deferred is not kept.
        CoroutineScope(Dispatchers.Main).async {
            val media = WebVideoCasterApplication.getDao().getPlayedMediaByAddressAsync(key)
            loadedUris.add(key)
            if (media != null) {
                thumbnailCache.put(key, media)
                notifyItemChanged(position)
            }
        }
        return null
    }

    /**
     * When a MoPub adapter wraps this one, holder adapter positions count the wrapper's items, so
     * getOriginalPosition maps them back to an index in files before comparing. Without a wrapper,
     * a holder at NO_POSITION (-1) never matches any bound position.
     */
    private fun isPositionBound(holder: BaseViewHolder, position: Int): Boolean {
        val boundPosition = holder.getAdapterPosition()
        val adapter: MoPubRecyclerAdapter? = listener.getAdAdapter()
        val originalPosition = adapter?.getOriginalPosition(boundPosition) ?: boundPosition
        return originalPosition == position
    }

    /**
     * A GridLayoutManager or any subclass selects grid styling; a null manager or any other
     * manager selects list styling.
     */
    private fun isGridLayout(recyclerView: RecyclerView): Boolean {
        val layoutManager: RecyclerView.LayoutManager? = recyclerView.getLayoutManager()
        if (layoutManager is GridLayoutManager) {
            return true
        }
        return false
    }

    /**
     * Fallback icon used when a thumbnail load fails or is cleared. It is skipped if the holder
     * has since been rebound, and a media type other than image, video or audio leaves the current
     * drawable unchanged.
     */
    private fun applyMediaIcon(holder: BaseViewHolder, position: Int, type: MediaType) {
        if (isPositionBound(holder, position)) {
            if (type == MediaType.IMAGE) {
                holder.thumbnail.setImageResource(R.drawable.new_ui_image)
            } else if (type == MediaType.VIDEO) {
                holder.thumbnail.setImageResource(R.drawable.new_ui_video)
            } else if (type == MediaType.AUDIO) {
                holder.thumbnail.setImageResource(R.drawable.mus)
            }
        }
    }

    public override fun getItemCount(): Int {
        return files.size
    }

    /**
     * The parent check comes first, so entry 0 becomes the "../" link when hasParent is set, even
     * though it is itself a directory. A non-directory that fails isMediaFile, such as a text file
     * with a text MIME type and no media extension, is TYPE_OTHER.
     */
    public override fun getItemViewType(position: Int): Int {
        if (hasParent && position == 0) {
            return TYPE_PARENT_DIRECTORY
        }
        val file = files.get(position)
        if (file.isDirectory) {
            return TYPE_DIRECTORY
        }
        if (isMediaFile(file)) {
            return TYPE_FILE
        }
        return TYPE_OTHER
    }

    /**
     * Layout params are changed in place on recycled views, so each branch below sets the same
     * fields: background, thumbnail margins and size, item left margin and menu right margin. A
     * holder moved between modes keeps no values from the other mode.
     */
    public override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        val file = files.get(position)
        val thumbLayoutParams = holder.thumbnail.getLayoutParams() as ViewGroup.MarginLayoutParams
        val itemLayoutParams = holder.itemView.getLayoutParams() as ViewGroup.MarginLayoutParams
        val menuButton: ImageView? = holder.menuButton
        // Checked on every bind rather than cached, unlike thumbnailSize.
        if (isGridLayout(recycler)) { // grid
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.tablet_item_card_background))
            thumbLayoutParams.topMargin = 0
            thumbLayoutParams.bottomMargin = 0
            val dimen = context.getResources().getDimensionPixelSize(R.dimen.m3_card_elevated_elevation)
            thumbLayoutParams.width = dimen
            thumbLayoutParams.height = dimen
            itemLayoutParams.leftMargin = 0
            if (menuButton != null) {
                val menuButtonLayoutParams = menuButton.getLayoutParams() as ViewGroup.MarginLayoutParams
                menuButtonLayoutParams.rightMargin = 0
            }
        } else {    // list

            // In list mode the parent link gets its own background and no left indent, while other
            // rows are indented.
            if (viewType == TYPE_PARENT_DIRECTORY) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.quick_shortcut_background))
                itemLayoutParams.leftMargin = 0
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.window_background))
                itemLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.m3_btn_translation_z_hovered)
            }
            thumbLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.m3_card_dragged_z)
            thumbLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.m3_card_dragged_z)
            val dimen = context.getResources().getDimensionPixelSize(R.dimen.m3_card_elevated_dragged_z)
            thumbLayoutParams.width = dimen
            thumbLayoutParams.height = dimen
            if (menuButton != null) {
                val menuButtonLayoutParams = menuButton.getLayoutParams() as ViewGroup.MarginLayoutParams
                menuButtonLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.mtrl_slider_label_radius)
            }
        }
        // These casts hold because onCreateViewHolder builds a FolderViewHolder for both directory
        // types and a FileViewHolder for the rest.
        if (viewType == TYPE_DIRECTORY) {
            (holder as FolderViewHolder).title.setText(file.name)
        } else if (viewType == TYPE_PARENT_DIRECTORY) {
            val fileName = file.name
            // With a parent, an entry named "Movies" is titled "../Movies"; without one, the title
            // is just "/".
            val parentDirectoryName = (if ((file.parent != null)) (PARENT_DIRECTORY_PATH + fileName) else DIRECTORY_PATH)
            (holder as FolderViewHolder).title.setText(parentDirectoryName)
        } else {
            // Reached for both TYPE_FILE and TYPE_OTHER.
            val fileHolder = holder as FileViewHolder
            // A value of -1 means no recorded progress or duration; it stays that way until
            // getPlayedMedia returns a record.
            var lastPosition: Long = -1
            var duration: Long = -1
            val url = file.uri.toString()
            val playedMedia: PlaybackProgress? = getPlayedMedia(url, position)
            if (playedMedia != null) {
                lastPosition = playedMedia.lastPosition
                duration = playedMedia.duration
            }
            // There are three cases. Both values positive shows "last position of duration"
            // through the string resource. Only the duration positive shows it alone, for example
            // lastPosition 0 with duration 90000. Otherwise the text is set to GONE, so a recycled
            // holder does not keep an earlier row's progress.
            if (lastPosition > 0 && duration > 0) {
                val formattedLastPosition = DateUtils.convertLongMillisToStrTime(lastPosition)
                val formattedDuration = DateUtils.convertLongMillisToStrTime(duration)
                val text = context.getString(R.string.played_progress_video_list_item, formattedLastPosition, formattedDuration)
                fileHolder.progressText.setText(text)
                fileHolder.progressText.setVisibility(View.VISIBLE)
            } else if (duration > 0) {
                val formattedDuration = DateUtils.convertLongMillisToStrTime(duration)
                fileHolder.progressText.setText(formattedDuration)
                fileHolder.progressText.setVisibility(View.VISIBLE)
            } else {
                fileHolder.progressText.setVisibility(View.GONE)
            }
            fileHolder.title.setText(file.name)
            val type = MediaType.getTypeFromMimeTypeOrFilename(file.type, file.name)
            // Only TYPE_FILE rows get a thumbnail load, an enabled menu and full opacity.
            if (viewType != TYPE_OTHER) { //media
				val fileUri = file.uri.toString()
                val thumbnail: String? = thumbnailUrlFor(fileUri, thumbnailSize)
                if (thumbnail != null) {
                    // The load starts only if PlaybackHelper still reports the context alive. The
                    // target carries position and type, so it can check the holder is still bound
                    // there and fall back to the matching icon.
                    CoroutineScope(Dispatchers.Main).launch {
                        if (PlaybackHelper.isContextAlive(context)) {
                            val target = ThumbnailTarget(this@FileListAdapter, fileHolder, position, type)
                            requestManager.asBitmap().load(PlaybackHelper.createThumbnailUrlSuspend(thumbnail, true)).into(target)
                        }
                    }
                }
                menuButton?.visibility = View.VISIBLE
                holder.itemView.setAlpha(1f)
            } else {    //unknown
                menuButton?.visibility = View.GONE
                holder.itemView.setAlpha(0.54f)
            }
        }
    }

    /**
     * Inflates one layout per view type, with attachToRoot false because RecyclerView attaches the
     * view itself. Any type not matched, which means TYPE_OTHER, gets the unknown-item layout with
     * a FileViewHolder.
     */
    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder: BaseViewHolder
        val view: View
        if (viewType == TYPE_FILE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_file, parent, false)
            holder = FileViewHolder(view)
        } else if ((viewType == TYPE_DIRECTORY)) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_dir, parent, false)
            holder = FolderViewHolder(view)
        } else if ((viewType == TYPE_PARENT_DIRECTORY)) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_parent_dir, parent, false)
            holder = FolderViewHolder(view)
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_unknown, parent, false)
            holder = FileViewHolder(view)
        }
        return holder
    }

    /**
     * Adds the progress line under the title for file rows.
     */
    inner class FileViewHolder(v: View) : BaseViewHolder(v) {
        val progressText: TextView

        init {
            progressText = v.findViewById<TextView>(R.id.recentProgress)
        }

        /**
         * Taps on TYPE_OTHER rows do nothing. A negative mapped position, as during a layout
         * change, is logged and ignored. The WebVideo is built with a null queue, so toWebVideo
         * attaches a next/previous handler over the whole files list. The click view's id chooses
         * between playing and opening the popup menu.
         */
        public override fun onClick(v: View) {
            if (getItemViewType() == TYPE_OTHER) {
                return
            }
            WebVideoCasterApplication.isBrowserAvailable(context)
            val holderPosition = getAdapterPosition()
            var originalPosition = listener.getAdAdapter()
                    ?.getOriginalPosition(holderPosition)
                    ?: holderPosition

            if (originalPosition < 0) {
                AppUtils.logException(java.lang.Exception("Odd original position of $originalPosition"))
                return
            }
            val file = files.get(originalPosition)
            val wv: WebVideo = toWebVideo(files, file, null)
            if (listener == null) {
                AppUtils.logException(java.lang.NullPointerException("Listener is null"))
                return
            }
            when (v.getId()) {
                // thumbnail here is this holder's image view, passed along with the file's URI
                // string.
                R.id.explorer_item_layout -> listener.onPlayVideo(wv, file.uri.toString(), thumbnail)
                R.id.menu_button -> {
                    val popup = PopupMenu(context, v)
                    val inflater: MenuInflater = popup.getMenuInflater()
                    inflater.inflate(R.menu.menu_item, popup.getMenu())
                    // The lambda keeps the WebVideo and file from the time of the click, so
                    // choosing an item later still acts on that entry.
                    popup.setOnMenuItemClickListener({ item -> onPopupItemSelected(wv, file, item) })
                    popup.show()
                }
            }
        }

        /**
         * Returning true consumes the menu item; any other id returns false and is left to
         * PopupMenu's default handling. Casting uses the first entry of the WebVideo's
         * otherSources.
         */
        private fun onPopupItemSelected(wv: WebVideo, file: SafFile, item: MenuItem): Boolean {
            val itemId = item.getItemId()
            if ((itemId == R.id.menu_add_queue)) {
                listener.onAddToQueue(wv, file.uri.toString())
                return true
            } else if ((itemId == R.id.menu_remote_cast)) {
                listener.onSourceSelected(wv, wv.otherSources[0])
                return true
            }
            return false
        }
    }

    /**
     * Uses the same position mapping as FileViewHolder and tells the listener whether the opened
     * entry is the parent link or a subfolder.
     */
    inner class FolderViewHolder(v: View) : BaseViewHolder(v) {
        public override fun onClick(v: View) {
            val id = v.getId()
            if (id == R.id.explorer_item_layout) {
                val holderPosition = getAdapterPosition()
                var originalPosition = listener.getAdAdapter()
                        ?.getOriginalPosition(holderPosition)
                        ?: holderPosition
                if (originalPosition < 0) {
                    AppUtils.logException(java.lang.Exception("Odd original position of $originalPosition"))
                    return
                }
                val file = files.get(originalPosition)
                listener.onFolderOpened(file, getItemViewType() == TYPE_PARENT_DIRECTORY)
                return
            }
        }
    }

    /**
     * Holds the views every layout shares; menu_button and main_layout are nullable because some
     * layouts lack them. The item layout and menu button both send clicks to the subclass onClick,
     * which tells them apart by view id.
     */
    abstract inner class BaseViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        var thumbnail: AppCompatImageView
            private set
        var title: AppCompatTextView
            private set
        var menuButton: AppCompatImageView?
            private set
        private val itemLayout: View
        private val secondaryView: View?

        init {
            val clickableLayout = v.findViewById<View>(R.id.explorer_item_layout)
            thumbnail = v.findViewById<AppCompatImageView>(R.id.thumbnail)
            title = v.findViewById<AppCompatTextView>(R.id.title)
            menuButton = v.findViewById<AppCompatImageView?>(R.id.menu_button)
            itemLayout = v.findViewById<View>(R.id.explorer_item_layout)
            secondaryView = v.findViewById<View?>(R.id.main_layout)
            clickableLayout.setOnClickListener(this)
            if (menuButton != null) {
                menuButton!!.setOnClickListener(this)
            }
            clickableLayout.setOnLongClickListener(View.OnLongClickListener { view -> onLongClick(view) })
        }

        /**
         * Turns on the title marquee so long names scroll; returning true consumes the long press
         * so no click follows it.
         */
        private fun onLongClick(v: View?): Boolean {
            UiUtils.enableMarquee(title)
            return true
        }
    }

    /**
     * Holds the adapter and holder only through weak references, so a pending load does not keep
     * them reachable. Once either is collected, results are dropped.
     */
    private class ThumbnailTarget(
        adapter: FileListAdapter,
        holder: FileViewHolder,
        val position: Int,
        private val type: MediaType
    ) : SimpleTarget<Bitmap>() {
        private val holderRef: WeakReference<FileViewHolder?> = WeakReference<FileViewHolder?>(holder)
        private val adapterRef: WeakReference<FileListAdapter?> = WeakReference<FileListAdapter?>(adapter)

        /**
         * If the holder still shows this position, the bitmap is scaled to a thumbnailSize square,
         * ignoring aspect ratio, and set. Otherwise the position is re-notified on the UI thread,
         * so its next bind starts a new load.
         */
        public override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val adapter = adapterRef.get()
            val holder = holderRef.get()
            if ((adapter == null) || (holder == null)) {
                return
            }

            if (adapter.isPositionBound(holder, position)) {
                val scaled = Bitmap.createScaledBitmap(resource, adapter.thumbnailSize, adapter.thumbnailSize, true)
                holder.thumbnail.setImageBitmap(scaled)
            } else {
                // the holder was rebound to another item meanwhile; refresh this position instead
                UiUtils.runOnUiThread(Runnable { adapter.notifyItemChanged(position) })
            }
        }

        /**
         * A failed load, like a cleared one below, leaves the type icon in place of a thumbnail.
         */
        public override fun onLoadFailed(errorDrawable: Drawable?) {
            super.onLoadFailed(errorDrawable)
            applyIcon()
        }

        public override fun onLoadCleared(placeholder: Drawable?) {
            super.onLoadCleared(placeholder)
            applyIcon()
        }

        private fun applyIcon() {
            val adapter = adapterRef.get()
            val holder = holderRef.get()

            if ((adapter == null) || (holder == null)) {
                return
            }
            adapter.applyMediaIcon(holder, position, type)
        }
    }

    companion object {
        /**
         * These are the titles built for the parent link in onBindViewHolder.
         */
        private const val DIRECTORY_PATH = "/"
        private const val PARENT_DIRECTORY_PATH = "../"

        /**
         * View type ids returned by getItemViewType and switched on in onCreateViewHolder and the
         * holders' click handling.
         */
        private const val TYPE_FILE = 0
        private const val TYPE_DIRECTORY = 1
        private const val TYPE_PARENT_DIRECTORY = 2
        private const val TYPE_OTHER = 3

        /**
         * The MIME type comes from the SafFile, or is guessed from the extension when absent, and
         * with the name it sets the media type. The thumbnail URL uses size -1, so the servlet's
         * default size applies. Titled by the base name and tagged "explorer", the media gets one
         * source with address, MIME type and length. A given queue is used as is; otherwise
         * SAFNextPreviousHandler walks files from currentFile.
         */
        fun toWebVideo(files: List<SafFile>, currentFile: SafFile, queue: WebVideo.PlaybackQueue?): WebVideo {
            val address = currentFile.uri.toString()
            val extension = FileUtils.getFileExtension(currentFile.name)
            var mime = currentFile.type
            if (mime == null) {
                mime = MediaTypeUtils.guessMimeType(extension)
            }
            val type = MediaType.getTypeFromMimeTypeOrFilename(mime, currentFile.name)
            val thumbnailUrl = thumbnailUrlFor(address, -1)
            val media = WebVideo(type, thumbnailUrl, false, null, FileUtils.getBaseName(currentFile.name), "explorer")
            media.addSource(address, mime, currentFile.length)
            if (queue == null) {
                media.playbackQueue = SAFNextPreviousHandler(files, currentFile)
            } else {
                media.playbackQueue = queue
            }
            return media
        }

        /**
         * A non-positive size falls back to ThumbnailServlet.getThumbnailSize(). For example, the
         * adapter passes thumbnailSize, while toWebVideo passes -1 and gets the default.
         */
        private fun thumbnailUrlFor(videoUrl: String, size: Int): String {
            return ThumbnailServlet.buildThumbnailUrl(videoUrl, if (size > 0) size else ThumbnailServlet.getThumbnailSize(), true)
        }

        /**
         * A MIME prefix of video, image or audio decides first; a file whose type is null is
         * judged by its name alone through the three checks below.
         */
        fun isMediaFile(file: SafFile): Boolean {
            val mime = file.type
            return mime?.startsWith("video") == true || mime?.startsWith("image") == true ||
                mime?.startsWith("audio") == true || isVideoFile(file.name) || isImageFile(file.name) || isAudioFile(file.name)
        }

        /**
         * Guesses a MIME type from the extension and accepts an audio prefix; failing that, it
         * asks MediaTypeUtils about the raw extension. A name with no extension gives false.
         */
        private fun isAudioFile(filename: String?): Boolean {
            val extension = FileUtils.getFileExtension(filename)
            val mime = MediaTypeUtils.guessMimeType(extension)
            if (mime?.startsWith("audio") == true) {
                return true
            }
            if (extension != null) {
                return MediaTypeUtils.isAudio(extension)
            }
            return false
        }

        /**
         * Same two-step test as isAudioFile, for the image prefix and MediaTypeUtils.isImage.
         */
        private fun isImageFile(filename: String?): Boolean {
            val extension = FileUtils.getFileExtension(filename)
            val mime = MediaTypeUtils.guessMimeType(extension)
            if (mime?.startsWith("image") == true) {
                return true
            }
            if (extension != null) {
                return MediaTypeUtils.isImage(extension)
            }
            return false
        }

        /**
         * Same two-step test as isAudioFile, for the video prefix and MediaTypeUtils.isVideo.
         */
        private fun isVideoFile(filename: String?): Boolean {
            val extension = FileUtils.getFileExtension(filename)
            val mime = MediaTypeUtils.guessMimeType(extension)
            if (mime?.startsWith("video") == true) {
                return true
            }
            if (extension != null) {
                return MediaTypeUtils.isVideo(extension)
            }
            return false
        }
    }
}
