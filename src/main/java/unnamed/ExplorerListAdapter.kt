/*
 * Shows a list of local files in a RecyclerView as header, folder, media-file or document rows,
 * styling each row for grid or list mode according to the layout manager in use. Each bind sorts
 * the file by extension and guessed MIME type and shows playback progress from a per-path cache
 * that the app's DAO fills asynchronously. For media rows it builds a thumbnail URL that Glide
 * loads into a ThumbnailTarget holding weak references. Clicks map the on-screen position back
 * through the listener's ad adapter before indexing files, then either navigate or build a
 * WebVideo with a playback queue and pass it to the listener. The cache and the thumbnail target
 * both call notifyItemChanged, so a row is rebound once its asynchronous data arrives or its
 * position has moved.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.connectsdk.core.MediaInfo
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.local.ExplorerFragment
import com.sollano.adsforcast.R
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * files is indexed directly by the original adapter position, so when hasHeader is true files[0]
 * itself is rendered as the header row rather than an extra item. recyclerView is consulted on
 * every bind to choose grid or list styling. listener supplies both the ad adapter used for
 * position mapping and the navigation and playback callbacks.
 */
class ExplorerListAdapter(
    val context: Context,
    private val recyclerView: RecyclerView,
    val files: List<File>,
    private val hasHeader: Boolean,
    private val listener: ExplorerFragment.ExplorerListener
) : RecyclerView.Adapter<ExplorerListAdapter.MediaViewHolder>() {
    /**
     * FILE and DOCUMENT rows are both bound as FileViewHolder, and HEADER and FOLDER rows as
     * FolderViewHolder; onCreateViewHolder and onBindViewHolder cast on these values and must stay
     * in agreement.
     */
    companion object {
        private const val VIEW_TYPE_FILE = 0
        private const val VIEW_TYPE_FOLDER = 1
        private const val VIEW_TYPE_HEADER = 2
        private const val VIEW_TYPE_DOCUMENT = 3

        /**
         * True when the guessed MIME type contains "audio" as a substring, or when MediaTypeUtils
         * accepts the extension; a null MIME type and a null extension both give false.
         */
        private fun isAudioFile(file: File): Boolean {
            val extension = FileUtils.getFileExtension(file.name)
            val mimeType = MediaTypeUtils.guessMimeType(extension)
            return (mimeType?.contains("audio") == true) || (extension
                ?.let { MediaTypeUtils.isAudio(it) } ?: false)
        }

        /**
         * A size of zero or less, including the default -1 that createVideoItem relies on, falls
         * back to ThumbnailServlet.getThumbnailSize(); onBindViewHolder passes the adapter's own
         * pixel size instead.
         */
        private fun createThumbnailAddress(
            file: File,
            thumbnailSize: Int = -1
        ): String {
            val filePath = file.absolutePath
            val size = if (thumbnailSize <= 0) {
                ThumbnailServlet.getThumbnailSize()
            } else {
                thumbnailSize
            }

            return ThumbnailServlet.buildThumbnailUrl(filePath, size, true)
        }

        /**
         * Same two-way test as isAudioFile, matching "image" in the MIME type or the extension
         * check.
         */
        private fun isImageFile(file: File): Boolean {
            val extension = FileUtils.getFileExtension(file.name)
            val mimeType = MediaTypeUtils.guessMimeType(extension)
            return (mimeType?.contains("image") == true) || (extension
                ?.let { MediaTypeUtils.isImage(it) } ?: false)
        }

        /**
         * Same two-way test, matching "video" in the MIME type or the extension check.
         */
        private fun isVideoFile(file: File): Boolean {
            val extension = FileUtils.getFileExtension(file.name)
            val mimeType = MediaTypeUtils.guessMimeType(extension)
            return (mimeType?.contains("video") == true) || (extension
                ?.let { MediaTypeUtils.isVideo(it) } ?: false)
        }

        /**
         * Method that determines if a file is playable. Note that it is not very accurate as it is only
         * based on the file extension, but it is good enough to be used here.
         *
         * @param file the local file to be tested.
         * @return `true` if the file appears to be playable.
         */
        fun isMediaFile(file: File): Boolean {
            // Short-circuits in the order video, image, audio, so a file matching several
            // categories is only tested until the first hit.
            return isVideoFile(file) || isImageFile(file) || isAudioFile(file)
        }

        /**
         * Creates a video item for the given file.
         *
         * @return a video item for the given file.
         */
        fun createVideoItem(files: List<File>, file: File, queue: WebVideo.PlaybackQueue?): WebVideo {
            val filePath = file.absolutePath
            val mimeType = MediaTypeUtils.guessMimeType(FileUtils.getFileExtension(filePath))
            // The MIME type is guessed from the extension of the full path; the media type uses
            // the MIME type first and falls back to the file name.
            val mediaType =
                MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(mimeType, filePath)
            val video = WebVideo(
                mediaType,
                createThumbnailAddress(file),
                false,
                null,
                FileUtils.getBaseName(file.name),
                "explorer"
            )
            // Registers the only source of the new item: the absolute path, the guessed MIME type
            // and the file length in bytes.
            video.addSource(filePath, mimeType, file.length())
            // With no queue supplied, a new ExplorerNavigationHandler is built over the whole
            // files list, starting at this file.
            if (queue == null) {
                video.playbackQueue = ExplorerNavigationHandler(files, file)
            } else {
                video.playbackQueue = queue
            }
            return video
        }
    }

    /**
     * Evaluated once at construction from the layout manager present at that moment. It sets both
     * the thumbnail URL size and the square crop in ThumbnailTarget, even if styling on later
     * binds follows a different layout.
     */
    private val thumbnailSize =
        context.resources.getDimensionPixelSize(if (isGridLayout(recyclerView)) R.dimen.m3_card_elevated_elevation else R.dimen.m3_card_elevated_dragged_z)

    // Progress cache: path -> played media
    private val playedMedia = mutableMapOf<String, PlaybackProgress>()
    /**
     * A path is added only after its DAO lookup has returned, whether or not a record was found,
     * so a path with no record is not queried again afterwards.
     */
    private val loadingPaths = mutableListOf<String>() // Paths whose played media was already requested

    /**
     * Returns the cached record, or null while none is known. The first call for a path launches a
     * main-dispatcher coroutine that awaits the DAO lookup, caches any hit and rebinds position.
     * Example: the first bind of a video returns null and its progress stays hidden; once the
     * lookup finds a record, notifyItemChanged triggers a second bind that reads it from
     * playedMedia.
     */
    private fun getPlayedMedia(path: String, position: Int): PlaybackProgress? {
        if (playedMedia.containsKey(path)) {
            return playedMedia[path]
        }
        if (loadingPaths.contains(path)) {
            return null // Already loading
        }
        // Launch async load
        CoroutineScope(Dispatchers.Main).launch {
            val item = WebVideoCasterApplication.getDao().getPlayedMediaByAddressAsync(path)
            loadingPaths.add(path) // Mark as attempted
            if (item != null) {
                playedMedia[path] = item
                notifyItemChanged(position)
            }
        }
        return null
    }

    /**
     * getItemId is not overridden, so rows are identified only by position.
     */
    init {
        setHasStableIds(false)
    }

    /**
     * Checks whether this view holder is still bound to the original position it was bound for.
     *
     * @param holder   the holder to be tested.
     * @param position the original position for that holder.
     * @return `true` if the holder is still bound to [position].
     */
    private fun isPositionBound(holder: MediaViewHolder, position: Int): Boolean {
        var currentPosition = holder.adapterPosition
        // The ad adapter may move items around on screen, so we need to account for this.
        val adAdapter = listener.getAdAdapter()
        // Without this mapping, the holder's on-screen position would be compared with position,
        // which is an index into files.
        if (adAdapter != null) {
            currentPosition = adAdapter.getOriginalPosition(currentPosition)
        }
        return currentPosition == position
    }

    /**
     * Checks whether the given list uses the grid layout or not.
     *
     * @param view the list to be tested.
     * @return `true` if the list uses a grid layout, `false` otherwise.
     */
    private fun isGridLayout(view: RecyclerView): Boolean {
        return view.layoutManager is GridLayoutManager
    }

    /**
     * Loads the correct icon into [holder] based on the [MediaInfo.MediaType].
     *
     * @param holder the view holder for which we set the icon.
     * @param position the item position for which we set the icon.
     * @param mediaType the [MediaInfo.MediaType] to be used.
     */
    private fun setIconForType(holder: MediaViewHolder, position: Int, mediaType: MediaInfo.MediaType) {
        // Keeps a late failure or clear from an earlier Glide request from replacing the poster of
        // a holder that has since been recycled for another file.
        if (!isPositionBound(holder, position)) {
            return
        }
        when (mediaType) {
            // Media types not listed leave the poster unchanged.
            MediaInfo.MediaType.IMAGE -> holder.poster.setImageResource(2131231620)
            MediaInfo.MediaType.VIDEO -> holder.poster.setImageResource(2131231945)
            MediaInfo.MediaType.AUDIO -> holder.poster.setImageResource(R.drawable.mbridge_cm_forward_disabled)
            else -> {}
        }
    }

    override fun getItemCount(): Int {
        return files.size
    }

    /**
     * The header test runs before the file is inspected, so files[0] is a header whenever
     * hasHeader is set. Directories are tested before the media check; anything left over becomes
     * a document.
     */
    override fun getItemViewType(position: Int): Int {
        if (hasHeader && position == 0) {
            return VIEW_TYPE_HEADER
        }
        val file = files[position]
        if (file.isDirectory) {
            return VIEW_TYPE_FOLDER
        } else if (isMediaFile(file)) {
            return VIEW_TYPE_FILE
        }
        // For documents and any other file type.
        return VIEW_TYPE_DOCUMENT
    }

    /**
     * Styling is reapplied on every bind because holders are recycled between view types and
     * between grid and list modes, and stale margins or colours would otherwise remain.
     */
    override fun onBindViewHolder(abstractHolder: MediaViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        val file = files[position]
        // These casts need item layouts whose parent produces MarginLayoutParams; any other params
        // type throws ClassCastException here.
        val posterParams =
            abstractHolder.poster.layoutParams as ViewGroup.MarginLayoutParams
        val itemParams =
            abstractHolder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        val menuButton = abstractHolder.menuButton

        // Apply specific layouts between grid and list
        if (isGridLayout(recyclerView)) {
            // Grid mode uses the card background, no poster margins, and a square poster sized by
            // the same dimension that thumbnailSize uses in grid mode.
            abstractHolder.itemView
                .setBackgroundColor(ContextCompat.getColor(context, R.color.tablet_item_card_background))

            posterParams.topMargin = 0
            posterParams.bottomMargin = 0
            posterParams.height =
                context.resources.getDimensionPixelSize(R.dimen.m3_card_elevated_elevation)
            posterParams.width =
                context.resources.getDimensionPixelSize(R.dimen.m3_card_elevated_elevation)

            itemParams.leftMargin = 0

            if (menuButton != null) {
                val menuParams = menuButton.layoutParams
                (menuParams as ViewGroup.MarginLayoutParams).rightMargin = 0
            }
        } else {
            // In list mode the header row gets its own background and no left indent, while every
            // other row is indented.
            if (viewType == VIEW_TYPE_HEADER) {
                abstractHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.quick_shortcut_background))
                itemParams.leftMargin = 0
            } else {
                abstractHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.window_background))
                itemParams.leftMargin =
                    context.resources.getDimensionPixelSize(R.dimen.m3_btn_translation_z_hovered)
            }
            // List-mode poster margins and a square size matching the list-mode thumbnailSize
            // dimension.
            posterParams.topMargin =
                context.resources.getDimensionPixelSize(R.dimen.m3_card_dragged_z)
            posterParams.bottomMargin =
                context.resources.getDimensionPixelSize(R.dimen.m3_card_dragged_z)
            posterParams.height =
                context.resources.getDimensionPixelSize(R.dimen.m3_card_elevated_dragged_z)
            posterParams.width =
                context.resources.getDimensionPixelSize(R.dimen.m3_card_elevated_dragged_z)

            if (menuButton != null) {
                val menuParams = menuButton.layoutParams
                (menuParams as ViewGroup.MarginLayoutParams).rightMargin =
                    context.resources.getDimensionPixelSize(R.dimen.mtrl_slider_label_radius)
            }
        }

        // Set correspondent values for the elements.
        when (viewType) {
            VIEW_TYPE_HEADER -> {
                val holder = abstractHolder as FolderViewHolder
                // Builds "../parent/name", or "../name" when the parent's name is empty, or "/"
                // when there is no parent. Example: /storage/Music gives "../storage/Music";
                // /storage has parent "/" with an empty name and gives "../storage"; "/" itself
                // gives "/".
                var ret = file.name
                if (file.parentFile != null) {
                    val dirName = file.parentFile!!.name
                    ret = "../" + if (!TextUtils.isEmpty(dirName)) {
                        "$dirName/$ret"
                    } else {
                        ret
                    }
                } else {
                    ret = "/"
                }

                holder.title.text = ret
            }

            VIEW_TYPE_FOLDER -> {
                val holder = abstractHolder as FolderViewHolder
                holder.title.text = file.name
            }

            VIEW_TYPE_FILE, VIEW_TYPE_DOCUMENT -> {
                val holder = abstractHolder as FileViewHolder

                // Set Progress
                val playItem = getPlayedMedia(file.absolutePath.toString(), position)
                // Both values default to -1 when nothing is cached. If both are positive, the
                // played and total times are formatted together; with only a duration, the total
                // time is shown; otherwise the text is hidden, so a recycled holder never keeps
                // another file's progress.
                val lastPosition = playItem?.lastPosition ?: -1L
                val duration = playItem?.duration ?: -1L
                if (lastPosition > 0 && duration > 0) {
                    val progress = context.getString(R.string.played_progress_video_list_item, DateUtils.convertLongMillisToStrTime(lastPosition), DateUtils.convertLongMillisToStrTime(duration))
                    holder.progressText.text = progress
                    holder.progressText.visibility = View.VISIBLE
                } else if (duration > 0) {
                    holder.progressText.visibility = View.VISIBLE
                    holder.progressText.text = DateUtils.convertLongMillisToStrTime(duration)
                } else {
                    holder.progressText.visibility = View.GONE
                }

                // Set the file name.
                holder.title.text = file.name

                // Media type used for the fallback icon
                val mediaType =
                    MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(null, file.name)

                // Load and apply the respective image/poster if there is any.
                if (viewType != VIEW_TYPE_DOCUMENT) {

                    // Runs in a coroutine because createThumbnailUrlSuspend suspends, and skips
                    // the load when PlaybackHelper reports the context is no longer alive. The
                    // target receives holder and position so a result that arrives after recycling
                    // can be detected.
                    CoroutineScope(Dispatchers.Main).launch {
                        if (PlaybackHelper.isContextAlive(context)) {
                             val address =
                                createThumbnailAddress(file, this@ExplorerListAdapter.thumbnailSize)
                            if (address != null) {
                                Glide.with(context)
                                    .asBitmap()
                                    .load(
                                        PlaybackHelper.createThumbnailUrlSuspend(
                                            address,
                                            true
                                        )
                                    )
                                    .into(
                                        ThumbnailTarget(
                                            this@ExplorerListAdapter,
                                            holder,
                                            position,
                                            mediaType!!
                                        )
                                    )
                            }
                        }
                    }

                    // Media rows show the menu at full opacity, and document rows hide it and are
                    // dimmed to 0.54. Both branches set both values so recycled holders do not
                    // keep the other state.
                    if (holder.menuButton != null) {
                        holder.menuButton.visibility = View.VISIBLE
                    }
                    holder.itemView.alpha = 1f
                } else {
                    if (holder.menuButton != null) {
                        holder.menuButton.visibility = View.GONE
                    }
                    holder.itemView.alpha = 0.54f
                }
            }
        }
    }

    /**
     * Each view type gets its own layout. FILE and DOCUMENT layouts both produce FileViewHolder,
     * and HEADER and FOLDER layouts both produce FolderViewHolder, matching the casts in
     * onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        if (viewType == VIEW_TYPE_FILE) {
            val view =
                LayoutInflater.from(parent.context).inflate(2131558546, parent, false)
            return FileViewHolder(view)
        } else if (viewType == VIEW_TYPE_HEADER) {
            val view =
                LayoutInflater.from(parent.context).inflate(2131558549, parent, false)
            return FolderViewHolder(view)
        } else if (viewType == VIEW_TYPE_FOLDER) {
            val view =
                LayoutInflater.from(parent.context).inflate(2131558547, parent, false)
            return FolderViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.context).inflate(2131558550, parent, false)
            return FileViewHolder(view)
        }
    }

    /**
     * Looks up the views shared by every row layout. menuButton and infoView are nullable because
     * not every layout contains them. Taps on the item layout and on the menu button go to the
     * subclass's onClick with the tapped view. A long press only starts the title marquee and
     * consumes the event.
     */
    abstract inner class MediaViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val poster: AppCompatImageView
        val title: AppCompatTextView
        val menuButton: AppCompatImageView?
        private val itemLayout: View
        private val infoView: View?

        init {
            val layout = itemView.findViewById<View>(R.id.explorer_item_layout)
            poster = itemView.findViewById(R.id.thumbnail)
            title = itemView.findViewById(R.id.title)
            menuButton = itemView.findViewById(R.id.menu_button)
            itemLayout = itemView.findViewById(R.id.explorer_item_layout)
            infoView = itemView.findViewById(R.id.main_layout)
            layout.setOnClickListener(this)
            if (menuButton != null) {
                menuButton.setOnClickListener(this)
            }
            layout.setOnLongClickListener {
                UiUtils.enableMarquee(title)
                true
            }
        }
    }

    /**
     * Only the item layout reacts. The position is mapped back through the ad adapter, and a
     * negative result, such as RecyclerView's -1 for an unbound holder, is logged and ignored. The
     * boolean tells the listener whether the tapped row was the header.
     */
    inner class FolderViewHolder(v: View) : MediaViewHolder(v) {
        override fun onClick(v: View) {
            if (v.id == R.id.explorer_item_layout) {
                var position = adapterPosition
                val adAdapter = listener.getAdAdapter()
                if (adAdapter != null) {
                    position = adAdapter.getOriginalPosition(position)
                }
                if (position < 0) {
                    AppUtils.logException(Exception("Odd original position of $position"))
                    return
                }
                val file = files[position]
                listener.onNavigate(file.absolutePath, itemViewType == VIEW_TYPE_HEADER)
            }
        }
    }

    inner class FileViewHolder(v: View) : MediaViewHolder(v) {
         /**
          * Looked up for both file layouts, and written by onBindViewHolder for media and document
          * rows alike.
          */
         val progressText: TextView = itemView.findViewById<TextView>(R.id.recentProgress)

        /**
         * Document rows ignore taps entirely, including the menu button.
         */
        override fun onClick(v: View) {
            if (itemViewType == VIEW_TYPE_DOCUMENT) {
                return
            }

            WebVideoCasterApplication.isBrowserAvailable(context)

            // Grab the file index of this item for retrieval of the file object.
            var position = adapterPosition
            val adAdapter = listener.getAdAdapter()
            if (adAdapter != null) {
                position = adAdapter.getOriginalPosition(position)
            }
            if (position < 0) {
                AppUtils.logException(Exception("Odd original position of $position"))
                return
            }
            val file = files[position]

            // Create the right type of item.
            val video = createVideoItem(files, file, null)
            if (listener == null) {
                AppUtils.logException(NullPointerException("Listener is null"))
                return
            }

            // A tap on the row asks the listener to play the item, and the menu button opens a
            // popup instead.
            when (v.id) {
                R.id.explorer_item_layout -> listener.onPlayVideo(
                    video,
                    file.absolutePath,
                    poster
                )

                R.id.menu_button -> {
                    val popup = PopupMenu(context, v)
                    val inflater = popup.menuInflater
                    inflater.inflate(R.menu.local_explorer_file_menu, popup.menu)
                    // play_with passes the first entry of video.otherSources to onSourceSelected,
                    // and open_with passes the video and path to onAddToQueue; any other menu item
                    // returns false and is not consumed.
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.play_with -> {
                                listener.onSourceSelected(video, video.otherSources[0])
                                return@setOnMenuItemClickListener true
                            }

                            R.id.open_with -> {
                                listener.onAddToQueue(video, file.absolutePath)
                                return@setOnMenuItemClickListener true
                            }
                        }
                        false
                    }
                    popup.show()
                }

                else -> {}
            }
        }
    }

    /**
     * Holds the adapter and holder weakly, so a pending Glide request does not keep them
     * reachable. position is the files index at request time and is compared again when the result
     * arrives.
     */
    private class ThumbnailTarget(
        adapter: ExplorerListAdapter,
        holder: FileViewHolder,
        position: Int,
        private val mediaType: MediaInfo.MediaType
    ) : SimpleTarget<Bitmap>() {
        private val adapterRef = WeakReference(adapter)
        private val holderRef = WeakReference(holder)
        private val position: Int = position

        /**
         * If the holder still shows position, the bitmap is center-cropped to a thumbnailSize
         * square; for example, a 640x360 bitmap with thumbnailSize 120 becomes 120x120. Otherwise
         * that position is rebound on the UI thread, so its row starts a fresh request.
         */
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val adapter = adapterRef.get()
            val holder = holderRef.get()
            if (adapter != null && holder != null) {
                if (adapter.isPositionBound(holder, position)) {
                    val smallerSize = adapter.thumbnailSize
                    val scaledBitmap = ThumbnailUtils.extractThumbnail(resource, smallerSize, smallerSize)
                    holder.poster.setImageBitmap(scaledBitmap)
                } else {
                    // Asynchronously update view so the current position is up-to-date.
                    UiUtils.runOnUiThread { adapter.notifyItemChanged(position) }
                }
            }
        }

        /**
         * Falls back to the media-type icon; setIconForType checks the binding again before
         * drawing.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            super.onLoadFailed(errorDrawable)
            applyIcon()
        }

        /**
         * A cleared request also falls back to the icon, so the poster does not keep an image
         * Glide has released.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
            super.onLoadCleared(placeholder)
            applyIcon()
        }

        /**
         * Does nothing once either weak reference has been collected.
         */
        private fun applyIcon() {
            val adapter = adapterRef.get()
            val holder = holderRef.get()
            if (adapter != null && holder != null) {
                adapter.setIconForType(holder, position, mediaType)
            }
        }
    }
}
