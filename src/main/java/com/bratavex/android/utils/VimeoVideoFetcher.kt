/*
 * Fetches a video's player configuration JSON and turns it into a list of VideoLink objects. The
 * JSON comes either straight from a config address or from the inline config assignment of a
 * player page. Each entry point first checks an in-memory cache keyed by video id. On a miss it
 * runs a blocking OkHttp GET with the optional User-Agent, Referer and Cookie headers, then passes
 * the JSON to parseLinks. parseLinks collects progressive files and HLS streams and caches any
 * non-empty result for 15 minutes. Network errors, JSON errors, a missing body or the absence of
 * links are logged and give null.
 */
package com.bratavex.android.utils

import android.graphics.Point
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher
import java.util.regex.Pattern
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object VimeoVideoFetcher {
    private val TAG: String = VimeoVideoFetcher::class.java.getSimpleName()

    /**
     * All entry points share this cache and key it by video id, so links found through a config
     * URL also answer a later page-URL lookup for the same id. Only parseLinks writes to it, and
     * only with non-empty lists.
     */
    private val cache = ConcurrentHashMap<String, CacheEntry>()

    // Matches the inline "var config = {...};" assignment of a player page
    private val configPattern: Pattern by lazy {
        // The reluctant .+? stops at the first "}" that is directly followed by ";". Without
        // DOTALL, "." does not match line breaks, so the config object must sit on one line of the
        // page.
        Pattern.compile("var\\sconfig\\s*=\\s*(\\{.+?\\});")
    }

    @JvmStatic
    fun getVideoLinks(id: String, cookie: String?, userAgent: String?, referer: String?): List<VideoLink>? {
        // The base can be overridden with the vimeo_player_base system property. For id "12345"
        // the request goes to that base followed by /video/12345/config.
        val configUrl = System.getProperty("vimeo_player_base", "https://player.vimeo.com") + "/video/" + id + "/config"
        return loadConfig(configUrl, id, cookie, userAgent, referer)
    }

    @JvmStatic
    @Throws(MalformedURLException::class)
    fun getVideoLinksFromUrl(from: String, cookie: String?, userAgent: String?, referer: String?): List<VideoLink>? {
        // The id serves only as the cache key here; the given URL itself is fetched as the config
        // address.
        val id = extractVideoId(from)
        return loadConfig(from, id, cookie, userAgent, referer)
    }

    private fun loadConfig(configUrl: String, id: String,
                           cookie: String?, userAgent: String?, referer: String?): List<VideoLink>? {

        // A cached entry answers only while it has links and is under 15 minutes old. Otherwise it
        // is dropped and the config is fetched again.
        if (cache.containsKey(id)) {
            val entry = cache.get(id)

            if (entry != null && !entry.links.isEmpty() && !entry.isExpired) {
                return entry.links
            } else {
                cache.remove(id)
            }
        }

        val client = NetUtils.defaultClient

        val requestBuilder = Request.Builder()
            .get()
            .url(configUrl)
        // Null or blank header values are left off rather than sent empty.
        if (!userAgent.isNullOrBlank()) {
            requestBuilder.header("User-Agent", userAgent)
        }
        if (!referer.isNullOrBlank()) {
            requestBuilder.header("Referer", referer)
        }
        if (!cookie.isNullOrBlank()) {
            requestBuilder.header("Cookie", cookie)
        }

        val call = client.newCall(requestBuilder.build())

        try {
            // execute() blocks the calling thread until the response arrives, so these methods
            // must not run on the main thread.
            val responseBody = call.execute().body
            if (responseBody != null) {
                // string() reads the whole body into memory and closes it.
                val body = responseBody.string()

                // parseLinks can still return null when the JSON holds no usable link.
                return parseLinks(body, id)
            } else {
                Log.w(TAG, "Body was empty for " + id)
            }
        } catch (e: IOException) {
            Log.w(TAG, "Error getting vimeo video ", e)
        } catch (e: JSONException) {
            Log.w(TAG, "Error getting vimeo video ", e)
            Log.w(TAG, "Unable to parse json for " + id, e)
        }

        // Null covers a missing body, a network error and malformed JSON alike, so callers cannot
        // tell them apart.
        return null
    }

    @JvmStatic
    @Throws(MalformedURLException::class)
    fun loadFromPageUrl(url: String, cookies: String?, userAgent: String?, referer: String?): List<VideoLink>? {
        // The page URL is both the fetch address and, through its id, the cache key shared with
        // loadConfig.
        val id = extractVideoId(url)

        if (cache.containsKey(id)) {
            val entry = cache.get(id)
            if (entry != null && !entry.links.isEmpty() && !entry.isExpired) {
                return entry.links
            } else {
                cache.remove(id)
            }
        }

        val client = NetUtils.defaultClient

        val requestBuilder = Request.Builder()
            .get()
            .url(url)
        if (!userAgent.isNullOrBlank()) {
            requestBuilder.header("User-Agent", userAgent)
        }
        if (!referer.isNullOrBlank()) {
            requestBuilder.header("Referer", referer)
        }
        if (!cookies.isNullOrBlank()) {
            requestBuilder.header("Cookie", cookies)
        }

        val call = client.newCall(requestBuilder.build())

        try {
            val responseBody = call.execute().body
            if (responseBody != null) {
                val body = responseBody.string()
                val m: Matcher = configPattern.matcher(body)

                if (m.find() && m.groupCount() == 1) {
                    // Group 0 is the whole match, including "var config =" and the trailing
                    // semicolon. Taking the substring from the first "{" to the last "}" leaves
                    // only the JSON object.
                    val configString = m.group(0)
                    if (!configString.isBlank()) {
                        val configJson = configString.substring(configString.indexOf("{"), configString.lastIndexOf("}") + 1)

                        return parseLinks(configJson, id)
                    }
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Error getting vimeo video ", e)
        } catch (e: JSONException) {
            Log.w(TAG, "Error getting vimeo video ", e)
            Log.w(TAG, "Unable to parse json for " + id, e)
        }

        return null
    }

    @JvmStatic
    @Throws(MalformedURLException::class)
    fun extractVideoId(from: String): String {
        // Text without a known scheme makes URL throw MalformedURLException, and the exception
        // goes on to the caller.
        val url = URL(from)
        val path: String = url.getPath()
        url.getQuery()

        var id: String = File(path).getName()
        // "/video/12345" splits to ["", "video", "12345"], so the segment after "video" is "12345".
        // Other paths keep the last segment, as "/12345" gives "12345".
        if (path.contains("/video/")) {
            val parts = path.split("/".toRegex()).toTypedArray()
            val videoIndex = parts.indexOf("video")
            if (videoIndex >= 0 && parts.size > videoIndex + 1) {
                id = parts[videoIndex + 1]
            }
        }
        return id
    }

    @Throws(JSONException::class)
    fun parseLinks(jsonString: String, id: String): List<VideoLink>? {
        // A top-level value that is not a JSON object throws JSONException, which reaches the
        // caller. Lower levels are read with opt calls or guarded by has checks.
        val json = JSONObject(jsonString)
        val video = json.optJSONObject("video")
        val title: String? = video?.optString("title")
        val thumbs: JSONArray? = video?.optJSONArray("thumbs")
        val thumbLinks: ArrayList<String> = ArrayList<String>()
        if (thumbs != null && thumbs.length() > 0) {
            var i = 0
            val len: Int = thumbs.length()
            while (i < len) {
                val thumbJson = thumbs.getJSONObject(i)
                // Only the value under the first key of each thumb object is kept, and blank
                // values are skipped. A thumb such as {"640": "..."} adds one link.
                val keys: Iterator<String>? = thumbJson.keys()
                if (keys != null && keys.hasNext()) {
                    val link = thumbJson.optString(keys.next())
                    if (!link.isNullOrBlank()) {
                        thumbLinks.add(link)
                    }
                }
                ++i
            }
        }
        val privacy: String? = video?.optString("privacy")
        // Only a privacy value of exactly "disable" marks the links disabled. A missing video
        // object or privacy key gives false.
        val isDisabled = if (TextUtils.isEmpty(privacy)) false else ("disable" == privacy)

        if (json.has("request")) {
            val request = json.getJSONObject("request")
            if (request.has("files")) {
                val files = request.getJSONObject("files")
                val videoLinks = ArrayList<VideoLink>()

                if (files.has("progressive")) {
                    val progressive: JSONArray = files.getJSONArray("progressive")

                    var i = 0
                    val len: Int = progressive.length()

                    while (i < len) {
                        val resolutionObj = progressive.getJSONObject(i)
                        var resolution: Point? = null
                        try {
                            // A missing or non-numeric width or height leaves resolution null, but
                            // the entry is still added if it has a url.
                            resolution = Point(resolutionObj.getInt("width"), resolutionObj.getInt("height"))
                        } catch (e: JSONException) {
                            Log.w(TAG, "Unable to parse json width or height " + resolutionObj)
                        }

                        var mime: String? = null
                        if (resolutionObj.has("mime")) {
                            mime = resolutionObj.getString("mime")
                        }

                        if (resolutionObj.has("url")) {
                            val url = resolutionObj.getString("url")

                            videoLinks.add(VideoLink(url, resolution, mime, isDisabled, title, thumbLinks))
                        } else {
                            Log.w(TAG, "Video missing url for id " + id + " : " + resolutionObj)
                        }
                        ++i
                    }
                }
                // Each CDN under hls.cdns adds one stream link with no resolution or mime. These
                // come after the progressive links in the list.
                if (files.has("hls")) {
                    val streams = files.getJSONObject("hls")
                    if (streams.has("cdns")) {
                        val links = streams.getJSONObject("cdns")
                        val cdnIter: Iterator<String> = links.keys()
                        while (cdnIter.hasNext()) {
                            val cdnKey: String = cdnIter.next()
                            val cdn = links.getJSONObject(cdnKey)
                            if (cdn.has("url")) {
                                val url = cdn.getString("url")
                                videoLinks.add(VideoLink(url, null, null, isDisabled, title, thumbLinks))
                            }
                        }
                    }
                }

                // Only a non-empty result is cached, and the current time starts its 15-minute
                // life.
                if (!videoLinks.isEmpty()) {
                    val timestamp = System.currentTimeMillis()
                    cache.put(id, CacheEntry(id, videoLinks, timestamp))
                    return videoLinks
                }
            }
        }

        // Reached when request or files is missing or when no entry carried a url; the whole JSON
        // is logged.
        Log.w(TAG, "Json didn't work for " + id + " json: " + jsonString)

        return null
    }


    /**
     * The id argument is not stored; entries are found through the cache map's key.
     */
    private class CacheEntry(id: String, links: List<VideoLink>, private val timestamp: Long) {
        val links: List<VideoLink> = links

        /**
         * 1000 * 60 * 15 is 900000 ms, so an entry stored at time t expires once the clock passes
         * t + 900000.
         */
        val isExpired: Boolean
            get() = timestamp + (1000 * 60 * 15) < System.currentTimeMillis()
    }

    /**
     * resolution and mime are null for HLS links and for progressive entries that lack them.
     * thumbnails is one list instance shared by every link of a single parse.
     */
    class VideoLink(val url: String, val resolution: Point?, val mime: String?, val isDisabled: Boolean,
                    val title: String?, val thumbnails: ArrayList<String>)
}
