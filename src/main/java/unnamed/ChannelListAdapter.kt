/*
 * Shows a browsable tree of IPTV media items in a RecyclerView. ChannelGroup rows open their
 * contained items, and Channel rows are played, opened in a browser or opened as a nested list
 * through ChannelEventListener. Navigation state is currentItems plus a stack of the lists above
 * it. While that stack is non-empty, position 0 is a synthetic back row and every other position
 * shifts down by one, and getItemCount, getItemAt and isBackRow must agree on this.
 * ChannelViewHolder.onClick maps ad-adjusted positions back, lets popParents handle the back row,
 * and then descends or dispatches; buildRequest turns a Channel into a WebVideo with its playback
 * queue.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.connectsdk.core.MediaInfo
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.bigscreen.iptv.IPTVChannelActivity
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.bratavex.utils.iptv.m3uparser.ContentType
import com.sollano.adsforcast.R
import java.util.Stack

class ChannelListAdapter(
        val context: IPTVChannelActivity,
        val iptvListAddress: String,
        passedItems: List<MediaItem>,
        passedParents: Stack<List<MediaItem>>?,
        val listener: ChannelEventListener
) : RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder>() {

    lateinit var currentItems: List<MediaItem>
    /**
     * Starts as an empty stack, so in practice it is non-null; hasParents treats null and empty
     * alike.
     */
    private var parents: Stack<List<MediaItem>>? = Stack()

    init {
        CastController.getInstance(null)
        currentItems = passedItems
        // A non-empty passedParents is adopted as the same Stack object, so pushes and pops made
        // here are visible to whoever passed it in; an empty one is ignored.
        if (passedParents != null && passedParents.isNotEmpty()) parents = passedParents
    }

    private fun hasParents() = !parents.isNullOrEmpty()

    /**
     * Only position 0 can be the back row, and only while a parent list exists.
     */
    private fun isBackRow(position: Int) = position == 0 && hasParents()

    /**
     * forward is true when descending into a group and false when returning to a parent, and the
     * listener receives it along with the new list.
     */
    private fun refreshView(forward: Boolean) {
        this.notifyDataSetChanged()
        listener.notifyDataChanged(currentItems, forward)
    }

    /**
     * Replaces the visible list without touching the parent stack and without calling the
     * listener, unlike refreshView.
     */
    fun updateItems(foundItems: List<MediaItem>) {
        this.currentItems = foundItems
        notifyDataSetChanged()
    }

    /**
     * Maps an adapter position to an index in currentItems by skipping the back row. With parents
     * present and three items, getItemCount is 4 and position 2 reads currentItems[1]. Position 0
     * with parents still reads index 0, so callers check isBackRow first.
     */
    protected fun getItemAt(position: Int): MediaItem? {
        var location = position
        if (hasParents() && location > 0) location--
        return currentItems[location]
    }

    /**
     * Returns true only for the back row, after restoring the most recently pushed list and
     * refreshing with forward = false. Callers use the result to stop further click handling.
     */
    protected fun popParents(position: Int): Boolean {
        if (isBackRow(position)) {
            val parents = this.parents
            if (parents != null) {
                currentItems = parents.pop()
                refreshView(false)
                return true
            }
        }
        return false
    }

    /**
     * Passing position 0 means a pop happens only if a back row exists; with an empty stack this
     * returns false and nothing changes.
     */
    fun goBack() = popParents(0)

    override fun getItemCount(): Int {
        var baseCount = currentItems.size
        // One extra row for the back entry.
        if (hasParents()) baseCount++
        return baseCount
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        if (isBackRow(position)) {
            // The back row has no title or subtitle, a dimmed vector icon at 54% alpha and a
            // hidden menu button.
            bindRow(holder, null, null, VectorDrawableCompat.create(context.resources, 2131231623, context.theme), .54f, false)
        } else {
            val media = getItemAt(position)
            if (media != null) {
                var subtitle: String? = null
                // Only Channel rows get a visible menu button; groups and any other item type hide
                // it.
                val clickable = (media is Channel)
                val image = media.imageUrl
                if (media is Channel) {
                    subtitle = media.url
                } else if (media is ChannelGroup) {
                    // Group rows show their item count through a formatted string resource.
                    subtitle = context.getString(R.string.Media2_Widget_EmbeddedTransportControlsButton_Rew, media.count.toString())
                }
                var title: String = media.name
                if (TextUtils.isEmpty(title)) {
                    title = context.getString(R.string.channel_name_not_available)
                }

                // A generated text icon built from the title is shown directly when there is no
                // image, and is the Glide placeholder when there is one.
                val icon = TextIconFactory.create(context, title)
                // Clearing any pending Glide request stops a recycled view from later receiving an
                // image that was loading for the row it showed before.
                if (image == null) Glide.with(context).clear(holder.binding.icon)
                bindRow(holder, subtitle, title, icon, 1f, clickable)
                if (image != null) {
                    val options = RequestOptions().placeholder(icon)
                    Glide.with(context).load(image).apply(options).into(holder.binding.icon)
                }
            } else {
                AppUtils.logException(Exception("Got null video for position $position with items ${currentItems.size} and item at position ${getItemAt(position) == null}"))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = ChannelItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ChannelViewHolder(view)
    }

    protected fun bindRow(holder: ChannelViewHolder, video: String?, label: String?, icon: Drawable?, iconAlpha: Float, menuVisible: Boolean) {
        holder.binding.icon.alpha = iconAlpha
        holder.binding.title.text = label
        holder.binding.subtitle.text = video
        holder.binding.icon.setImageDrawable(icon)
        UiUtils.setVisibleAll(menuVisible, holder.binding.menuButton)
    }

    inner class ChannelViewHolder(val binding: ChannelItemBinding)
        : RecyclerView.ViewHolder(binding.root), View.OnClickListener {

        init {
            // The row and its menu button share this listener, and onClick tells them apart by
            // view id.
            binding.itemLayout.setOnClickListener(this)
            binding.menuButton.setOnClickListener(this)
            binding.itemLayout.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    // A long click starts scrolling the title and subtitle text and consumes the
                    // event, so no ordinary click follows it.
                    UiUtils.enableMarquee(binding.title)
                    UiUtils.enableMarquee(binding.subtitle)
                    return true
                }
            })
        }

        override fun onClick(v: View) {

            // When ads are interleaved, the adapter position counts ad rows too, so it is
            // translated back to this adapter's own position before use.
            val adapter = listener.getAdAdapter()
            val position =
                    if (adapter == null)
                        adapterPosition
                    else
                        adapter.getOriginalPosition(adapterPosition)

            if (position < 0) {
                AppUtils.logException(Exception("Odd original position of $position")); return
            }
            // The back row is handled first; any other position falls through to a real item.
            if (popParents(position)) return

            val video = getItemAt(position)

            if (video == null) {
                Log.w(TAG, "List is null")
                AppUtils.logException(Exception("Video is null at $position and adapter pos ${adapterPosition} with items ${currentItems.size}")); return
            }

            if(listener == null)
            {
                AppUtils.logException(NullPointerException("Listener is null"))
                return
            }

            when (v.id) {
                // A group click saves the current list on the stack and shows the group's items,
                // which also makes the back row appear.
                2131362413 -> if (video is ChannelGroup) {
                    parents?.push(currentItems)
                    currentItems = video.containedItems
                    refreshView(true)
                } else if (video is Channel) {
                    when (video.type) {
                        ContentType.PLAYLIST_RSS -> {
                            // The current list is pushed, but currentItems stays unchanged here;
                            // the listener receives the stack and shows the nested list itself.
                            parents?.push(currentItems)
                            listener.openChannelList(video, parents)
                        }
                        ContentType.HTML -> listener.openInBrowser(video)
                        else -> {
                            // The index is the channel's place in currentItems, so the playback
                            // queue starts at the clicked channel.
                            val request = buildRequest(video, currentItems.indexOf(video), iptvListAddress, currentItems)
                            listener.playChannel(request, video.url, binding.icon)
                        }
                    }
                }
                // Casts the item to Channel and builds a popup whose play_live_stream entry is
                // hidden for HTML and PLAYLIST_RSS channels.
                2131362414 -> {
                    val channel = video as Channel
                    val popup = PopupMenu(context, v)
                    val inflater = popup.menuInflater
                    inflater.inflate(2131623942, popup.menu)
                    val addToPlaylist = popup.menu.findItem(R.id.play_live_stream)
                    val type = channel.type
                    addToPlaylist.isVisible = !(type == ContentType.HTML || type == ContentType.PLAYLIST_RSS)
                    val request = buildRequest(channel, currentItems.indexOf(channel), iptvListAddress, currentItems)
                    popup.setOnMenuItemClickListener(MenuItemClickListener(this@ChannelListAdapter, request, channel))
                    // The popup is shown only while the activity is still alive.
                    if (UiUtils.isActivityAlive(context)) popup.show()
                }
            }
        }
    }

    companion object {

        private val TAG = ChannelListAdapter::class.java.name

        /**
         * The media type and mime are guessed from the URL's file extension, and the URL is added
         * as a source with that mime. A subtitle is attached only when its URL is non-blank. A
         * PlaybackQueue is attached only when list is non-null and index is not negative, so a
         * channel missing from the list (indexOf returns -1) gets no queue.
         */
        fun buildRequest(channel: Channel, index: Int, iptvListAddress: String, list: List<MediaItem>?): WebVideo {

            val image = channel.imageUrl
            val videoURL = channel.url
            val newMime = MediaTypeUtils.guessMimeType(FileUtils.getFileExtension(videoURL))
            val request = WebVideo(MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(newMime, videoURL), image, false, iptvListAddress, channel.name, "iptv")

            val subtitleUrl = channel.subtitleUrl

            if (subtitleUrl != null && subtitleUrl.isNotBlank()) {
                request.putSubtitle(subtitleUrl, null)
            }

            request.addSource(videoURL, newMime, -1L)
            if (list != null && index >= 0) request.playbackQueue = PlaybackQueue(list, index, iptvListAddress)

            return request
        }
    }
}
