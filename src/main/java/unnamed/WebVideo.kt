/*
 * Models one playable video, found on a page or on the device, as a list of candidate sources.
 * Each source is an inner OtherSource that carries its url, mime type, size and request headers.
 * addSource normalises the mime type and, when it stays vague, queues a background GET on a shared
 * executor. fetchMimeType then reads Content-Type, Content-Disposition, Content-Length and
 * Location, writes the results back onto the source and links each redirect as a next source. A
 * type found further down a redirect chain is copied back to earlier links that lack one, and
 * findSource walks these chains; subtitles and playback-queue navigation sit beside this, with the
 * next or previous video handed to the application to play.
 */
package unnamed

import android.text.TextUtils
import android.util.Log
import com.connectsdk.core.MediaInfo
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.NetUtils
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.UserAgentPreset
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.net.URLDecoder
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * Equality is defined by the set of sources alone, so createdAt, pageUrl and mediaType play no
 * part in it.
 */
class WebVideo(
    val mediaType: MediaInfo.MediaType,
    poster: String?,
    thumbInPlaylist: Boolean,
    val pageUrl: String?,
    referrer: String?,
    val createdAt: String
) {
    /**
     * Insertion-ordered, so subtitles keep the order in which they were first reported; a value
     * may be null when only the track name is known.
     */
    private val subtitleMap = LinkedHashMap<String, String?>()
    /**
     * Set to the current clock in init and shown in toString.
     */
    var addedTime: Long
    var referrer: String?
    var poster: String? = null
    /**
     * Holds top-level candidates only; redirect targets hang off each entry through next and are
     * not listed here.
     */
    val otherSources: MutableList<OtherSource>
    var busy: Boolean
    var subtitlesEnabled: Boolean
    var paused: Boolean
    var globoSource = false
    var playbackQueue: PlaybackQueue? = null
    // Set for files on the phone (paths and content URIs); fileName is then the name without extension.
    var isLocalFile = false
    var fileName: String? = null
    // Set by extractors that know the stream is live; a live stream skips the playlist analysis.
    var isLiveStream = false
    /**
     * False for local files even when pageUrl starts with http; a null pageUrl also gives false.
     */
    val isFromWebPage: Boolean
        get() = !isLocalFile && pageUrl?.startsWith("http") == true
    // A source that needs request headers (cookies, referrer) can only be fetched through the phone.
    val isProtected: Boolean
        get() = otherSources.any { it.getHeaders().isNotEmpty() }
    /**
     * Only parses the url and logs it if malformed; it returns nothing and changes no state, and a
     * null url is ignored.
     */
    fun validateUrl(url: String?) {
        if (url != null) {
            try {
                val url2 = URL(url)
                url2.protocol
                url2.host
            } catch (ex: MalformedURLException) {
                Log.w(TAG, ex)
            }
        }
    }

    /**
     * Returns null for positions at or past the end of the list.
     */
    fun getOther(pos: Int): OtherSource? {
        return if (otherSources.size > pos) otherSources[pos] else null
    }

    /**
     * Keeps the first non-blank url per track: put(en, null) then put(en, u1) stores u1, while a
     * later put(en, u2) leaves u1 in place. Every call is still forwarded to SubtitleRegistry.
     */
    fun putSubtitle(textTrack: String, network: String?) {
        val existing = subtitleMap[textTrack]
        if (!subtitleMap.containsKey(textTrack) || existing.isNullOrBlank() && !network.isNullOrBlank()) {
            subtitleMap[textTrack] = network
        }
        SubtitleRegistry.addSubtitle(textTrack, network)
    }

    /**
     * Each entry goes through putSubtitle, so the first-non-blank rule applies per key.
     */
    fun putSubtitles(textTracks: Map<String, String?>) {
        for (language in textTracks.keys) {
            putSubtitle(language, textTracks[language])
        }
    }

    /**
     * Read-only view over the live map, so later putSubtitle calls show through it.
     */
    val subtitles: Map<String, String?>
        get() = Collections.unmodifiableMap(subtitleMap)

    /**
     * False when no queue is attached.
     */
    suspend fun hasNext(): Boolean {
        return playbackQueue?.hasNext() ?: false
    }

    suspend fun playNext(
        manual: Boolean
    ) {
        // Does nothing without a queue or when it reports no next item; otherwise the queue's
        // result, which is nullable, goes to the application held by CastController.
        val queue = playbackQueue ?: return
        if (!queue.hasNext()) {
            return
        }
        val next = queue.next(manual)
        val host = CastController.getInstance(null).getHost()
        (host as WebVideoCasterApplication).playWebVideo(next)
    }

    suspend fun hasPrevious(): Boolean {
        return playbackQueue?.hasPrevious() ?: false
    }

    /**
     * Mirrors playNext using the queue's previous item; with no queue or no previous item, nothing
     * is played.
     */
    suspend fun playPrevious() {
        val queue = playbackQueue ?: return
        if (!queue.hasPrevious()) {
            return
        }
        val previous = queue.previous()
        val host = CastController.getInstance(null).getHost()
        (host as WebVideoCasterApplication).playWebVideo(previous)
    }

    // True when the mime type is missing or too vague and has to be looked up
    private fun shouldResolveMime(mimeType: String?): Boolean {
        return mimeType.isNullOrEmpty() || mimeType.contains("/*")
                || mimeType.contains("flv")
                || (!mimeType.startsWith("video/") && !mimeType.equals("audio/m4a", ignoreCase = true) && !MediaTypeUtils.isStreamingMime(
            mimeType
        ))
    }

    /**
     * Returns null only for an empty url. A duplicate, judged by url plus mime type, is not added,
     * and the returned object is then a fresh one outside the list.
     */
    @JvmOverloads
    fun addSource(
        otherSrc: String,
        mimeType: String? = null,
        size: Long = -1,
        title: String? = null,
        seekable: Boolean = false,
        currentTime: Long = -1,
        duration: Long = -1,
        headers: Map<String, String>? = null
    ): OtherSource? {
        var mimeType = mimeType
        if (otherSrc.isEmpty()) {
            return null
        }
        // A vague type is replaced by a guess from the url extension; a .m3u8 url with no guess
        // falls back to the HLS type.
        if (shouldResolveMime(mimeType)) {
            val ext: String? = FileUtils.getFileExtension(otherSrc)
            mimeType = MediaTypeUtils.guessMimeType(ext)
            if (mimeType == null && ext != null && ext.lowercase(Locale.getDefault()) == "m3u8") {
                mimeType =
                    "application/vnd.apple.mpegurl"
            }
        } else if ("audio/x-mpegurl" == mimeType?.lowercase(Locale.getDefault())) {
            // audio/x-mpegurl is rewritten before the HLS check below.
            mimeType =
                "application/x-mpegurl"
        }
        // Any type that MediaTypeUtils treats as HLS ends up as application/vnd.apple.mpegurl, so
        // the same stream reported under different HLS names compares equal in otherSources.
        if (MediaTypeUtils.isHlsMime(mimeType)) {
            mimeType = "application/vnd.apple.mpegurl"
        }
        val out = OtherSource(
            otherSrc,
            mimeType,
            size,
            title,
            seekable,
            currentTime,
            duration,
            headers
        )
        // The network lookup runs only for a newly added source whose type is still vague after
        // guessing.
        if (!otherSources.contains(out)) {
            otherSources.add(out)
            if (shouldResolveMime(mimeType)) {
                fetchMimeAsync(out, false, 0)
            }
        }
        return out
    }

    /**
     * Walks back along previous links and stops at the first ancestor that already has a type: for
     * A to B to C, a type set on C fills B and A when both are empty.
     */
    private fun applyContentTypeToParents(contentType: String, source: OtherSource) {
        val other = source.previous ?: return
        if (other.contentType.isEmpty()) {
            other.contentType = contentType
            applyContentTypeToParents(contentType, other)
        }
    }

    /**
     * Only video and streaming types are accepted; text/html from a landing page, for example,
     * leaves the source unchanged.
     */
    fun applyContentType(lowerCaseContentType: String, otherSource: OtherSource) {
        if (lowerCaseContentType.startsWith("video") || MediaTypeUtils.isStreamingMime(lowerCaseContentType)) {
            otherSource.contentType = lowerCaseContentType
            applyContentTypeToParents(lowerCaseContentType, otherSource)
        }
    }

    /**
     * Guesses a type from the name's extension and applies it only when MediaTypeUtils treats that
     * extension as video.
     */
    fun applyFileName(file: String, otherSource: OtherSource) {
        val ext = FileUtils.getFileExtension(file)
        if (MediaTypeUtils.isVideo(ext)) {
            val contentType = MediaTypeUtils.guessMimeType(ext)
            if (!contentType.isNullOrBlank()) {
                applyContentType(contentType.lowercase(Locale.getDefault()), otherSource)
            }
        }
    }

    /**
     * Order is ignored: the lists must have equal sizes, and every source of this one must be
     * found in the other.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val video = other as WebVideo
        if (otherSources.size != video.otherSources.size) {
            return false
        }
        for (source in otherSources) if (!video.otherSources.contains(source)) {
            return false
        }
        return true
    }

    override fun toString(): String {
        return "WebVideo{ " +
                "otherSources=" + otherSources +
                ", addedTime=" + addedTime +
                '}'
    }

    fun removeSource(source: OtherSource) {
        otherSources.remove(source)
    }

    /**
     * Equality and hash use only sourceUrl and contentType, so a later change to contentType
     * changes how otherSources.contains and hash-based collections see the source.
     */
    inner class OtherSource {
        /**
         * Case-insensitive by key, so User-Agent and user-agent are one entry.
         */
        private var headers: TreeMap<String, String>
        val sourceUrl: String
        var contentType: String
        /**
         * next points at the redirect target found by fetchMimeType, and previous points back at
         * the source that redirected.
         */
        var next: OtherSource? = null
        var previous: OtherSource? = null
        /**
         * Starts at -1 by default until fetchMimeType fills it from Content-Length.
         */
        var fileSize: Long
        val title: String?
        val seekable: Boolean
        var startMs = -1L
        var endMs = -1L
        /**
         * Builds a fresh map, copies the existing headers, then adds the new ones with later
         * values winning; Range is dropped and null values are skipped.
         */
        fun mergeHeaders(newHeaders: Map<String, String>) {
            val headerMap = getHeaderMap()
            headerMap.putAll(headers)
            for (key in newHeaders.keys) {
                if (key.equals("range", ignoreCase = true)) {
                    continue
                }
                headerMap[key] = newHeaders[key] ?: continue
            }
            headers = headerMap
        }

        /**
         * Returns a copy, so callers can change it without touching this source.
         */
        fun getHeaders(): Map<String, String> {
            val mapCopy = getHeaderMap()
            mapCopy.putAll(headers)
            return mapCopy
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val that = other as OtherSource
            return if (contentType != that.contentType) false else sourceUrl == that.sourceUrl
        }

        override fun hashCode(): Int {
            var result = sourceUrl.hashCode()
            result = 31 * result + contentType.hashCode()
            return result
        }

        override fun toString(): String {
            return "OtherSource" +
                    "{fileSize=" + fileSize +
                    ", source='" + sourceUrl + '\'' +
                    ", mime='" + contentType + '\'' +
                    ", headers='" + headers + '\'' +
                    '}'
        }

        /**
         * A title of exactly 0 after trimming is stored as null, and a null mime becomes an empty
         * string, which applyContentTypeToParents treats as not yet known.
         */
        constructor(
            otherSrc: String,
            mimeType: String?,
            size: Long,
            title: String?,
            seekable: Boolean,
            startMillis: Long,
            endMillis: Long,
            initialHeaders: Map<String, String>? = null
        ) {
            headers = getHeaderMap()
            sourceUrl = otherSrc
            contentType = mimeType ?: ""
            var trimmedTitle = title?.trim { it <= ' ' }
            if ("0" == trimmedTitle) {
                trimmedTitle = null
            }
            this.title = trimmedTitle
            this.seekable = seekable
            fileSize = size
            // Both times are stored multiplied by 1000, so the -1 default becomes -1000.
            startMs = startMillis * 1000
            endMs = endMillis * 1000
            // Headers go through mergeHeaders, so the Range rule applies from the start.
            initialHeaders?.let { mergeHeaders(it) }
        }
    }

    /**
     * Implemented elsewhere and attached through playbackQueue; a null result from next or
     * previous is passed on as is.
     */
    interface PlaybackQueue {
        suspend fun hasNext(): Boolean
        suspend fun next(manual: Boolean): WebVideo?
        suspend fun hasPrevious(): Boolean
        suspend fun previous(): WebVideo?
    }

    companion object {
        private val TAG: String = WebVideo::class.java.name
        /**
         * A single executor shared by all WebVideo instances runs every fetchMimeType call.
         */
        private val THREADPOOL_EXECUTOR = ThreadPools.create(
            0, 5, 30L, TimeUnit.SECONDS,
            "webvideo"
        )

        /**
         * Each call returns a new, empty, case-insensitive map.
         */
        private fun getHeaderMap(): TreeMap<String, String> {
            return TreeMap(String.CASE_INSENSITIVE_ORDER)
        }

        /**
         * Cached proxy headers for the same url are merged second, so they override the given
         * headers on a shared key.
         */
        fun applyHeaders(headers: Map<String, String>, otherSource: OtherSource) {
            otherSource.mergeHeaders(headers)
            val proxyHeaders = VideoProxyServlet.getCachedHeaders(otherSource.sourceUrl)
            if (proxyHeaders != null) {
                otherSource.mergeHeaders(proxyHeaders)
            }
        }

        /**
         * Runs on the executor and issues one GET without following redirects, then records the
         * content type, file name, size and any redirect on the source. lowDetail skips the
         * content-type and file-name part, keeping only size and redirect.
         */
        private fun fetchMimeType(
            source: OtherSource,
            lowDetail: Boolean,
            video: WebVideo,
            redirectCount: Int
        ) {
            // Renames the pool thread so that log lines show the lookup.
            Thread.currentThread().name = "mime"
            var mimeType: String?
            val url = source.sourceUrl
            var conn: HttpURLConnection? = null
            try {
                // Only http and https urls are fetched; file paths and content uris return at
                // once.
                if (!url.lowercase(Locale.getDefault())
                        .startsWith("http://") && !url.lowercase(Locale.getDefault())
                        .startsWith("https://")
                ) {
                    return
                }
                conn = URL(url).openConnection() as HttpURLConnection
                // Redirects are read by hand from Location, so each hop becomes a linked
                // OtherSource.
                conn.setInstanceFollowRedirects(false)
                val headers = source.getHeaders()
                for (name in headers.keys) {
                    conn.setRequestProperty(name, headers[name])
                }
                // When the source brought no User-Agent header, the app version string is sent, or
                // a preset agent if that string is blank.
                if (!headers.containsKey("User-Agent")) {
                    val version = AppUtils.appUtilsApplication.getAppVersion()
                    val ua: String = if (version.isNullOrBlank()) {
                        UserAgentPreset.IPAD_IOS12.userAgentString
                    } else {
                        version
                    }
                    conn.setRequestProperty("User-Agent", ua)
                }
                conn.setRequestMethod("GET")
                // Cookies known for the url are added, replacing any Cookie header set from the
                // source map.
                val cookie = NetUtils.getCookie(url)
                if (!cookie.isNullOrEmpty()) {
                    conn.setRequestProperty("Cookie", cookie)
                }
                var location: String? = null
                try {
                    if (!lowDetail) {
                        try {
                            mimeType = conn.getContentType()
                            val oldContentType: String = source.contentType
                            if (!mimeType.isNullOrEmpty()) {
                                var contentType: String = mimeType.lowercase(Locale.getDefault())
                                contentType = NetUtils.trimContentType(contentType)
                                video.applyContentType(contentType, source)
                            }
                            // The identity comparison tells whether applyContentType replaced the
                            // string; only a redirected source that got no new type then tries its
                            // own url's extension.
                            if (source.previous != null && oldContentType === source.contentType) {
                                video.applyFileName(source.sourceUrl, source)
                            }
                            // Example: attachment; filename="clip.mp4" yields clip.mp4, which is
                            // then percent-decoded and applied like a url name.
                            val contentDisposition = conn.getHeaderField("Content-Disposition")
                            if (!contentDisposition.isNullOrEmpty() && oldContentType === source.contentType) {
                                var fileName = contentDisposition.replace(
                                    "(?i)^.*filename=\"?([^\"]+)\"?.*$".toRegex(),
                                    "$1"
                                )
                                fileName = URLDecoder.decode(fileName, "ISO_8859_1")
                                video.applyFileName(fileName, source)
                            }
                        } catch (ex: NullPointerException) {
                            Log.w(TAG, ex)
                        } catch (ex: IllegalArgumentException) {
                            Log.w(TAG, ex)
                            AppUtils.logException(ex)
                        } catch (ex: IllegalStateException) {
                            Log.w(TAG, ex)
                            AppUtils.logException(ex)
                        }
                    }
                    try {
                        // A non-numeric Content-Length is logged, and fileSize keeps its earlier
                        // value.
                        val length = conn.getHeaderField("Content-Length")
                        if (!length.isNullOrEmpty()) {
                            try {
                                val s = length
                                source.fileSize = s.toLong()
                            } catch (ex: NumberFormatException) {
                                Log.w(TAG, "Unable to parse content length", ex)
                                AppUtils.logException(Exception("Unable to parse $length", ex))
                            }
                        }
                    } catch (ex: NullPointerException) {
                        Log.w(TAG, ex)
                    } catch (ex: RuntimeException) {
                        AppUtils.logException(ex)
                        Log.w(TAG, ex)
                    }
                    try {
                        location = conn.getHeaderField("Location")
                    } catch (ex: NullPointerException) {
                        AppUtils.logException(ex)
                        Log.w(TAG, ex)
                    } catch (ex: IllegalStateException) {
                        AppUtils.logException(ex)
                        Log.w(TAG, ex)
                    }
                    // A relative Location is resolved against the current url. The new source
                    // starts with no type, size or headers and is linked to this one, not added to
                    // otherSources.
                    if (!location.isNullOrEmpty()) {
                        val newUrl = video.resolveUrl(url, location)
                        val out2 = video.OtherSource(
                            newUrl,
                            null,
                            -1,
                            null,
                            false,
                            -1,
                            -1,
                            null
                        )
                        out2.previous = source
                        source.next = out2
                        // Bounds the chain: the first call has count 0, so at most 10 follow-up
                        // fetches run, and a Location seen at count 10 is linked but not fetched.
                        if (redirectCount < 10) {
                            video.fetchMimeAsync(out2, false, redirectCount + 1)
                        }
                    }
                } catch (ex: ArrayIndexOutOfBoundsException) {
                    Log.w(TAG, "Error getting content type for $url", ex)
                }
            } catch (ex: IOException) {
                Log.w(TAG, "Unable to create url $url", ex)
            } catch (ex: RuntimeException) {
                Log.w(TAG, "Unable to create url $url", ex)
            } finally {
                // Disconnect runs on every path that opened a connection, including the error
                // paths.
                if (conn != null) {
                    try {
                        conn.disconnect()
                    } catch (ex: ArrayIndexOutOfBoundsException) {
                        Log.w(TAG, ex)
                        AppUtils.logException(ex)
                    }
                }
            }
        }
    }

    /**
     * Runs after the property initializers declared above it, so the poster set here replaces the
     * null default.
     */
    init {
        addedTime = System.currentTimeMillis()
        this.referrer = referrer
        if (!poster.isNullOrEmpty()) {
            try {
                val path = URI(poster).path
                if (path == null || !path.lowercase(Locale.getDefault()).endsWith(".svg")) {
                    this.poster = poster
                }
            } catch (ex: URISyntaxException) {
                Log.w(TAG, "Unable to create uri for poster $poster", ex)
            }
        }
        // Sets globoSource when pageUrl contains a fixed host name, ignoring case.
        if (this.pageUrl?.startsWith("globo.com/", ignoreCase = true) == true || this.pageUrl?.contains(
                "globo.com",
                ignoreCase = true
            ) == true
        ) {
            globoSource = true
        }

        // Starts with no sources and all playback flags cleared.
        otherSources = ArrayList()
        busy = false
        subtitlesEnabled = false
        paused = false
    }

    /**
     * The Boolean argument is passed on as lowDetail.
     */
    fun fetchMimeAsync(otherSource: OtherSource, mimeType: Boolean, redirectCount: Int) {
        THREADPOOL_EXECUTOR.execute { fetchMimeType(otherSource, mimeType, this, redirectCount) }
    }

    /**
     * Searches each top-level source and then its redirect chain through next, so a url reached
     * only by redirect is still found; a miss is logged and reported.
     */
    fun findSource(url: String): OtherSource? {
        for (other in otherSources) {
            var localOther: OtherSource? = other
            while (localOther != null) {
                if (url == localOther.sourceUrl) {
                    return localOther
                }
                localOther = localOther.next
            }
        }
        Log.w(TAG, "Unable to find source for $otherSources source $url")
        AppUtils.logException(Exception("Unable to find source for $url on sources $otherSources"))
        return null
    }

    /**
     * Handles relative urls
     */
    private fun resolveUrl(url: String, relative: String): String {
        var relative: String = relative
        if (TextUtils.isEmpty(relative)) {
            return relative
        }
        return if (relative.startsWith("http://") || relative.startsWith("https://")) {
            relative
        } else try {
            val url2 = URL(url)
            val defaultPort = if (url2.port < 0) {
                url2.defaultPort
            } else {
                url2.port
            }
            if (relative.startsWith("//")) {
                return url2.protocol + ":" + relative
            }
            if (relative.startsWith("/")) {
                return url2.protocol + "://" + url2.host + ":" + defaultPort +
                        relative
            }
            // File joins a directory with the relative text: the base path itself when it ends in
            // /, otherwise its parent.
            relative = File(if (url2.path.endsWith("/")) url2.path else File(url2.path).parent, relative).absolutePath
            url2.protocol + "://" + url2.host + ":" + defaultPort +
                    relative
        } catch (ex: MalformedURLException) {
            // A malformed base url leaves the relative text unchanged.
            Log.w(TAG, ex)
            relative
        }
    }

    // browser: VideoWebChromeClient.flagVideos marks the videos posted while the tab asks for it
    private var flagged = false
    fun isFlagged() = flagged
    fun setFlagged(flagged: Boolean) { this.flagged = flagged }
}
