/*
 * Shows a list of image files read from a cursor whose column 0 holds file paths, with one
 * thumbnail and name per row. Binding moves the shared cursor to the row, shows the file name and
 * starts an asynchronous Glide load of a thumbnail URL built by ThumbnailServlet. On click, the
 * holder maps the displayed position back to a cursor row through the listener's ad adapter and
 * builds a WebVideo for that image. It then hands the WebVideo to the listener, either directly or
 * through a popup menu. Both binding and clicks reposition the same cursor, so each reads column 0
 * right after moveToPosition.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.connectsdk.core.MediaInfo
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.sollano.adsforcast.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImagesListAdapter(
    val context: Context,
    recyclerView: RecyclerView,
    private val cursor: Cursor,
    private val listener: ImageListListener
) : RecyclerView.Adapter<ImagesListAdapter.ImageViewHolder>() {

    /**
     * Pixel size requested for row thumbnails, read once from resources in init.
     */
    private val thumbnailSize: Int

    init {
        // Without stable ids, holders are matched by position only, which is why the async
        // thumbnail callbacks re-check the position before changing a holder.
        setHasStableIds(false)
        thumbnailSize = context!!.resources.getDimensionPixelSize(R.dimen.m3_navigation_item_shape_inset_bottom)
    }

    /**
     * A closed cursor counts as empty: getItemCount returns 0, and binding and clicks return early
     * instead of reading it.
     */
    private fun isCursorUnavailable(): Boolean {
        return (cursor == null) || cursor.isClosed
    }

    /**
     * adapterPosition counts rows as displayed, which may include rows inserted by the listener's
     * ad adapter, so it is mapped back to a cursor index before comparing. For example, if
     * getOriginalPosition turns displayed 5 into 4, a holder bound for cursor row 4 still matches.
     */
    private fun isPositionMatch(holder: ImageViewHolder?, position: Int): Boolean {
        var visualPosition = holder!!.adapterPosition
        val adapterImpl = listener.getAdAdapter()
        if (adapterImpl != null) {
            visualPosition = adapterImpl.getOriginalPosition(visualPosition)
        }
        return (visualPosition == position)
    }

    /**
     * Runs when a thumbnail fails to load, and only if the holder still shows the same row: it
     * shows the play icon centered on a grey background.
     */
    private fun highlightIfMatch(holder: ImageViewHolder?, position: Int) {
        if (isPositionMatch(holder, position)) {
            holder!!.thumbnailView.setImageResource(R.drawable.ic_graphic_play)
            holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER)
            holder.thumbnailView.setBackgroundColor(ContextCompat.getColor(context!!, com.connectsdk.R.color.grey_300))
        }
    }

    override fun getItemCount(): Int {
        return if (isCursorUnavailable()) 0 else cursor!!.getCount()
    }

    /**
     * Each logTiming call reports time elapsed since t, so the labels show cumulative cost through
     * the bind steps.
     */
    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val t = System.currentTimeMillis()
        if (isCursorUnavailable()) {
            return
        }
        logTiming(t, "checkClosed")

        // The cursor is shared with onClick, so the path is read straight after moving, before
        // anything else can reposition it.
        cursor!!.moveToPosition(position)
        logTiming(t, "move")

        val path = cursor.getString(0)
        logTiming(t, "getpath")

        val imgFile = File(path)
        logTiming(t, "file")
        holder!!.nameView.text = imgFile.name
        logTiming(t, "name")

        val imageUrl = imgFile.absolutePath

        logTiming(t, "thumnail address")

        if (imageUrl != null) {
            val thumbnailUrl: String? = ThumbnailServlet.buildThumbnailUrl(imageUrl, thumbnailSize, true)

            logTiming(t, "glide")

            // Only proceed if we have a valid URL
            if (thumbnailUrl != null && !thumbnailUrl.isBlank()) {
                // Runs on the main dispatcher because createThumbnailUrlSuspend suspends and Glide
                // targets touch views. The scope is not tied to any lifecycle, so the context is
                // checked first.
                CoroutineScope(Dispatchers.Main).launch {
                    if (!PlaybackHelper.isContextAlive(context)) {
                        return@launch
                    }
                    val options = RequestOptions().centerCrop()
                    val builder = Glide.with(context).asBitmap()
                    val model = PlaybackHelper.createThumbnailUrlSuspend(thumbnailUrl, true)
                    builder.load(model).apply(options).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // By the time the bitmap arrives, the holder may have been recycled
                            // for another row, and this check keeps a stale image off it.
                            if (isPositionMatch(holder, position)) {
                                setThumbnailBitmap(resource, holder)
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            highlightIfMatch(holder, position)
                        }
                    })
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_image_list_item, parent, false)
        return ImageViewHolder(view)
    }

    /**
     * Logs only when debug logging is on, as milliseconds since startMs under the given label.
     */
    protected fun logTiming(startMs: Long, label: String) {
        if (DebugFlags.isDebugEnabled()) {
            val endTime = System.currentTimeMillis()
            Log.i(logTag, "Img timing - " + label + " " + (endTime - startMs))
            System.currentTimeMillis()
        }
    }

    /**
     * Sets center-crop on black, which also undoes the centered icon and grey background that
     * highlightIfMatch may have left on a reused holder.
     */
    protected fun setThumbnailBitmap(bmp: Bitmap?, holder: ImageViewHolder) {
        holder!!.thumbnailView.setImageBitmap(bmp)
        holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP)
        holder.thumbnailView.setBackgroundColor(ContextCompat.getColor(context!!, com.connectsdk.R.color.black))
    }

    /**
     * Clicks on both the row and the menu button go to onClick. A long press on the row turns on
     * the marquee for the name so long names can scroll.
     */
    inner class ImageViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val thumbnailView: AppCompatImageView
        val nameView: TextView
        private val menuButton: AppCompatImageView
        private val layoutView: View

        init {
            thumbnailView = itemView.findViewById<AppCompatImageView>(R.id.image_thumbnail)
            nameView = itemView.findViewById<TextView>(R.id.image_name)
            menuButton = itemView.findViewById<AppCompatImageView>(R.id.menu_image_item)
            layoutView = itemView.findViewById(R.id.image_layout)
            menuButton.setOnClickListener(this)
            layoutView.setOnClickListener(this)
            layoutView.setOnLongClickListener { button: View? ->
                UiUtils.enableMarquee(nameView)
                true
            }
        }

        override fun onClick(view: View) {
            WebVideoCasterApplication.isBrowserAvailable(
                (context)!!
            )

            // translate the adapter position to the cursor position
            var position = getAdapterPosition()
            val adapterImpl = listener.getAdAdapter()
            if (adapterImpl != null) {
                position = adapterImpl.getOriginalPosition(position)
            }
            // A negative position, such as RecyclerView.NO_POSITION (-1) for a detached holder, is
            // logged and the click is ignored.
            if (position < 0) {
                AppUtils.logException(java.lang.Exception("Odd original position of " + position))
                return
            }

            if (isCursorUnavailable()) {
                return
            }

            cursor!!.moveToPosition(position)
            val imagePath = cursor.getString(0)

            val imgFile = File(imagePath)
            val path = imgFile.absolutePath
            // The next/previous handler gets the cursor and this row's index so playback can step
            // to neighbouring images.
            val rm: WebVideo = createWebVideo(path, ImagesNextPreviousHandler(cursor, position))

            if (listener == null) {
                AppUtils.logException(java.lang.NullPointerException("Listener is null"))
                return
            }
            when (view.getId()) {
                R.id.menu_image_item -> {
                    val menu = PopupMenu(context!!, view)
                    val inflater = menu.menuInflater
                    inflater.inflate(R.menu.image_menu, menu.menu)
                    menu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item: MenuItem? ->
                        when (item!!.getItemId()) {
                            R.id.action_play_image -> {
                                // Play passes the first entry of otherSources as the selected
                                // source.
                                listener.onSourceSelected(rm, rm.otherSources[0])
                                return@OnMenuItemClickListener true
                            }

                            R.id.action_details -> {
                                listener.onAddToQueue(rm, imgFile.absolutePath)
                                return@OnMenuItemClickListener true
                            }
                        }
                        return@OnMenuItemClickListener false
                    })
                    menu.show()

                }

                // Tapping the row itself plays the image and passes the thumbnail view along to
                // the listener.
                R.id.image_layout -> listener.onPlayVideo(rm, path, thumbnailView)
            }

        }
    }

    companion object {
        private val logTag: String = ImagesListAdapter::class.java.getName()

        /**
         * A non-positive size falls back to ThumbnailServlet's default. createWebVideo passes -1,
         * so WebVideo thumbnails always use that default rather than the adapter's dimension.
         */
        private fun buildThumbnailAddress(file: File, thumbnailSize: Int): String {
            var thumbnailSize = thumbnailSize
            if (thumbnailSize <= 0) {
                thumbnailSize = ThumbnailServlet.getThumbnailSize()
            }
            return ThumbnailServlet.buildThumbnailUrl(file.absolutePath, thumbnailSize, true)
        }

        /**
         * Guesses the MIME type from the file extension, titles the item with the base file name
         * and tags it "local". It then attaches the queue handler and a single source whose size
         * is File.length, which is 0 for a missing file.
         */
        fun createWebVideo(videoURL: String, r: ImagesNextPreviousHandler): WebVideo {
            val file = File(videoURL)
            val mimeType = MediaTypeUtils.guessMimeType(FileUtils.getFileExtension(videoURL))
            val rm = WebVideo(
                MediaInfo.MediaType.IMAGE, buildThumbnailAddress(
                    file,
                    -1
                ), false, null, FileUtils.getBaseName(file.name), "local"
            )
            rm.playbackQueue = r
            rm.addSource(videoURL, mimeType, file.length())
            return rm
        }
    }
}
