package unnamed

import com.bratavex.utils.iptv.m3uparser.ContentType

/**
 * Next/previous for a video started from an IPTV list: the neighbouring playable channels of the
 * same list level. Groups and channels that are pages or playlists are skipped.
 */
class PlaybackQueue(
    private val items: List<MediaItem>,
    private val index: Int,
    private val listAddress: String
) : WebVideo.PlaybackQueue {

    private fun find(step: Int): Int {
        var i = index + step
        while (i >= 0 && i < items.size) {
            val item = items[i]
            if (item is Channel && item.type != ContentType.HTML && item.type != ContentType.PLAYLIST_RSS) return i
            i += step
        }
        return -1
    }

    private fun build(i: Int): WebVideo? =
        if (i < 0) null else ChannelListAdapter.buildRequest(items[i] as Channel, i, listAddress, items)

    override suspend fun hasNext(): Boolean = find(1) >= 0

    override suspend fun next(manual: Boolean): WebVideo? = build(find(1))

    override suspend fun hasPrevious(): Boolean = find(-1) >= 0

    override suspend fun previous(): WebVideo? = build(find(-1))
}
