/*
 * Builds a WebVideo for a Crunchyroll episode in one of two ways. loadPage fetches a watch page
 * and parses the JSON assigned to vilos.config.media. loadVideoInfo fetches a streams JSON
 * resource and, when the caller's text holds a watch URL, also an objects metadata resource for
 * the title, thumbnail and episode numbers. Both copy the caller's headers into a fresh map, which
 * fetchPage fills with a cookie once, register subtitles in SubtitleRegistry, and pass StreamInfo
 * lists to addHlsStreams, which prefers streams without hard subtitles. A JSONException outside
 * the metadata step, or an IOException in loadPage, makes the method return null.
 */
package unnamed

import android.net.Uri
import android.util.Log
import com.connectsdk.core.MediaInfo
import com.bratavex.android.utils.NetUtils
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.regex.Pattern

/**
 * VideoInfo extractor for crunchyroll.com. Obtains all needed information about videos from video
 * configuration page loaded inside the app.
 */
internal object CrunchyrollExtractor {
    /**
     * Group 1 captures the ID between /watch/ and the following slash; it may be empty, which
     * loadVideoInfo checks before using it.
     */
    private val URL_PATTERN = Pattern.compile("crunchyroll\\.com/watch/([A-Za-z-0-9]*)/")
    /**
     * The lazy .+? stops at the first "};" and, without DOTALL, cannot cross a line break, so a
     * config object spread over several lines is not found.
     */
    private val VILOS_PATTERN = Pattern.compile("vilos\\.config\\.media\\s*=\\s*(\\{.+?\\});")


    /**
     * Adds each adaptive_hls stream to result as an HLS source that carries the request headers;
     * other formats are ignored. With includeEmptySubtitles false, a stream is skipped when its
     * hardsubLang is non-blank and is not the text "null". With true, every adaptive_hls stream is
     * added. Example: hardsubLang values "enUS", "" and "null" give two sources on the first pass
     * and three on the second.
     */
    private fun addHlsStreams(
        streams: List<StreamInfo>,
        result: WebVideo,
        includeEmptySubtitles: Boolean,
        headers: HashMap<String, String>
    ) {
        for (si in streams) {
            if (si.format == "adaptive_hls") {
                if (!includeEmptySubtitles) {
                    // There is a subtitle language, but only streams without
                    // embedded subtitles are taken on this pass
                    if (!si.hardsubLang.isNullOrBlank()) {
                        // The text "null" counts as no subtitle language, because Android's
                        // org.json getString turns a JSON null into that string.
                        if (si.hardsubLang != "null")
                            continue
                    }
                }
                result.addSource(
                    si.url, "application/x-mpegurl",
                    headers = headers
                )
            }
        }
    }


    /**
     * Extracts information about video from a video web page.
     *
     * @param pageUrl URL of a WebView page
     * @param lowerUrl lower case form of the page URL
     * @param headers headers to be used for the resource GET request
     * @return found video or null
     */
    fun loadPage(
        pageUrl: String, lowerUrl: String, headers: Map<String, String>?
    ): WebVideo? {
        Log.i(getLogTag(), "Loaded page $pageUrl")
        // A fresh mutable map lets fetchPage add a Cookie without touching the caller's map; null
        // or empty headers start it empty.
        val requestHeaders = HashMap<String, String>()
        if (!(headers == null || headers.isEmpty())) {
            requestHeaders.putAll(headers)
        }
        // Any other host returns null without a request; lowerUrl is the lower-case page URL, so
        // this test ignores case.
        if (lowerUrl.contains("crunchyroll.com")) {
            try {
                val resp = fetchPage(requestHeaders, pageUrl)
                // An unsuccessful response is closed here and falls through to null; a successful
                // one is closed by reading its body with string().
                if (resp != null && !resp.isSuccessful) resp.close()
                if (resp != null && resp.isSuccessful) {
                    val content = resp.body?.string()
                    val vilosMatcher = VILOS_PATTERN.matcher(content)
                    if (vilosMatcher.find()) {
                        // Found video config, parsing
                        if (vilosMatcher.groupCount() == 1) {
                            // group(0) is the whole match, prefix and semicolon included; the
                            // substring keeps the first '{' through the last '}', so
                            // vilos.config.media = {"a":{}}; yields {"a":{}}.
                            val vilosJson = vilosMatcher.group(0)
                            val jsonStr = vilosJson!!.substring(
                                vilosJson.indexOf("{"),
                                vilosJson.lastIndexOf("}") + 1
                            )
                            try {
                                val json = JSONObject(jsonStr)
                                var title: String? = null
                                val upNext =
                                    json.optJSONObject("up_next")
                                if (upNext != null) {
                                    // optString gives an empty string, not null, for a missing
                                    // key, so once up_next exists, metadata.title is not
                                    // consulted.
                                    title = upNext.optString("series_title")
                                }
                                if (title == null) {
                                    val metadata = json.optJSONObject("metadata")
                                    if (metadata != null) title = metadata.optString("title")
                                }
                                val icon = json.optJSONObject("thumbnail")
                                var iconUrl: String? = null
                                // iconUrl stays null without a thumbnail object and is empty when
                                // that object has no url.
                                if (icon != null) iconUrl = icon.optString("url")
                                val streamsData =
                                    json.optJSONArray("streams")
                                val streams =
                                    ArrayList<StreamInfo>()
                                if (streamsData != null) {
                                    var i = 0
                                    val count = streamsData.length()
                                    while (i < count) {
                                        // Non-object entries are skipped. An object that lacks any
                                        // of the five keys makes getString throw, which abandons
                                        // the page and returns null.
                                        val si = streamsData.optJSONObject(i)
                                        if (si != null) {
                                            streams.add(
                                                StreamInfo(
                                                    si.getString("format"),
                                                    si.getString("audio_lang"),
                                                    si.getString("hardsub_lang"),
                                                    si.getString("url"),
                                                    si.getString("resolution")
                                                )
                                            )
                                        }
                                        i++
                                    }
                                }
                                val subtitles =
                                    json.optJSONArray("subtitles")
                                if (subtitles != null) {
                                    var i = 0
                                    val count = subtitles.length()
                                    while (i < count) {
                                        val subs = subtitles.optJSONObject(i)
                                        if (subs != null) {
                                            // Subtitles are registered globally before any source
                                            // is added; a missing url or language is passed as an
                                            // empty string.
                                            SubtitleRegistry.addSubtitle(
                                                subs.optString("url"),
                                                subs.optString("language")
                                            )
                                        }
                                        i++
                                    }
                                }
                                // Add all found streams
                                val result = WebVideo(
                                    MediaInfo.MediaType.VIDEO, iconUrl, false,
                                    pageUrl, title, "crunchy"
                                )
                                // The second pass runs only when the first added nothing. A result
                                // with no sources is still returned.
                                addHlsStreams(streams, result, false, requestHeaders)
                                if (result.otherSources.isEmpty()) {
                                    // If no source added yet, try with some rules dropped
                                    addHlsStreams(streams, result, true, requestHeaders)
                                }
                                return result
                            } catch (e: JSONException) {
                                Log.w(getLogTag(), e)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                Log.w(getLogTag(), e)
            }
        }
        return null
    }


    /**
     * Parses video info Json and creates a video object. Must be called in a background thread since
     * it issues a server request.
     *
     * @param pageUrl URL of the video info resource
     * @param content text searched for the watch URL with the video ID
     * @param headers HTTP headers for the resource request
     * @return found video or `null`
     */
    fun loadVideoInfo(
        pageUrl: String, content: String?, headers: Map<String, String>?,
        titleStr: String?, iconUrl: String?
    ): WebVideo? {
        var title = titleStr
        var iconUrl = iconUrl
        val requestHeaders = HashMap<String, String>()
        if (!(headers == null || headers.isEmpty())) {
            requestHeaders.putAll(headers)
        }
        // The same requestHeaders map serves the metadata request below, so the cookie found for
        // pageUrl is reused there.
        val resp = fetchPage(requestHeaders, pageUrl)
        if (resp != null && !resp.isSuccessful) resp.close()
        if (resp != null && resp.isSuccessful) {
            val json = resp.body?.string()
            // A blank body returns null; an unparsable one throws JSONException, which is caught
            // at the end and also gives null.
            if (!json.isNullOrBlank()) {
                try {
                    var hasEpisodeNumber = false
                    val jsonParsed = JSONObject(json)
                    // The video ID comes from the caller's text, not from pageUrl. With null
                    // content or no watch URL, the metadata step is skipped and the caller's title
                    // and icon are kept.
                    val watchIdMatcher = if (content != null) URL_PATTERN.matcher(content) else null
                    if (watchIdMatcher != null && watchIdMatcher.find() && watchIdMatcher.groupCount() >= 1) {
                        val videoId =
                            watchIdMatcher.group(1)
                        if (!videoId.isNullOrEmpty()) {
                            val uri = Uri.parse(pageUrl)
                            val metadataUriBuilder = Uri.Builder()
                                .scheme(uri.scheme)
                                .authority(uri.authority)
                            for (segm in uri.pathSegments) {
                                if ("-" == segm) break
                                metadataUriBuilder.appendPath(segm)
                            }
                            metadataUriBuilder
                                .appendPath("-")
                                .appendPath("objects")
                                .appendPath(videoId)
                            for (param in uri.queryParameterNames) {
                                metadataUriBuilder.appendQueryParameter(
                                    param, uri.getQueryParameter(
                                        param
                                    )
                                )
                            }
                            val metadataUri = metadataUriBuilder.build()
                            val metadataResp =
                                fetchPage(requestHeaders, metadataUri.toString())
                            if (metadataResp != null && !metadataResp.isSuccessful) metadataResp.close()
                            if (metadataResp != null && metadataResp.isSuccessful) {
                                val metadataJson = metadataResp.body?.string()
                                if (metadataJson != null) {
                                    // Errors here are caught locally, so stream parsing continues
                                    // with whatever title and icon were assigned before the
                                    // failure.
                                    try {
                                        val metadata = JSONObject(metadataJson)
                                        val items = metadata.optJSONArray("items")
                                        // An empty items array makes getJSONObject throw into the
                                        // local catch. With no items array at all, firstItem is
                                        // null and title becomes null.
                                        val firstItem = items?.getJSONObject(0)
                                        title = firstItem?.optString("title")
                                        val images = firstItem?.optJSONObject("images")
                                        val thumbnails = images?.optJSONArray("thumbnail")
                                        val sizes = thumbnails?.optJSONArray(0)
                                        // This takes the last entry of the first thumbnail list.
                                        // For a list of 4 sizes, lastIndex is 3. An empty list gives
                                        // -1, and getJSONObject throws.
                                        val lastIndex = (sizes?.length() ?: 1) - 1
                                        val pic = sizes?.getJSONObject(lastIndex)
                                        // A size entry without source throws, which keeps the
                                        // earlier iconUrl although title has already been
                                        // replaced.
                                        iconUrl = pic?.getString("source")
                                        val episodeMetadata = firstItem?.optJSONObject("episode_metadata")
                                        val seasonNum = episodeMetadata?.optInt("season_number")
                                        val episodeNum = episodeMetadata?.optInt("episode_number")
                                        // Both numbers must be positive. For example, title "Show"
                                        // with season 2 and episode 5 becomes "Show S2E5".
                                        if (isValidNumber(seasonNum) && isValidNumber(episodeNum)) {
                                            title += " S" + seasonNum +
                                                    "E" + episodeNum
                                            hasEpisodeNumber = true
                                        }
                                    } catch (e: JSONException) {
                                        Log.w(getLogTag(), e)
                                    }
                                }
                            }
                        }
                    }
                    val streams: MutableList<StreamInfo> = ArrayList()
                    // adaptive_hls maps a locale key to a stream object. The key is passed as
                    // hardsubLang and hardsub_locale as audioLang, so the entry under the empty
                    // key passes the first-pass filter. A missing url or hardsub_locale makes the
                    // method return null.
                    val streamData = jsonParsed.optJSONObject("streams")
                    val adaptiveHls = streamData?.optJSONObject("adaptive_hls")
                    if (adaptiveHls != null) {
                        for (k in adaptiveHls.keys()) {
                            val si =
                                adaptiveHls.optJSONObject(k)
                            if (si != null) {
                                streams.add(
                                    StreamInfo(
                                        "adaptive_hls",
                                        si.getString("hardsub_locale"), k,
                                        si.getString("url"),
                                        null
                                    )
                                )
                            }
                        }
                    }
                    val subtitles = jsonParsed.optJSONObject("subtitles")
                    if (subtitles != null) {
                        for (k in subtitles.keys()) {
                            val subs = subtitles.optJSONObject(k)
                            if (subs != null) {
                                SubtitleRegistry.addSubtitle(
                                    subs.optString("url"),
                                    subs.optString("locale")
                                )
                            }
                        }
                    }
                    var downloadStreams: MutableList<StreamInfo>? = null
                    // Only the download_hls entry under the empty key is read; its hardsubLang is
                    // "", so the strict pass accepts it.
                    val downloadHls = streamData?.optJSONObject("download_hls")
                    val downloadStream = downloadHls?.optJSONObject("")
                    if (downloadStream != null) {
                        downloadStreams = ArrayList()
                        downloadStreams.add(
                            StreamInfo(
                                "adaptive_hls",
                                downloadStream.getString("hardsub_locale"),
                                "",
                                downloadStream.getString("url"),
                                null
                            )
                        )
                    }

                    // Add all found streams
                    val result = WebVideo(
                        MediaInfo.MediaType.VIDEO, iconUrl, false,
                        pageUrl, title, "crunchy"
                    )
                    result.subtitlesEnabled = hasEpisodeNumber
                    // Sources are tried in order: adaptive streams without hard subtitles, then
                    // the download stream, then every adaptive stream. Each later step runs only
                    // if the earlier ones added nothing.
                    addHlsStreams(streams, result, false, requestHeaders)
                    // If no source added yet, try using download streams
                    if (result.otherSources.isEmpty() && downloadStreams != null) {
                        addHlsStreams(downloadStreams, result, false, requestHeaders)
                    }
                    if (result.otherSources.isEmpty()) {
                        // If no source added yet, try with some rules dropped
                        addHlsStreams(streams, result, true, requestHeaders)
                    }
                    return result
                } catch (e: JSONException) {
                    Log.w(getLogTag(), e)
                }
            }
        }
        return null
    }


    /**
     * A cookie is looked up only when the caller sent none. It is written into headers, so later calls
     * with the same map reuse the cookie found for the first URL. A null map is passed through
     * without cookies.
     */
    fun fetchPage(
        headers: HashMap<String, String>?, pageUrl: String
    ): Response? {
        if (headers != null && !headers.containsKey("Cookie")) {
            val cookies = NetUtils.getCookie(pageUrl)
            if (!cookies.isNullOrBlank()) {
                headers["Cookie"] = cookies
            }
        }
        return NetUtils.getResponse(pageUrl, headers, "GET", null)
    }


    /**
     * Info about a single HLS stream in a Crunchyroll video.
     */
    internal class StreamInfo(
        /**
         * Stream format. Usually `"adaptive_hls"`.
         */
        val format: String, audioLang: String, hardsubLang: String?,
        url: String, resolution: String?
    ) {

        /**
         * Language of hard-coded subtitles. May be `null`.
         */
        val hardsubLang: String?

        /**
         * Stream URL.
         */
        val url: String

        init {
            this.hardsubLang = hardsubLang
            this.url = url
        }
    }

}

// Crunchyroll sends 0 (optInt default) for a missing season or episode number.
private fun isValidNumber(number: Int?): Boolean = number != null && number > 0
