/*
 * Sends each chosen menu entry to the adapter's listener with this row's request and channel, and
 * reports whether the entry was handled.
 */
package unnamed

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.bratavex.mirroring.bigscreen.R

/** The overflow menu of a channel row: play, add to a playlist, open in the browser, subtitles. */
class MenuItemClickListener(
    private val adapter: ChannelListAdapter,
    private val request: WebVideo,
    private val channel: Channel
) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val listener = adapter.listener
        when (item.itemId) {
            R.id.channel_play -> listener.playChannelBusy(request, channel.url)
            R.id.play_live_stream -> listener.addToQueue(request, channel.url)
            R.id.channel_open_browser -> listener.openInBrowser(channel)
            // When getOther(0) gives no value, the listener is not called and false is returned,
            // which leaves the click unhandled.
            R.id.channel_subtitles -> listener.loadSourceInfo(request, request.getOther(0) ?: return false)
            else -> return false
        }
        // Every matched id ends here and marks the click as consumed.
        return true
    }
}
