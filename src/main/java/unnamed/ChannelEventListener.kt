package unnamed

import android.widget.ImageView
import com.mopub.nativeads.MoPubRecyclerAdapter
import java.util.Stack

/** What a channel row of ChannelListAdapter asks of its screen (IPTVChannelActivity). */
interface ChannelEventListener {
    /** The ad wrapper around the list, used to map row positions back to adapter positions. */
    fun getAdAdapter(): MoPubRecyclerAdapter?
    /** Marks the video busy and plays it. */
    fun playChannelBusy(rm: WebVideo, url: String)
    fun playChannel(rm: WebVideo, url: String, itemIcon: ImageView?)
    /** Opens a channel that is itself a playlist; stack leads back to the current level. */
    fun openChannelList(channel: Channel, stack: Stack<List<MediaItem>>?)
    /** The shown level changed; updateAll when a whole new level is shown. */
    fun notifyDataChanged(currentChannels: List<MediaItem>, updateAll: Boolean)
    fun loadSourceInfo(rm: WebVideo, source: WebVideo.OtherSource)
    fun addToQueue(rm: WebVideo, url: String)
    fun openInBrowser(item: Channel)
}
