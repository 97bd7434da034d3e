/*
 * Fetches the quality list for a video id from a JSON metadata endpoint and turns it into
 * VideoLink entries. Results are kept in a thread-safe in-memory cache per id. fetchVideoLinks
 * checks the cache first and then makes a blocking request, so it must run off the main thread.
 * Every failure returns null rather than throwing. Cached entries expire after a fixed time, and
 * empty results are never served from the cache.
 */
package unnamed

import android.util.Log
import androidx.annotation.WorkerThread
import com.bratavex.android.utils.NetUtils
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

object VimeoLinks {

    /**
     * Recomputed on each access, so the system property "dailymotion_base" can change the host at
     * runtime; without it the default host is used.
     */
    private val BASE_URL get() = System.getProperty("dailymotion_base", "https://www.dailymotion.com") + "/player/metadata/video/"

    private val TAG = VimeoLinks::class.java.simpleName

    /**
     * Keyed by id only, so a hit returns the same links whatever cookie, user agent or referer is
     * passed.
     */
    private val cache = ConcurrentHashMap<String, CacheEntry>()

    @WorkerThread
    fun fetchVideoLinks(id: String, cookie: String?, userAgent: String?, referer: String?) :
            List<VideoLink>? {
        var cacheEntry: CacheEntry? = null
        // Another thread may remove the entry between containsKey and get, so a null value is
        // treated as a miss.
        if (cache.containsKey(id)) {
            cacheEntry = cache[id]
            if (cacheEntry == null) {
                cache.remove(id)
            } else {
                val cachedList = cacheEntry.links
                // An empty list is discarded and refetched, so a response that yielded no links is
                // never served from the cache.
                if (cachedList.isEmpty() || cacheEntry.isExpired) {
                    cache.remove(id)
                } else {
                    return cachedList
                }
            }
        }
        val client = NetUtils.defaultClient

        val request = Request.Builder().get().url(BASE_URL + id)
        // Null or blank header values are left out rather than sent empty.
        if (userAgent != null && !userAgent.isBlank()) {
            request.header("User-Agent", userAgent)
        }
        if (referer != null && !referer.isBlank()) {
            request.header("Referer", referer)
        }
        if (cookie != null && !cookie.isBlank()) {
            request.header("Cookie", cookie)
        }
        val call = client.newCall(request.build())

        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val responseBody = response.body
                if (responseBody != null) {
                    val responseString = responseBody.string()
                    val responseObject = JSONObject(responseString)
                    // A body without "qualities" logs a warning and falls through to null. Links
                    // from every quality key are merged into one list.
                    if (responseObject.has("qualities")) {
                        val isPrivate = responseObject.optBoolean("private", false)
                        val qualities = responseObject.getJSONObject("qualities")
                        val keys = qualities.keys()
                        val linkList = ArrayList<VideoLink>()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val jsonArray = qualities.getJSONArray(key)
                            val length = jsonArray.length()
                            if (length >= 0) {
                                var i = 0
                                // Also visits index == length; optJSONObject returns null there
                                do {
                                    val obj = jsonArray.optJSONObject(i)
                                    if (obj != null) {
                                        val url = obj.optString("url", null)
                                        if (url != null && url.isNotEmpty()) {
                                            val type = obj.optString("type", null)
                                            // An HLS entry is dropped only when its array has more
                                            // than one element. For example, [mp4, hls] keeps just
                                            // the mp4, but a lone [hls] is kept.
                                            if (type != null &&
                                                    MediaTypeUtils.isHlsMime(type) &&
                                                    jsonArray.length() > 1) {
                                                Log.i(TAG, "Ignoring $url")
                                            } else {
                                                linkList.add(VideoLink(url, type, isPrivate))
                                            }
                                        }

                                    }
                                } while (i++ != length)
                            }
                        }
                        // Stored even when linkList is empty, in which case the next call
                        // refetches.
                        cache[id] = CacheEntry(id, linkList, System.currentTimeMillis())
                        return linkList
                    } else {
                        Log.w(TAG, "Didn't work for id $id")
                    }
                }
            } else {
                response.close()
                Log.w(TAG, "Unable to find videos for $id")
            }
        } catch (e: IOException) {
            Log.w(TAG, "Error getting vimeo video ", e)
        } catch (e: JSONException) {
            Log.w(TAG, "Error getting vimeo video ", e)
        }

        // Reached on a non-success status, a missing body, no "qualities" key, or an IOException
        // or JSONException.
        return null
    }

    /**
     * isPrivate carries the response's top-level "private" flag, which defaults to false, onto
     * every link.
     */
    class VideoLink(var url: String, var type: String?, var isPrivate: Boolean)

    private class CacheEntry(id: String, var links: List<VideoLink>, timestampMillis: Long) {
        private var timestamp = -1L

        init {
            timestamp = timestampMillis
        }

        /**
         * Expires after 900_000 ms, which is 15 minutes. An entry stored at t=0 is still valid at
         * t=900000 and expired at t=900001.
         */
        val isExpired: Boolean
            get() = timestamp + EXPIRY_TIME < System.currentTimeMillis()

        companion object {
            private const val EXPIRY_TIME = 900_000L
        }
    }
}
