/*
 * Fetches stream links for a video id from a remote service and turns the JSON reply into
 * YoutubeVideo entries tagged with MIME types. The service address is built once at
 * initialisation, including a geo parameter from the default locale's country, and the id is
 * appended on each call. fetchLinks sends a blocking GET, keeps only entries whose numeric key is
 * in supportedItags, and records in lastStatus whether a link object was parsed. lastStatus and
 * the MIME table are shared mutable state across calls and callers. LinkCacheEntry holds a link
 * list that expires one hour after it is created.
 */
package unnamed

import android.text.TextUtils
import android.util.Log
import com.bratavex.android.utils.NetUtils
import com.bratavex.android.utils.StringUtils
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.HashMap
import java.util.Locale
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object StreamLinkExtractor {
    private val TAG: String = StreamLinkExtractor::class.java.getSimpleName()

    /**
     * Stays null if building the address throws in init.
     */
    private var baseUrl: String? = null
    /**
     * Maps numeric format keys to MIME types; keys outside supportedItags are never looked up by
     * fetchLinks but remain readable through mimeTypes.
     */
    private val formatMimeTypes: MutableMap<Int, String> = HashMap<Int, String>()
    /**
     * Only keys in this list produce links, and output order follows the reply's key order, not
     * this list.
     */
    private val supportedItags: List<Int> = listOf(38, 37, 22, 18, 84, 83, 82, 35, 34, 6, 5, 46, 45, 44, 43, 102, 101, 100, 85, 139, 140, 141)

    /**
     * Status for last extract operation, or null if there was nothing
     */
    @JvmField
    var lastStatus: String? = null

    init {
        try {
            var region = ""
            val locale: Locale = Locale.getDefault()
            if (locale != null) {
                region = "&geo=" + locale.getCountry()
            }
            baseUrl = (StringUtils.decodeBase64("")
                    + StringUtils.decodeBase64("") + region + "&id=")
        } catch (e: UnsupportedEncodingException) {
            AppUtils.logException(e)
        }
        formatMimeTypes.put(Integer.valueOf(36), "video/3gp")
        formatMimeTypes.put(Integer.valueOf(13), "video/3gp")
        formatMimeTypes.put(Integer.valueOf(17), "video/3gp")
        formatMimeTypes.put(Integer.valueOf(5), "video/flv")
        formatMimeTypes.put(Integer.valueOf(6), "video/flv")
        formatMimeTypes.put(Integer.valueOf(34), "video/flv")
        formatMimeTypes.put(Integer.valueOf(35), "video/flv")
        formatMimeTypes.put(Integer.valueOf(18), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(22), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(37), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(160), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(133), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(134), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(135), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(136), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(137), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(139), "audio/m4a")
        formatMimeTypes.put(Integer.valueOf(140), "audio/m4a")
        formatMimeTypes.put(Integer.valueOf(141), "audio/m4a")
        formatMimeTypes.put(Integer.valueOf(38), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(83), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(82), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(85), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(84), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(43), "video/webm")
        formatMimeTypes.put(Integer.valueOf(44), "video/webm")
        formatMimeTypes.put(Integer.valueOf(45), "video/webm")
        formatMimeTypes.put(Integer.valueOf(46), "video/webm")
        formatMimeTypes.put(Integer.valueOf(100), "video/webm")
        formatMimeTypes.put(Integer.valueOf(101), "video/webm")
        formatMimeTypes.put(Integer.valueOf(102), "video/webm")
        formatMimeTypes.put(Integer.valueOf(248), "video/webm")
        formatMimeTypes.put(Integer.valueOf(264), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(271), "video/webm")
        formatMimeTypes.put(Integer.valueOf(266), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(138), "video/mp4")
        formatMimeTypes.put(Integer.valueOf(313), "video/webm")
    }

    /**
     * Hands out the same mutable map, so changes made by callers also affect the lookups in
     * fetchLinks.
     */
    val mimeTypes: MutableMap<Int, String>
        get() {
            return formatMimeTypes;
        }

    /**
     * Fetches the links for the given video
     *
     * @param id      video id to fetch links for
     * @param headers headers to send in the fetch request
     * @return list of links retrieved for video
     */
    @JvmStatic
    fun fetchLinks(id: String, headers: MutableMap<String, String>, userAgent: String?): MutableList<YoutubeStreamFetcher.YoutubeVideo> {
        // Cleared first, so an exception other than IO or JSON leaves it null rather than showing
        // an earlier result.
        lastStatus = null
        // Logs the id length, and the id itself only when its length is not 11.
        AppUtils.logEvent("yt_with_service_only", "" + id.length, if (id.length != 11) id else null)

        val client: OkHttpClient = NetUtils.defaultClient
        val newCall: Call = client.newCall(
                Request.Builder()
                        .get()
                        .url(baseUrl + id)
                        .apply {
                            // User-Agent is set with header(), replacing any earlier value, while
                            // the extra headers are appended with addHeader, so a User-Agent among
                            // them becomes a second value.
                            if (userAgent != null && !userAgent.isBlank()) header("User-Agent", userAgent)
                            headers.forEach { addHeader(it.key, it.value) }
                        }.build()
        )

        try {
            // execute() blocks until the reply arrives, so this must not run on the main thread.
            val response: Response = newCall.execute()
            val body = response.body
            if (body != null) {
                // A reply that is not a JSON object throws JSONException and ends as serviceFailed
                // with an empty list.
                val json = JSONObject(body.string())
                val title = json.optString("title")
                val thumbUrl = json.optString("thumb")
                // A reply without a link object also ends as serviceFailed.
                if (json.has("link")) {
                    val links = mutableListOf<YoutubeStreamFetcher.YoutubeVideo>()
                    val linkDict = json.getJSONObject("link")
                    val itags = linkDict.names()
                    // An empty link object has no names, so it gives no links.
                    for (position in 0..<(itags?.length() ?: 0)) {
                        val itagNum = itags.getString(position)
                        // Each key must map to an array whose first element is the link; a key
                        // without an array throws and discards every link already collected.
                        val linkArray = linkDict.getJSONArray(itagNum)
                        val link = linkArray.getString(0)
                        var itag: Int
                        try {
                            itag = itagNum.toInt()
                        } catch (e: NumberFormatException) {
                            Log.w(TAG, "Unable to convert number " + itagNum, e)
                            // A non-numeric key becomes -1, which is not in supportedItags, so the
                            // entry is skipped.
                            itag = -1
                        }
                        if (supportedItags.contains(itag)) {
                            val format: String? = formatMimeTypes.get(itag)
                            // The MIME type is lowercased, for example key 140 gives audio/m4a,
                            // and a supported key without a table entry gets an empty type.
                            val mime = if (format == null || format.isBlank()) ""
                            else format.lowercase(Locale.getDefault())
                            // Keep links with a known itag, or those that carry a non-empty second value
                            if (itag >= 0 || (linkArray.length() > 1 && !TextUtils.isEmpty(linkArray.getString(1)))) {
                                links.add(YoutubeStreamFetcher.YoutubeVideo(itag, link, mime, title, -1, thumbUrl, false, false, -1, -1, HashMap()))
                            }
                        }
                    }
                    // Set whenever a link object was parsed, even if no key passed the filter and
                    // the list is empty.
                    lastStatus = "serviceNoCache"
                    return links
                }
            } else {
                Log.w(TAG, "Body is null")
            }
        } catch (e: IOException) {
            Log.w(TAG, "Error making call for " + id, e)
        } catch (e: JSONException) {
            Log.w(TAG, "Error making call for " + id, e)
        }
        lastStatus = "serviceFailed"
        return ArrayList()
    }

    class LinkCacheEntry(id: String, val links: MutableList<YoutubeStreamFetcher.YoutubeVideo>, private val timestamp: Long = System.currentTimeMillis()) {

        val isExpired: Boolean
            get() = timestamp + 60 * 60 * 1000 < System.currentTimeMillis()
    }
}
