/*
 * Classifies media by extension or MIME string, rewrites subtitle and caption URLs, parses content
 * lengths and reads a video's pixel size. Every member is stateless apart from the mutable
 * defaultLimit field, so calls can come in any order. Most type checks take a bare extension or a
 * MIME value and match it either against fixed extension arrays or through guessMimeType, which
 * asks MimeTypeMap. Video size reading follows a fixed sequence: create a MediaMetadataRetriever,
 * set its data source, extract the metadata, then release it.
 */
package unnamed

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.annotation.WorkerThread
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import java.util.ArrayList
import java.util.HashMap

object MediaTypeUtils {
    /**
     * Mutable and exposed to Java as a plain static field, starting at 25.
     */
    @JvmField
    var defaultLimit = 25

    /**
     * Compared for exact equality against a whole trimmed, lowercased input, so each entry must be
     * a bare lowercase extension with no dot.
     */
    private val VIDEO_EXTENSIONS = arrayOf("mp4", "mkv", "avi", "3gp", "m4v", "webm", "flv", "ogv", "ogg", "mov", "qt", "wmv", "asf", "m4p", "mpeg", "mpg", "mp2", "mpv", "3g2", "m3u8", "ts", "vob", "mpd")
    private val AUDIO_EXTENSIONS = arrayOf("mp3", "wav", "aac", "flac", "m4a", "oga", "wma")
    private val IMAGE_EXTENSIONS = arrayOf("bmp", "jpg", "jpeg", "png", "tiff", "gif", "webp")
    private val EXT_MIME_TYPES = HashMap<String, String>(0)
    /**
     * The fully qualified class name, used as the tag for every log call here.
     */
    private val TAG = MediaTypeUtils::class.java.name
    /**
     * The annotation marks this for use off the main thread. A failure in setDataSource is only
     * logged, and extraction is still attempted on that retriever; extractVideoSize catches what
     * that throws. The finally block releases the retriever even when extraction returns early,
     * and releaseRetriever swallows its own errors, so the extracted result is never replaced by a
     * release exception.
     */
    @WorkerThread
    fun getVideoSize(video: String): WidthHeight? {
        Log.w(TAG, "About to get video size")
        AppUtils.logMessage("About to get video size")
        var retriever: MediaMetadataRetriever? = null
        try {
            retriever = createMetadataRetriever()
            retriever!!.setDataSource(video)
        } catch (throwable: Throwable) {
            Log.w(TAG, "Unable to get video size for $video", throwable)
        }
        return try {
            Log.w(TAG, "Calling get video size")
            extractVideoSize(retriever)
        } finally {
            releaseRetriever(retriever)
            Log.w(TAG, "Finished getting video size")
            AppUtils.logMessage("Finished getting video size")
        }
    }

    @JvmStatic
    fun isDashLike(url: String?): Boolean {
        // A null URL is never DASH. Otherwise the lowercased text only needs to contain one of the
        // two DASH MIME strings anywhere.
        if (url == null) return false
        val clean = url.lowercase()
        return clean.contains("application/dash+xml") || clean.contains("video/vnd.mpeg.dash.mpd")
    }

    @JvmStatic
    fun forceTtmlFormat(url: String): String {
        val uri = Uri.parse(url)

        val params = uri.queryParameterNames
        val builder = Uri.Builder()
        builder.scheme(uri.scheme).encodedAuthority(uri.encodedAuthority).encodedPath(uri.encodedPath)
        for (key in params) {
            if (key.lowercase() == "fmt") continue
            builder.appendQueryParameter(key, uri.getQueryParameter(key))
        }
        builder.appendQueryParameter("fmt", "ttml")
        return builder.build().toString()
    }

    /**
     * Both dimensions stay as the raw strings the retriever reported and are not parsed to
     * numbers.
     */
    class WidthHeight(val width: String, val height: String) {
        override fun toString(): String {
            return "WidthHeight{width='$width', height='$height'}"
        }
    }

    /**
     * Returns -1 for null, empty or unparsable input, and logs the parse failure. The trim drops
     * every character up to and including the space, so " 1024\n" parses to 1024.
     */
    @JvmStatic
    fun parseContentLength(contentLength: String?): Long {
        if (contentLength == null || TextUtils.isEmpty(contentLength)) return -1
        return try {
            contentLength.trim { it <= ' ' }.toLong()
        } catch (e: NumberFormatException) {
            Log.w(TAG, "Unable to parse content length", e)
            AppUtils.logException(Exception("Unable to parse $contentLength", e))
            -1
        }
    }

    @Suppress("unused")
    @JvmStatic
    fun isSegmentFile(path: String?): Boolean {
        // A plain suffix test with no dot, so any path ending in those letters matches.
        return path != null && (path.endsWith("ts") || path.endsWith("m4s"))
    }


    /**
     * Returns the part after the slash for video, image or audio types, so "video/mp4" gives
     * "mp4". Any HLS MIME string gives "m3u8", and other types or null give null.
     */
    @JvmStatic
    fun getMimeSubtype(mime: String?): String? {
        return if (mime != null) {
            if (mime.contains("/") && (mime.startsWith("video")
                            || mime.startsWith("image") || mime.startsWith("audio"))) {
                val parts = mime.split("/".toRegex()).toTypedArray()
                if (parts.size >= 2) parts[1] else null
            } else {
                if (isHlsMime(mime)) "m3u8" else null
            }
        } else null
    }

    /**
     * Expects an extension, not a full URL. Only "m3u8" is matched regardless of case. Every other
     * value goes to MimeTypeMap exactly as passed.
     */
    @JvmStatic
    fun guessMimeType(url: String?): String? {
        if (url == null) return null
        if (url.lowercase() == "m3u8") return "application/x-mpegurl"
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(url)
    }

    /**
     * Replaces the url with the sub param value if it is a http link.
     * @param url The original url
     * @return An modified/updated url
     */
    @JvmStatic
    fun unwrapSubtitleUrl(url: String): String {
        var url = url
        if (url.contains("&sub=http") || url.contains("?sub=http")
                || url.contains("&linksub=http") || url.contains("?linksub=http") || url.contains("sub1_file=http")) {
            val uri = Uri.parse(url)
            var sub = uri.getQueryParameter("sub")
            if (TextUtils.isEmpty(sub)) sub = uri.getQueryParameter("linksub")
            if (TextUtils.isEmpty(sub)) sub = uri.getQueryParameter("sub1_file")
            if (sub != null && !sub.isBlank() && sub.startsWith("http")) {
                if (DebugFlags.isDebugEnabled()) Log.i(TAG, "Replacing sub  $url with $sub")
                url = sub
            }
        }
        return url
    }

    /**
     * Returns the values of the c1_file to c9_file query parameters; values starting
     * with "/" are resolved against the url's scheme and authority.
     *
     * @param url The original url
     * @return A list of all subtitle files
     */
    @JvmStatic
    fun getSubtitleFileUrls(url: String?): List<String> {
        val uri = Uri.parse(url)
        val fileUrls: MutableList<String> = ArrayList()
        var num = 1
        do {
            var sub: String? = uri.getQueryParameter("c" + num + "_file")
            if (sub != null && sub.startsWith("/")) {
                val builder = Uri.Builder()
                // A value starting with "/" is treated as a path on the same scheme and authority
                // as the page URL.
                sub = builder.scheme(uri.scheme).encodedAuthority(uri.encodedAuthority).path(sub).build().toString()
            } else {
                if (sub == null) break
            }
            if (sub != null && !sub.isBlank()) {
                fileUrls.add(sub)
            }
            if (num >= 9) break
            num++
        } while (true)
        return fileUrls
    }

    /**
     * Resolves a single named parameter the same way: a leading "/" makes it a path on the URL's
     * own host. A missing parameter returns null.
     */
    @JvmStatic
    fun getQueryParamUrl(url: String?, param: String?): String? {
        val uri = Uri.parse(url)
        var sub: String? = uri.getQueryParameter(param)
        if (sub != null && sub.startsWith("/")) {
            val builder = Uri.Builder()
            sub = builder.scheme(uri.scheme).encodedAuthority(uri.encodedAuthority).path(sub).build().toString()
        }
        return sub
    }

    @Suppress("WeakerAccess")
    @JvmStatic
    fun createMetadataRetriever(): MediaMetadataRetriever {
        return MediaMetadataRetriever()
    }

    @Suppress("WeakerAccess")
    @JvmStatic
    fun extractVideoSize(retriever: MediaMetadataRetriever?): WidthHeight? {
        if (retriever != null) {
            try {
                val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                if (height != null && width != null) {
                    return WidthHeight(width, height)
                }
            } catch (throwable: Throwable) {
                Log.w(TAG, "Unable to get video size width or height", throwable)
                AppUtils.logException(throwable)
            }
        }
        return null
    }

    @Suppress("WeakerAccess")
    @JvmStatic
    fun releaseRetriever(retriever: MediaMetadataRetriever?) {
        try {
            retriever?.release()
        } catch (throwable: Throwable) {
            Log.w(TAG, "Error releasing media retriever", throwable)
            AppUtils.logException(throwable)
        }
    }

    @JvmStatic
    fun isSubtitleExtension(ext: String?): Boolean {
        // A suffix test on the extension, so both "srt" and "SRT" match.
        if (ext == null || ext.isBlank()) return false
        val clean = ext.lowercase()
        return clean.endsWith("srt") || clean.endsWith("vtt")
    }

    @JvmStatic
    fun isSubtitlePath(path: String?): Boolean {
        if (path == null || path.isBlank()) return false
        val clean = path.lowercase()
        // Catches path segments or MIME-like values ending in /srt or /vtt, and any value
        // containing "subrip" anywhere.
        return clean.endsWith("/srt") || clean.endsWith("/vtt") || clean.contains("subrip")
    }

    @JvmStatic
    fun isSubtitleFile(fullPath: String?): Boolean {
        if (fullPath == null || fullPath.isBlank()) return false
        val clean = fullPath.lowercase().trim { it <= ' ' }
        // Also matches an extension followed directly by "&", so "a.srt&lang=en" counts as a
        // subtitle file.
        return clean.endsWith(".srt") || clean.contains(".srt&") || clean.endsWith(".vtt") || clean.contains(".vtt&")
    }

    /**
     * Known HLS and DASH MIME types map to "m3u8" or "mpd". Other values containing video, vnd,
     * dash or mpeg keep the text after the slash, from the original-case string. If that text is
     * longer than four characters, only its first four are kept when it starts with "dash", and
     * otherwise its last four: "video/mp4" gives "mp4" and "video/quicktime" gives "time". Any
     * other value is returned unchanged.
     */
    fun mimeToExtension(mime: String?): String? {
        if (mime == null) return mime
        val mimeClean = mime.lowercase()
        if (mimeClean.contains("video") || mimeClean.contains("vnd") || mimeClean.contains("dash") || mimeClean.contains("mpeg")) {
            when (mimeClean) {
                "application/octet-stream-m3u8" -> return "m3u8"
                "video/vnd.mpeg.dash.mpd" -> return "mpd"
                "application/x-mpegurl" -> return "m3u8"
                "application/vnd.apple.mpegurl" -> return "m3u8"
                "application/dash+xml" -> return "mpd"
                "audio/x-mpegurl" -> return "m3u8"
            }
            var ext = mime
            val slash = ext.indexOf("/")
            if (slash >= 0 && ext.length > slash + 1) ext = ext.substring(slash + 1)
            if (ext.length > 4) {
                if (ext.startsWith("dash")) ext = ext.substring(0, 4) else ext = ext.substring(ext.length - 4)
            }
            return ext
        }
        return mime
    }

    /**
     * The input must be a bare extension. It is checked against the fixed list first, and
     * MimeTypeMap is asked for a video/ type only when the list has no match.
     */
    @JvmStatic
    fun isVideo(fullPath: String?): Boolean {
        if (fullPath == null) return false

        val ext = fullPath.trim { it <= ' ' }.lowercase()
        for (allowed in VIDEO_EXTENSIONS) {
            if (allowed == ext) return true
        }
        val mime = guessMimeType(ext)
        return mime != null && mime.startsWith("video/")
    }

    /**
     * Uses the same two-step lookup as isVideo, but with the image extension list and the image/
     * MIME prefix.
     */
    @JvmStatic
    fun isImage(fullPath: String?): Boolean {
        if (fullPath == null) return false

        val ext = fullPath.trim { it <= ' ' }.lowercase()
        for (allowed in IMAGE_EXTENSIONS) {
            if (allowed == ext) return true
        }
        val mime = guessMimeType(ext)
        return mime != null && mime.startsWith("image/")
    }

    /**
     * Uses the same two-step lookup as isVideo, but with the audio extension list and the audio/
     * MIME prefix.
     */
    @JvmStatic
    fun isAudio(fullPath: String?): Boolean {
        if (fullPath == null) return false

        val ext = fullPath.trim { it <= ' ' }.lowercase()
        for (allowed in AUDIO_EXTENSIONS) {
            if (allowed == ext) return true
        }
        val mime = guessMimeType(ext)
        return mime != null && mime.startsWith("audio/")
    }

    /**
     * A substring test that covers both HLS and DASH MIME strings, plus text/x-mpegurl, which
     * isHlsMime does not include.
     */
    @JvmStatic
    fun isStreamingMime(mime: String?): Boolean {
        if (mime == null) return false
        val mimeClean = mime.lowercase()
        return (mimeClean.contains("application/x-mpegurl")
                || mimeClean.contains("application/vnd.apple.mpegurl")
                || mimeClean.contains("audio/x-mpegurl")
                || mimeClean.contains("application/dash+xml")
                || mimeClean.contains("video/vnd.mpeg.dash.mpd")
                || mimeClean.contains("m3u8")
                || mimeClean.contains("application/octet-stream-m3u8")
                || mimeClean.contains("text/x-mpegurl"))
    }

    @JvmStatic
    fun isHlsMime(mime: String?): Boolean {
        if (mime == null) return false
        val mimeClean = mime.lowercase()
        return (mimeClean.contains("application/x-mpegurl")
                || mimeClean.contains("application/vnd.apple.mpegurl")
                || mimeClean.contains("audio/x-mpegurl")
                || mimeClean.contains("m3u8")
                || mimeClean.contains("application/octet-stream-m3u8"))
    }

    /**
     * The fullPath argument is read as a MIME type. If it is null and the URL has extension
     * "m3u8", guessMimeType supplies "application/x-mpegurl" and the result is true. The m3u8
     * extension test runs only when some MIME value is present.
     */
    @JvmStatic
    fun isHls(fullPath: String?, url: String?): Boolean {
        // The result depends on the fullPath prefix, or on an "m3u8" extension in the URL. A null
        // fullPath is guessed from the URL's extension.
        val ext = FileUtils.getFileExtension(url)
        val fullPath = fullPath ?: if (ext != null) guessMimeType(ext) else null
        if (fullPath != null) {
            var mimeClean = fullPath.lowercase()
            if (mimeClean.startsWith("application/x-mpegurl")) {
                return true
            }
            mimeClean = fullPath.lowercase()
            if (mimeClean.startsWith("application/vnd.apple.mpegurl")) {
                return true
            }
            mimeClean = fullPath.lowercase()
            if (mimeClean.startsWith("audio/x-mpegurl")) {
                return true
            }
            if (ext != null) {
                mimeClean = ext.lowercase()
                if (mimeClean.endsWith("m3u8")) return true
            }
        }
        return false
    }

    /**
     * Needs an exact match, ignoring case, unlike isDashLike, which accepts the DASH strings
     * anywhere in the text.
     */
    @JvmStatic
    fun isDashMime(mimeType: String): Boolean {
        return (mimeType.equals("application/dash+xml", ignoreCase = true) || mimeType.equals("video/vnd.mpeg.dash.mpd", ignoreCase = true))
    }

    @JvmStatic
    fun isPlayableMedia(mimeOrNull: String?, url: String?): Boolean {
        val ext = FileUtils.getFileExtension(url)
        // A MIME guessed from the URL extension is used only when none is passed. "video/mp2t" is
        // left out of the video test here, but an extension such as "ts" can still pass through
        // isVideo at the end.
        val mime = (mimeOrNull ?: guessMimeType(ext) ?: "").lowercase()
        if (mime.isNotEmpty()) {
            if ((mime.contains("video") && !mime.startsWith("video/mp2t"))
                    || mime.startsWith("audio")
                    || mime.contains("application/vnd.apple.mpegurl")
                    || mime.contains("video/vnd.mpeg.dash.mpd")
                    || mime.contains("x-mpegurl")
                    || mime.contains("application/dash+xml")
                    || mime.contains("application/octet-stream-m3u8")
                    || mime.contains("m3u8")) return true
        }
        return isVideo(ext) || isAudio(ext)
    }

    /**
     * Expects a bare extension. "ts" is accepted directly, and any other value passes only if
     * MimeTypeMap maps it to video/mp2t.
     */
    @JvmStatic
    fun isMpegTsFile(fullPath: String?): Boolean {
        if (fullPath == null) return false
        val ext = fullPath.trim { it <= ' ' }.lowercase()
        // special case
        if ("ts".equals(ext, ignoreCase = true)) return true
        val mime = guessMimeType(ext)
        return mime != null && mime.equals("video/mp2t", ignoreCase = true)
    }
}
