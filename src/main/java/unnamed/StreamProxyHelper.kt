package unnamed

import android.net.Uri
import android.util.Log
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.StringUtils

/**
 * Maps source urls to proxy urls of the form prefix + key + "/" + optional filename. Entries are
 * stored in UrlCache or in a caller-supplied map.
 */
object StreamProxyHelper {
    
    private val TAG: String = StreamProxyHelper::class.java.simpleName

    /**
     * Create a proxy url for the requested url, reusing the key of an existing entry
     * @param url Url to store
     * @param headers Headers to store
     * @param serverPlusPrefix Used to prefix output url
     * @param appendFilename If true, append filename to the url
     * @param isStatic Passed on when caching the entry; old urls are only removed when false
     * @param cacheMap If set, the entry is stored in this map
     * @return New url to pass into proxy
     */
    @JvmStatic
    fun createProxyUrl(url: String, headers: Map<String?, String?>?, serverPlusPrefix: String,
                       appendFilename: Boolean, isStatic: Boolean,
                       cacheMap: MutableMap<String?, ResolvedUrl>? ): String {
        // Look up an existing entry for this url
        val cacheUrl = UrlCache.findByUrl(url)

        // Reuse the existing key or create a new one
        val key = (cacheUrl?.genId
                ?: StringUtils.randomAlphanumeric(8))

        // Copy the given headers, or fall back to the cached ones
        val newHeaders: Map<String?, String?>? = if (headers.isNullOrEmpty()) cacheUrl?.headers else HashMap(headers)
        // The cache key is reused when the url is already cached, so the same url keeps the same
        // proxy url. Otherwise a new random 8-character key is made. Null or empty headers fall
        // back to the cached headers, and non-empty ones are copied. The row id is -1 when there is
        // no cached entry.
        val fileSize = if (cacheUrl == null) -1L else cacheUrl.id
        val resolvedUrl = ResolvedUrl(key, url, newHeaders, fileSize)

        // Store the entry; with a given map, old urls are removed unless static
        if (cacheMap == null) {
            // With a caller-supplied map, the entry goes only into that map, and old UrlCache urls
            // are removed unless the entry is static.
            UrlCache.cacheUrl(key, resolvedUrl, isStatic)
        } else {
            cacheMap[key] = resolvedUrl
            if (!isStatic) {
                UrlCache.deleteOldUrls()
            }
        }

        // Build the proxy url from the key and, optionally, the filename
        val filename = FileUtils.getFilenameFromString(url)
        // For example, key "aB3dE5gH" with filename "clip.mp4" gives prefix + "aB3dE5gH/clip.mp4".
        // Without the filename, the trailing "/" is kept.
        var newUrl = serverPlusPrefix + key + "/" + if (appendFilename) filename else ""

        // Trim leading and trailing whitespace and control characters
        newUrl = newUrl.trim { it <= ' ' }
        if (DebugFlags.isDebugEnabled()) {
            Log.i(TAG, "creating proxy for $url as $newUrl")
        }
        return newUrl
    }

    @JvmStatic
    fun findProxyEntry(url: String): ResolvedUrl? {
        // The key is the second path segment, so a lookup matches only when the prefix carries
        // exactly one path segment. For example, "/p/aB3dE5gH/clip.mp4" yields "aB3dE5gH". Fewer
        // than two segments yields null.
        val key = extractKeyFromUrl(url) ?: return null
        return UrlCache.getUrl(key)
    }

    fun extractKeyFromUrl(url: String): String? {
        val uri = Uri.parse(url)
        val paths = uri.pathSegments
        return if (paths.size <= 1) null else paths[1]
    }
}
