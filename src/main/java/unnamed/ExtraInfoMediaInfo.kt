package unnamed

import android.text.TextUtils
import com.connectsdk.core.ImageInfo
import com.connectsdk.core.MediaInfo
import com.bratavex.utils.iptv.nameparser.MovieNameParser
import com.bratavex.utils.iptv.nameparser.ShowMovieInfo

class ExtraInfoMediaInfo : BaseMediaInfo {

    val webVideo: WebVideo?
    override var position: Long = -1
    val artist: String?
    private var parser: ShowMovieInfo? = null
    var album: String? = null
        private set

    constructor(webVideo: WebVideo?,
                url: String,
                mime: String,
                type: MediaInfo.MediaType,
                title: String,
                description: String?,
                images: List<ImageInfo>,
                position: Long,
                album: String?,
                artist: String?)
            : super(url, mime, type, title, description, images, null, null) {
        this.webVideo = webVideo

        this.position = position
        this.album = album
        this.artist = artist
        // Show, season, episode and year are parsed from the web video's referrer only when subtitles
        // are enabled and the referrer is non-empty. Otherwise all four getters return null.
        if (webVideo != null && webVideo.subtitlesEnabled
            && !TextUtils.isEmpty(webVideo.referrer)
        ) {
            parser = MovieNameParser().parse(webVideo.referrer)
        }
    }

    /**
     * A copy of a plain MediaInfo keeps its audio and text tracks but has no web video. So hasNext
     * and hasPrevious return false, the play calls do nothing, and position stays -1.
     */
    constructor(info: MediaInfo) : super(
        info.url,
        info.mimeType,
        info.type,
        info.title,
        info.description,
        info.images,
        info.audioTracks,
        info.textTracks
    ) {
        this.webVideo = null
        this.artist = null
    }

    fun addAllHeaders(headers: Map<String, String>) {
        this.headers.putAll(headers)
    }

    override val subtitleLabel: String?
        get() = null

    override val show: String?
        get() = if (parser == null) null else parser!!.title
    override val season: Int?
        get() = if (parser == null) null else parser!!.seasonNumber

    override val episode: Int?
        get() = if (parser == null) null else parser!!.episodeNumber

    override val year: String?
        get() = if (parser == null) null else parser!!.year

    override suspend fun hasNext(): Boolean {
        return this.webVideo?.hasNext () ?: false
    }

    override suspend fun hasPrevious(): Boolean {
        return this.webVideo?.hasPrevious() ?: false
    }

    override suspend fun playNext(force: Boolean) {
        // hasNext is checked first, so playNext is never called when there is no next item.
        this.webVideo?.let { if (it.hasNext()) it.playNext(force) }
    }

    override suspend fun playPrevious() {
        this.webVideo?.let {if (it.hasPrevious()) it.playPrevious() }
    }
}
