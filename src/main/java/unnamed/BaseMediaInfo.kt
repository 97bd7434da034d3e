package unnamed

import com.connectsdk.core.ImageInfo
import com.connectsdk.core.MediaInfo
import com.connectsdk.core.TrackInfo

/**
 * A MediaInfo the app casts: it carries the position to start from, a duration the device may
 * fill in (negative while unknown), what the title parses to for subtitle search, and its place in
 * a queue, so the player can go to the next or previous item.
 */
abstract class BaseMediaInfo(
    url: String,
    mimeType: String,
    type: MediaInfo.MediaType,
    title: String,
    description: String?,
    images: List<ImageInfo>?,
    audioTracks: List<TrackInfo>?,
    textTracks: List<TrackInfo>?
) : MediaInfo(url, mimeType, type, title, description, images, audioTracks, textTracks) {

    abstract var position: Long

    var duration: Long = -1

    abstract val subtitleLabel: String?
    abstract val show: String?
    abstract val season: Int?
    abstract val episode: Int?
    abstract val year: String?

    abstract suspend fun hasNext(): Boolean
    abstract suspend fun hasPrevious(): Boolean
    abstract suspend fun playNext(force: Boolean)
    abstract suspend fun playPrevious()
}
