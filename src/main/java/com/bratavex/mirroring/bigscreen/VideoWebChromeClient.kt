/*
 * Connects a browser tab's WebView to the app's video list and playback, and answers the page's UI
 * requests: JavaScript dialogs, popups, fullscreen views, geolocation and permission prompts, and
 * load progress. onConsoleMessage picks out the console messages written by the injected script,
 * hands them to sharedQueue, and dispatches them by their "type" field. The handlers make
 * addresses absolute with toAbsoluteUrl and end in playVideo, postVideos or a background lookup on
 * networkQueue whose result comes back on the main thread. Found videos are registered with
 * VideoManager under the WebView's tag, and playback only starts for the tab that is current. Some
 * state spans calls: a "wss" message must set wssAddress before a hydra video can be built, the
 * companion keeps the last segments JSON and base64 page for every instance, and clearState resets
 * the per-page part.
 */
package com.bratavex.mirroring.bigscreen

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.connectsdk.core.MediaInfo
import com.google.android.material.snackbar.Snackbar
import com.jirbo.adcolony.R
import com.bratavex.android.utils.AppConfig
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.NetUtils
import com.bratavex.android.utils.StringUtils
import com.bratavex.android.utils.VimeoVideoFetcher
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.bratavex.mirroring.bigscreen.db.UserAgentPreset
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.BrowserPreferences
import unnamed.VimeoLinks
import unnamed.VideoProxyServlet
import unnamed.TaskQueue
import unnamed.UiUtils
import unnamed.UserAgent
import unnamed.WebVideo
import unnamed.VideoManager
import unnamed.YoutubeStreamFetcher
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.Arrays
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.Callable
import java.util.regex.Pattern

/**
 * One client serves one WebViewTab. myTab supplies the WebView tag, web client, title, poster and
 * user agent used below. webBrowserActivity hosts the dialogs, snackbars, tabs, fullscreen
 * container and playback.
 */
class VideoWebChromeClient(
    private val webBrowserActivity: WebBrowser,
    private val myTab: WebViewTab
) : WebChromeClient() {

    /**
     * The last address reported by a "wss" message from one of the hydra hosts. playHydraVideo
     * reads only its host. clearState drops it, so after a reset it must be reported again before
     * hydra videos can be built.
     */
    private var wssAddress: String? = null

    /**
     * The fullscreen view that WebView passed to onShowCustomView. While it is non-null,
     * onShowCustomView refuses a second view and onHideCustomView knows what to remove from the
     * container.
     */
    private var customView: View? = null

    /**
     * Paired with customView; onHideCustomView calls it so WebView learns that its fullscreen view
     * is gone.
     */
    private var customViewCallback: CustomViewCallback? = null

    /**
     * markPlaying sets it and onUrlLoading clears it. While it is true, onProgressChanged skips
     * the partial-load and page-loaded notifications. It is volatile so that a write on one thread
     * is seen by the progress callback on another.
     */
    @Volatile
    private var playing: Boolean = false

    /**
     * Each flag lets the 50% and the 80% partial-load notice fire once per load.
     * resetProgressFlags clears both at progress 0, at 100 and on a real navigation.
     */
    private var progress50: Boolean = false
    private var progress80: Boolean = false

    /**
     * The geolocation dialog on screen, if any. A new prompt dismisses it first, and its own
     * dismiss listener sets this back to null.
     */
    private var geoFeatureDialog: Dialog? = null

    /**
     * The callback of the pending geolocation request; resolveGeolocation invokes it once and then
     * clears it.
     */
    private var jsPromptCallback: GeolocationPermissions.Callback? = null

    /**
     * While this is set, the geolocation dialog's dismiss listener denies the request.
     * cancelGeolocationPrompt clears it before dismissing, so that path sends no denial.
     */
    private var jsPromptOrigin: String? = null

    /**
     * Holds the user agent dialog while it exists. The dismiss listener sets it back to null, and
     * showUserAgentDialog only builds a new dialog when this is null or not showing.
     */
    private var userAgentDialog: MaterialDialog? = null

    /**
     * Set to true when the user agent dialog is first shown, and this class never sets it back, so
     * that prompt appears at most once per client.
     */
    private var userAgentDialogDisabled: Boolean = false

    /**
     * Cleared here only in clearState.
     */
    internal var videoList: List<WebVideo>? = null

    // lowercased page url -> playlist url that answered
    private val resolvedPlaylists: MutableMap<String, String> = HashMap()

    // lowercased page url -> time of the last playlist probe
    private val playlistAttempts: HashMap<String, Long> = HashMap()

    /**
     * Wraps one address in a new WebVideo, adds it to the tab's list and asks for playback.
     * writeM3u8AndPlay also comes through here, with url being a local file path. currentPosition
     * and videoDuration pass through to the source, where -1 means unknown.
     */
    private fun playVideo(url: String, posterUrl: String?, pageUrl: String?, title: String?,
                          hasTitle: Boolean, subtitles: Map<String, String>?, from: String?,
                          currentPosition: Long, videoDuration: Long)
    {
        // Null addresses and the three known placeholder clips are dropped before anything is
        // listed.
        if (isUselessVideoUrl(url)) {
            if (DEBUG) {
                Log.i(LOG_TAG, "Ignoring playing video $url")
            }
            return
        }
        val info = WebVideo(MediaInfo.MediaType.VIDEO, posterUrl, true, pageUrl, title, "playVideoRightAway")
        info.subtitlesEnabled = hasTitle
        if (subtitles != null) {
            info.putSubtitles(subtitles)
        }
        val source = info.addSource(url, currentTime = currentPosition, duration = videoDuration,
            headers = if (!from.isNullOrBlank() && url != from) mapOf("Referer" to from) else null)
        info.referrer = from
        val videos = ArrayList<WebVideo>()
        videos.add(info)
        // Posting happens before the check below. So an address containing one of the two gstatic
        // paths still shows in the video list but is never sent to playback.
        postVideos(from, videos)
        if (!url.contains("gstatic.com/images") && !url.contains("gstatic.com/video")) {
            postVideoPlayback(info, source)
            return
        }
        if (DEBUG) {
            Log.i(LOG_TAG, "Ignoring playing video $url")
        }
    }

    private fun portOrNull(url: URL): Int? {
        if (url.port < 0) {
            return null
        }
        return url.port
    }

    /**
     * Maps a PermissionRequest resource constant to a string from resources. Any other resource
     * string is returned unchanged.
     */
    private fun nameForString(res: String): String {
        return when (res) {
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> webBrowserActivity.getString(2131887830)
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> webBrowserActivity.getString(
                R.string.Base_ThemeOverlay_AppCompat_Dark_ActionBar)
            PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> webBrowserActivity.getString(2131887298)
            PermissionRequest.RESOURCE_MIDI_SYSEX -> webBrowserActivity.getString(
                com.sollano.adsforcast.R.string.Widget_Material3_ExtendedFloatingActionButton_Icon_Secondary)
            else -> res
        }
    }

    /**
     * Joins the display names with ", ". Two resources give "A, B"; an empty array gives "".
     */
    private fun joinResourceNames(resList: Array<String>): String {
        var message = ""
        var num = 0
        for (res in resList) {
            message += (if (num == 0) "" else ", ") + nameForString(res)
            num++
        }
        return message
    }

    /**
     * Builds the video address from the hydra id and the host of the last wss address.
     */
    private fun playHydraVideo(passedId: String, currentPageUrl: String, pageUrl: String?, pageTitle: String?)
    {
        var referer = currentPageUrl
        val address = wssAddress
        // Without an earlier "wss" message nothing is added, so the order of the page's messages
        // matters.
        if (address != null) {
            val hydraUrl = passedId.substring(0, passedId.indexOf("#"))
            val uri = Uri.parse(hydraUrl)
            if (uri != null) {
                val videoId = FileUtils.getBaseName(File(uri.path).name)
                val wssHost = Uri.parse(address).host
                if (currentPageUrl.contains("/?")) {
                    referer = currentPageUrl.substring(0, currentPageUrl.lastIndexOf("/?") + 1)
                }
                val videoHost = "$videoId.$wssHost"
                val videoUrl = "https://$videoHost"
                val headers = HashMap<String, String>()
                // The headers carry the web client's user agent, when there is one, and the
                // referer. The plain address and the www variant both get them.
                val userAgent = myTab.getWebClient()?.getUserAgent()
                if (userAgent != null) {
                    headers["User-Agent"] = userAgent
                }
                headers["Referer"] = referer
                addVideo(videoUrl, "video/mp4", -1L, true, headers, pageUrl, pageTitle, "wssprocess", null)
                // The www variant is listed only after a request to it succeeds. That request runs
                // on the calling thread, which is sharedQueue for console messages. The response
                // is closed in either case.
                val videoUrlWWW = if (!videoHost.startsWith("www")) "https://www.$videoHost" else null
                // we have to check
                if (videoUrlWWW != null) {
                    val response = NetUtils.getResponse(videoUrlWWW, headers)
                    if (response != null && response.isSuccessful) {
                        // add it also
                        addVideo(videoUrlWWW, "video/mp4", -1L, true, headers, pageUrl, pageTitle, "wssprocess", null)
                    }
                    response?.close()
                }
            }
        }
    }

    /**
     * Reads myTab.getVideoSource(). Below, the value serves as the User-Agent for stream lookups
     * and for default source headers.
     */
    private val tabUserAgent: String?
        get() = myTab.getVideoSource()

    /**
     * The WebView tag. postVideos and reloadFromTab cast it to VideoManager.VideoTag, and
     * postVideos logs and drops the list when it is null.
     */
    private val videoTag: Any?
        get() = myTab.getWebView()?.tag

    /**
     * Turns a segments object into a VOD m3u8 playlist and plays it through writeM3u8AndPlay. Keys
     * read: "td" target duration, "ms" media sequence, "fl" folder, and "sg", an array of {d, u}
     * entries. It can block for about twenty seconds. Its callers run it on sharedQueue (through
     * handleM3u8Segments) or on networkQueue (through processPayloadPage).
     */
    private fun buildPlaylistFromSegments(pageUrl: String?, title: String?, segments: JSONObject,
                                          from: String?, posterUrl: String?, segmentsTitle: String?)
    {
        // lastSegmentsJson lives in the companion, so identical segments text is skipped even when
        // another client already played it. It is recorded only after a playlist was written, so a
        // failed attempt can be repeated.
        val lastJson = lastSegmentsJson
        if (lastJson != null && lastJson == segments.toString()) {
            Log.w(LOG_TAG, "Already parsed segments")
            return
        }
        // Missing keys fall back to a target duration of 20, a media sequence of 0 and a null
        // folder.
        val td = segments.optInt("td", 20)
        val ms = segments.optInt("ms", 0)
        val fl: String? = segments.optString("fl", null)
        val segmentArray = segments.optJSONArray("sg")
        var count = 0
        var bucket: String?
        // the storage path might not be known yet, retry for a while
        while (true) {
            // The loop makes at most 21 resolveBucket attempts with a one-second sleep between
            // them; the count check stops it after the 21st failure. An interrupt is only logged,
            // and the loop goes on.
            bucket = SegmentPathResolver.resolveBucket(fl)
            if (bucket != null) {
                break
            }
            if (count++ >= 20) {
                break
            }
            try {
                Thread.sleep(1000L)
            }
            catch (e: InterruptedException) {
                Log.w(LOG_TAG, e)
            }
        }
        if (bucket == null) {
            Log.w(LOG_TAG, "Unable to complete path")
            return
        }
        try {
            if (segmentArray != null) {
                val m3u8playlist = StringBuffer()
                // trimIndent drops the blank first and last lines. So the header ends right after
                // the media sequence line, and each segment line below starts with its own
                // newline.
                m3u8playlist.append("""
    #EXTM3U
    #EXT-X-PLAYLIST-TYPE:VOD
    #EXT-X-TARGETDURATION:$td
    #EXT-X-VERSION:4
    #EXT-X-MEDIA-SEQUENCE:$ms
    
    """.trimIndent())
                val len = segmentArray.length()
                for (i in 0 until len) {
                    val obj = segmentArray.getJSONObject(i)
                    // A segment without "d" defaults to 10.0 seconds, and entries without "u" are
                    // left out. Example: bucket "b", fl "f" and segment {d: 4.0, u: "s1"} give
                    // "#EXTINF:4.0" and a storage address ending in "/b/f/s1".
                    val duration = obj.optDouble("d", 10.0)
                    val id: String? = obj.optString("u", null)
                    if (id != null) {
                        m3u8playlist.append("\n#EXTINF:$duration")
                        try {
                            m3u8playlist.append("\nhttps://storage.googleapis.com/$bucket/$fl/$id")
                        } catch (e: IllegalArgumentException) {
                            Log.w(LOG_TAG, "Error parsing base64 ", e)
                            throw IOException("error parsing base64 inside unpack: ", e)
                        }
                    }
                }
                // The end tag marks the playlist as complete, which matches the VOD type in the
                // header.
                val m3u8data = m3u8playlist.append("\n#EXT-X-ENDLIST").toString()
                writeM3u8AndPlay(pageUrl, title, from, posterUrl, segmentsTitle, m3u8data)
                lastSegmentsJson = segments.toString()
            } else {
                Log.w(LOG_TAG, "Segments missing on json $segments")
            }
        } catch (ex: IOException) {
            // Write failures from writeM3u8AndPlay end here. They are logged, not rethrown, and
            // lastSegmentsJson stays unchanged.
            AppUtils.logException(ex)
            Log.w(LOG_TAG, "Ignoring exception ", ex)
        }
    }

    private fun handleM3u8Segments(json: JSONObject, pageUrl: String?, title: String?,
                                   tag: Any?, pagePoster: String?)
    {
        if (json.has("segments")) {
            val segments = json.getJSONObject("segments")
            val from: String? = json.optString("from", null)
            var fullFrom: String? = null
            var baseUrl: String? = null
            var protocol: String? = null
            if (from != null) {
                try {
                    val partsFrom = URL(from)
                    val port = portOrNull(partsFrom)
                    protocol = partsFrom.protocol
                    fullFrom = protocol + "://" + partsFrom.host
                    if (port != null) {
                        fullFrom = "$fullFrom:$port"
                    }
                    baseUrl = fullFrom + File(partsFrom.path).parent
                    if (!baseUrl.endsWith("/")) {
                        baseUrl = "$baseUrl/"
                    }
                }
                catch (ex: MalformedURLException) {
                    if (DEBUG) {
                        Log.w(LOG_TAG, "url error $from", ex)
                    }
                }
            }
            // The segments' own "title" becomes the playlist title; writeM3u8AndPlay falls back to
            // the page title when it is empty.
            buildPlaylistFromSegments(pageUrl, title, segments, from,
                resolvePoster(json, fullFrom, baseUrl, protocol, pagePoster), json.optString("title", null))
        }
    }

    /**
     * Only available for android lower than api 19
     */
    private fun getFullscreenVideoUri(view: View?): String? {
        var uri: Uri? = null
        if (view != null) {
            try {
                // On API 19 and later this returns null at once, so there onShowCustomView never
                // posts a video from fullscreen.
                if (Build.VERSION.SDK_INT >= 19) {
                    return null
                }
                // Reflection reads the outer instance of the fullscreen surface view through its
                // this$0 field, then the mUri field in the superclass of that field's type. Any
                // failure, including a view of another class, leaves the result null.
                val ownerField = Class.forName("android.webkit.HTML5VideoFullScreen\$VideoSurfaceView")
                    .getDeclaredField("this\$0")
                ownerField.isAccessible = true
                val owner = ownerField.get(view)
                val uriField = ownerField.type.superclass.getDeclaredField("mUri")
                uriField.isAccessible = true
                uri = uriField.get(owner) as Uri
            }
            catch (e: Exception) {
                // Video URI could not be retrieved.
                uri = null
            }
        }
        return uri?.toString()
    }

    private fun handleVideoPlaying(json: JSONObject, pageUrl: String?, title: String?, pagePoster: String?)
    {
        // A missing "video" or "from" throws JSONException, which handleConsoleMessage catches and
        // logs as not JSON.
        val video = json.getString("video")
        val from = json.getString("from")

        var baseUrl: String? = null
        var protocol: String? = null
        var fullFrom: String? = null

        // about: pages have no host to resolve against, so relative addresses stay as they are.
        if (from != null && !from.startsWith("about:")) {
            try {
                val partsFrom = URL(from)
                val port = portOrNull(partsFrom)
                protocol = partsFrom.protocol
                fullFrom = protocol + "://" + partsFrom.host
                if (port != null) {
                    fullFrom = "$fullFrom:$port"
                }
                baseUrl = fullFrom + File(partsFrom.path).parent
                if (!baseUrl.endsWith("/")) {
                    baseUrl = "$baseUrl/"
                }
            } catch (t: MalformedURLException) {
                if (DEBUG) {
                    Log.w(LOG_TAG, "url error $from", t)
                }
                AppUtils.logException(Exception("Cant parse $from", t))
            }
        }
        val posterUrl = resolvePoster(json, fullFrom, baseUrl, protocol, pagePoster)

        // The message's own title wins over the page title. hasTitle records whether it had one
        // and becomes subtitlesEnabled on the WebVideo.
        var videoTitle = if (json.has("title")) json.getString("title") else null
        val noVideoTitle = TextUtils.isEmpty(videoTitle)
        if (noVideoTitle) {
            videoTitle = title
        }
        val hasTitle = !noVideoTitle
        val subtitles = HashMap<String, String>()
        // Track addresses are the map keys and languages the values, so two tracks with the same
        // address keep only the last language. Blob tracks resolve to null and are skipped.
        if (json.has("textTracks") && !json.isNull("textTracks")) {
            val textTracks = json.getJSONArray("textTracks")
            val countTextTracks = textTracks.length()
            for (index in 0 until countTextTracks) {
                val track = textTracks.optJSONObject(index)
                val src = track.optString("url")
                // no subtitles for data urls
                if (src != null && src.startsWith("data:text/")) {
                    Log.w(LOG_TAG, "Not a subtitle $src")
                    continue
                }
                val trackUrl = toAbsoluteUrl(src, fullFrom, baseUrl, protocol)
                if (trackUrl != null && !trackUrl.lowercase(Locale.getDefault()).startsWith("http")) {
                    Log.w(LOG_TAG, "Got track url without http $trackUrl")
                }
                if (trackUrl != null) {
                    subtitles[trackUrl] = track.optString("language")
                }
            }
        }
        // in case the url has characters that are not valid in an URI
        val videoUrl = cleanUrl(video)
        // for hydra we need to play videos from wss hydra page
        if (isHydraHost(from) && videoUrl.contains("#")) {
            // A hydra event is handled here only when its address carries "#", which
            // playHydraVideo relies on.
            if (DEBUG) {
                Log.i(LOG_TAG, "Got hydra video playing event $json")
            }
            playHydraVideo(videoUrl, from, pageUrl, title)
            return
        }
        // Blob addresses cannot be fetched, so the page address is used instead. YouTube is
        // matched on from; Vimeo and Dailymotion are matched on the blob address text. Anything
        // else gets an HLS probe of the page plus a check of the tab's video tag.
        if (isBlob(videoUrl)) {
            if (from.lowercase(Locale.getDefault()).contains("youtube")) {
                processYoutube(this, from, from, posterUrl, true, videoTitle, hasTitle, tabUserAgent)
            }
            else {
                // The web client's resolveUrl gives the referer sent with these lookups; it is
                // null when the tab has no web client.
                val referer = myTab.getWebClient()?.resolveUrl(from)
                if (videoUrl.contains("vimeo")) {
                    processVimeo(this, from, from, posterUrl, true, videoTitle, hasTitle, tabUserAgent, referer, pageUrl)
                }
                else if (videoUrl.contains("dailymotion")) {
                    processDailymotion(this, from, from, posterUrl, true, videoTitle, hasTitle, tabUserAgent, referer,
                        pageUrl)
                }
                else {
                    if (DEBUG) {
                        Log.w(LOG_TAG, "Ignoring video playing event for $videoUrl")
                    }
                    findHlsPlaylist(from, videoTitle, hasTitle, posterUrl, true, tabUserAgent, referer)
                    scheduleVideoCheck()
                }
            }
        }
        else if (videoUrl.startsWith("data:video")) {
            // data: video and data: m3u8 payloads are only logged; nothing is listed or played for
            // them.
            if (DEBUG) {
                Log.i(LOG_TAG, "Got data:video video from $from : $videoUrl")
            }
        }
        else if (videoUrl.startsWith("data:application/vnd.apple.mpegurl;base64,")) {
            if (DEBUG) {
                Log.i(LOG_TAG, "Got data:video video from $from : $videoUrl")
            }
        }
        else if (videoUrl.isNotEmpty()) {
            // Position and duration stay -1 when the value is missing, JSON null, or not readable
            // as a long.
            var currentPosition: Long = -1
            var videoDuration: Long = -1
            if (hasNonNullValue(json, "currentTime")) {
                try {
                    currentPosition = json.getLong("currentTime")
                }
                catch (e: Throwable) {
                    Log.w(LOG_TAG, e)
                    currentPosition = -1
                }
            }
            if (hasNonNullValue(json, "duration")) {
                try {
                    videoDuration = json.getLong("duration")
                }
                catch (e: Throwable) {
                    Log.w(LOG_TAG, e)
                    videoDuration = -1
                }
            }
            playVideo(videoUrl, posterUrl, pageUrl, videoTitle, hasTitle, subtitles, from,
                currentPosition, videoDuration)
        }
    }

    /**
     * Handle messages sent to the console from the injected page
     */
    private fun handleConsoleMessage(consoleMessage: ConsoleMessage, pageUrl: String?, title: String?,
                                     tag: Any?, pagePoster: String?)
    {
        // Runs on sharedQueue with the page address, title, tag and poster as they were when
        // WebView reported the message.
        val message = consoleMessage.message()
        if (DEBUG) {
            Log.i(LOG_TAG, "Console message $message source ${consoleMessage.sourceId()}")
        }
        try {
            val json = JSONObject(message)
            // The "type" field selects the handler. A missing type throws and ends in the not-JSON
            // branch; an unknown type falls through to the unrecognized log below.
            when (json.getString("type")) {
                "videoPlaying" -> {
                    handleVideoPlaying(json, pageUrl, title, pagePoster)
                    return
                }

                "log" -> {
                    if (DEBUG) {
                        Log.i(LOG_TAG, "IBLog " + json.getString("message"))
                    }
                    return
                }

                "wss" -> {
                    handleWssAddress(json, pageUrl, title, tag, pagePoster)
                    return
                }

                "pageInfo" -> {
                    // For pageInfo, the poster is made absolute against the message's "from" and
                    // passed to the tab through setReferer. A "title" other than the text "null"
                    // becomes the custom title. Both updates run on the UI thread.
                    var fullFrom: String? = null
                    val poster: String? = if (json.has("poster")) {
                        val posterString = json.getString("poster")
                        if ("null" != posterString) {
                            // convert relative to absolute if it isnt already like that
                            val from = json.getString("from")
                            var baseUrl: String? = null
                            var protocol: String? = null
                            if (from != null) {
                                try {
                                    val partsFrom = URL(from)
                                    val port = portOrNull(partsFrom)
                                    protocol = partsFrom.protocol
                                    var host = protocol + "://" + partsFrom.host
                                    fullFrom = host
                                    if (port != null) {
                                        host = "$host:$port"
                                        fullFrom = host
                                    }
                                    var path = host + File(partsFrom.path).parent
                                    baseUrl = path
                                    if (!path.endsWith("/")) {
                                        path = "$path/"
                                        baseUrl = path
                                    }
                                }
                                catch (t: Throwable) {
                                    if (DEBUG) {
                                        Log.w(LOG_TAG, "url error $from", t)
                                    }
                                }
                            }
                            toAbsoluteUrl(posterString, fullFrom, baseUrl, protocol)
                        }
                        else {
                            posterString
                        }
                    }
                    else null
                    // A poster counts only when it is non-null and not the text "null" after
                    // trimming. With neither poster nor title, nothing is posted to the UI thread.
                    val hasPoster = poster != null && "null" != poster.trim { it <= ' ' }
                    val hasTitle = json.has("title")
                    if (!hasPoster && !hasTitle) {
                        return
                    }
                    UiUtils.runOnUiThread {
                        if (hasPoster) {
                            getCurrentTabFragment().setReferer(poster)
                        }
                        if (hasTitle) {
                            try {
                                val pageTitle = json.getString("title")
                                if ("null" != pageTitle) {
                                    getCurrentTabFragment().setCustomTitle(pageTitle)
                                }
                            } catch (e: JSONException) {
                                AppUtils.logException(e)
                                Log.w(LOG_TAG, e)
                            }
                        }
                    }
                    return
                }

                "m3u8Segments" -> {
                    handleM3u8Segments(json, pageUrl, title, tag, pagePoster)
                    return
                }

                "videoList" -> {
                    handleVideoList(json, pageUrl, title, tag, pagePoster)
                    return
                }

                "functionsLoaded" -> {
                    // Tells the tab, on the UI thread, that the injected functions are loaded.
                    UiUtils.runOnUiThread {
                        getCurrentTabFragment().setFunctionsLoaded(true)
                    }
                    return
                }
            }
            if (DEBUG) {
                Log.w(LOG_TAG, "Unrecognized log $message")
            }
        }
        catch (e: JSONException) {
            if (DEBUG) {
                Log.w(LOG_TAG, "Not json $message")
            }
        }
    }

    /**
     * Called with retry true, so a list sent as a JSON string gets one more parse.
     */
    private fun handleVideoList(json: JSONObject, pageUrl: String?, title: String?,
                                tag: Any?, pagePoster: String?)
    {
        processVideosJson(json, true, pageUrl, title, tag, pagePoster)
    }

    /**
     * Reads every video of the list with its subtitles and sources and posts them to the tab.
     * When the list is not valid json, it is parsed again once from its string form.
     */
    private fun processVideosJson(json: JSONObject, retry: Boolean, pageUrl: String?, title: String?,
                                  tag: Any?, pagePoster: String?)
    {
        // For each entry in "videoList", builds a WebVideo with an absolute poster, subtitles and
        // sources, and routes blob and special sources elsewhere. Only videos that end up with a
        // source are posted. A bad track or source is caught where it occurs, so only that item is
        // dropped.
        try {
            // Without "from", the page address is the base for relative addresses.
            val from: String? = if (json.has("from")) json.getString("from") else pageUrl
            var baseUrl: String? = null
            var fullFrom: String? = null
            var protocol: String? = null
            if (from != null) {
                try {
                    val partsFrom = URL(from)
                    val port = portOrNull(partsFrom)
                    protocol = partsFrom.protocol
                    fullFrom = protocol + "://" + partsFrom.host
                    if (port != null) {
                        fullFrom = "$fullFrom:$port"
                    }
                    var path = partsFrom.path
                    if (TextUtils.isEmpty(path)) {
                        path = "/"
                    }
                    else if (!path.endsWith("/")) {
                        path = File(path).parent
                    }
                    baseUrl = fullFrom + path
                    if (!baseUrl.endsWith("/")) {
                        baseUrl = "$baseUrl/"
                    }
                }
                catch (t: Throwable) {
                    baseUrl = null
                    if (DEBUG) {
                        Log.w(LOG_TAG, "url error $from", t)
                    }
                }
            }
            // The list title falls back to the page title, and one hasTitle value applies to every
            // video in the list.
            var videoTitle = if (json.has("title")) json.getString("title") else null
            val noVideoTitle = TextUtils.isEmpty(videoTitle)
            if (noVideoTitle) {
                videoTitle = title
            }
            val hasTitle = !noVideoTitle
            val videoList = json.getJSONArray("videoList")
            val videos = ArrayList<WebVideo>()
            var isJwPlayer = false
            var isStreamcloud = false
            val countVideos = videoList.length()
            // Each entry gets its own WebVideo, with the poster read from the entry and the page
            // poster as fallback.
            for (index in 0 until countVideos) {
                val videoObj = videoList.getJSONObject(index)
                val posterUrl = resolvePoster(videoObj, fullFrom, baseUrl, protocol, pagePoster)
                val info = WebVideo(MediaInfo.MediaType.VIDEO, posterUrl, true, pageUrl, videoTitle,
                    "processVideosJSON")
                info.subtitlesEnabled = hasTitle
                // Here the language comes from "lang". A JSONException on one track is logged and
                // reported without stopping the others.
                if (videoObj.has("textTracks") && !videoObj.isNull("textTracks")) {
                    val trackMap = HashMap<String, String>()
                    val textTracks = videoObj.getJSONArray("textTracks")
                    for (trackIndex in 0 until textTracks.length()) {
                        try {
                            val track = textTracks.getJSONObject(trackIndex)
                            val src = track.optString("url")
                            if (src != null && src.startsWith("data:text/")) {
                                Log.w(LOG_TAG, "Not a subtitle $src")
                            }
                            else {
                                val trackUrl = toAbsoluteUrl(src, fullFrom, baseUrl, protocol)
                                val lang = track.optString("lang")
                                if (trackUrl != null) {
                                    if (!trackUrl.lowercase(Locale.getDefault()).startsWith("http")) {
                                        Log.w(LOG_TAG, "Got track url without http $trackUrl")
                                    }
                                    trackMap[trackUrl] = lang
                                }
                                else {
                                    Log.w(LOG_TAG, "Got trackurl null")
                                }
                            }
                        }
                        catch (e: JSONException) {
                            Log.w(LOG_TAG, e)
                            AppUtils.logException(Exception("$from had sub issue on $videoObj", e))
                        }
                    }
                    info.putSubtitles(trackMap)
                }
                if (videoObj.has("sources")) {
                    val sources = videoObj.getJSONArray("sources")
                    for (sourceIndex in 0 until sources.length()) {
                        try {
                            // Null entries and entries without "source" are skipped without error.
                            if (sources.get(sourceIndex) == null) {
                                continue
                            }
                            val sourceObj = sources.getJSONObject(sourceIndex)
                            if (!sourceObj.has("source")) {
                                continue
                            }
                            val source = sourceObj.getString("source")
                            // Blob sources are routed by the text of from. When from is null there
                            // is nothing to look up, and the source is skipped.
                            if (isBlob(source)) {
                                if (from == null) {
                                    continue
                                }
                                if (from.lowercase(Locale.getDefault()).contains("youtube")) {
                                    processYoutube(this, from, from, posterUrl, false, videoTitle, hasTitle,
                                        tabUserAgent)
                                }
                                else if (from.lowercase(Locale.getDefault()).contains("vimeo")) {
                                    val userAgent = tabUserAgent
                                    val page = myTab.getWebClient()
                                    processVimeo(this, from, from, posterUrl, false, videoTitle, hasTitle, userAgent,
                                        page.resolveUrl(from), pageUrl)
                                }
                                else if (from.lowercase(Locale.getDefault()).contains("dailymotion")) {
                                    val userAgent = tabUserAgent
                                    val page = myTab.getWebClient()
                                    processDailymotion(this, from, from, posterUrl, false, videoTitle, hasTitle,
                                        userAgent, page.resolveUrl(from), pageUrl)
                                }
                                else {
                                    if (DEBUG) {
                                        Log.i(LOG_TAG, "Got blob jsonVideo from $from : $source")
                                    }
                                    findHlsPlaylist(from, videoTitle, hasTitle, posterUrl, false, tabUserAgent,
                                        myTab.getWebClient().resolveUrl(from))
                                }
                            }
                            else {
                                // Checks before a source is added, in this order: data m3u8
                                // payloads are skipped, hydra addresses with "#" go to
                                // playHydraVideo, Google addresses containing ".txt#" are skipped,
                                // data:jsonVideo addresses are skipped, and the placeholder clips
                                // are skipped.
                                if (source.startsWith("data:application/vnd.apple.mpegurl;base64,")) {
                                    if (DEBUG) {
                                        Log.i(LOG_TAG, "Got data:video video from $from : $source")
                                    }
                                    continue
                                }
                                if (from != null && isHydraHost(from) && source.contains("#")) {
                                    if (DEBUG) {
                                        Log.i(LOG_TAG, "Got hydra video playing event $json")
                                    }
                                    playHydraVideo(source, from, pageUrl, title)
                                    continue
                                }
                                if (source.contains("google") && source.contains(".txt#")) {
                                    if (DEBUG) {
                                        Log.i(LOG_TAG, "Ignoring bad video $from : $source")
                                    }
                                    continue
                                }
                                val absoluteUrl = toAbsoluteUrl(source, fullFrom, baseUrl, protocol)
                                val videoUrl = if (absoluteUrl == null) null else cleanUrl(absoluteUrl)
                                if (videoUrl != null && videoUrl.startsWith("data:jsonVideo")) {
                                    if (DEBUG) {
                                        Log.i(LOG_TAG, "Got data:jsonVideo jsonVideo from $from : $videoUrl")
                                    }
                                    continue
                                }
                                if (isUselessVideoUrl(videoUrl)) {
                                    if (DEBUG) {
                                        Log.i(LOG_TAG, "Ignoring mitele useless jsonVideo $videoUrl")
                                    }
                                    continue
                                }
                                val label = if (sourceObj.has("label")) sourceObj.getString("label") else null
                                val jwPlayer: Boolean
                                // A source flagged jwplayer marks the list. A streamcloud address
                                // on such a source marks it as well, and the two marks together
                                // later get the tag flagged as handled.
                                if (sourceObj.has("jwplayer")) {
                                    jwPlayer = sourceObj.getBoolean("jwplayer")
                                    if (jwPlayer) {
                                        val streamcloud = videoUrl != null &&
                                            videoUrl.lowercase(Locale.getDefault()).contains("streamcloud.eu")
                                        isJwPlayer = true
                                        if (streamcloud) {
                                            isStreamcloud = true
                                        }
                                    }
                                }
                                else {
                                    jwPlayer = false
                                }
                                // "mimeType" wins over "videoType"; see getMimeType.
                                val mimeType = getMimeType(sourceObj)
                                if (videoUrl != null && !videoUrl.lowercase(Locale.getDefault()).startsWith("http")) {
                                    Log.w(LOG_TAG, "Got source url without http $videoUrl")
                                }
                                // toAbsoluteUrl runs again on the cleaned address; an absolute
                                // address comes back unchanged. currentTime and duration default
                                // to -1.
                                val sourceUrl = toAbsoluteUrl(videoUrl, fullFrom, baseUrl, protocol)
                                val currentTime = if (hasNonNullValue(sourceObj, "currentTime"))
                                    sourceObj.getLong("currentTime") else -1L
                                val duration = if (hasNonNullValue(sourceObj, "duration"))
                                    sourceObj.getLong("duration") else -1L
                                // The Referer is from unless the source address equals it. No
                                // source is added when the address resolved to null.
                                val videoSource = if (sourceUrl == null) null else info.addSource(sourceUrl, mimeType,
                                    -1L, label, jwPlayer, currentTime, duration,
                                    if (!from.isNullOrBlank() && sourceUrl != from) mapOf("Referer" to from) else null)
                                if (from != null) {
                                    info.referrer = from
                                }
                                // Fills in User-Agent and Referer only where the source still
                                // lacks them; a null source is ignored.
                                addDefaultHeaders(info, videoSource)
                            }
                        }
                        catch (e: Exception) {
                            if (DEBUG) {
                                Log.w(LOG_TAG, "Exception looping json $sources", e)
                            }
                        }
                    }
                }
                // Videos without any source are not posted.
                if (info.otherSources.isNotEmpty() && !videos.contains(info)) {
                    videos.add(info)
                }
            }
            if (videos.isNotEmpty()) {
                postVideos(from, videos)
                // When a jwplayer list included a streamcloud address and a tag was captured, the
                // tag is flagged as handled right after posting.
                if (isJwPlayer && isStreamcloud && tag != null) {
                    flagTagHandled(tag as VideoManager.VideoTag)
                }
            }
            // Reached after every list that parsed without a JSONException, whether or not any
            // video was found.
            VideoListTracker.onVideoListProcessed()
        }
        catch (e: JSONException) {
            if (DEBUG) {
                Log.w(LOG_TAG, "Not json $json", e)
            }
            // A list sent as a string makes getJSONArray throw. It is then parsed from its string
            // form, copied with from and title into a new object, and processed once more with
            // retry false. A second failure goes to the error handler. A string that is no JSON
            // array throws here, out to handleConsoleMessage.
            val listString = json.getString("videoList")
            val array = JSONArray(listString)
            val retryJson = JSONObject()
            retryJson.put("videoList", array)
            retryJson.put("from", json.opt("from"))
            retryJson.put("title", json.opt("title"))
            if (retry) {
                processVideosJson(retryJson, false, pageUrl, title, tag, pagePoster)
            }
            else {
                webBrowserActivity.getErrorHandler().report(e)
            }
        }
    }

    /**
     * org.json's optString returns "" for a missing key, so a hydra message without an address
     * stores an empty string.
     */
    private fun handleWssAddress(json: JSONObject, pageUrl: String?, title: String?,
                                 tag: Any?, pagePoster: String?)
    {
        if (DEBUG) {
            Log.i(LOG_TAG, json.toString())
        }
        val from = json.optString("from")
        val address = json.optString("wssAddress")
        // Only hydra pages set the address, and the tracker address is never stored.
        if (isHydraHost(from) && (address == null || !address.contains("tracker.idocdn.com"))) {
            wssAddress = address
        }
    }

    /**
     * org.json's NULL prints as "null", so JSON null and the string "null" both count as missing.
     * {"duration": null} and {"duration": "null"} give false; {"duration": 12} gives true.
     */
    private fun hasNonNullValue(json: JSONObject, rawKey: String): Boolean
    {
        return json.has(rawKey) && json.get(rawKey) != null && "null" != json.get(rawKey).toString()
    }

    /**
     * The first placeholder is compared ignoring case, the other two exactly.
     */
    private fun isUselessVideoUrl(url: String?): Boolean
    {
        return url == null || url.equals("http://telecincopmd-a.akamaihd.net/player/mini.mp4", true) ||
            url == "https://s.glbimg.com/vi/p3/black.mp4" || url == "https://ok.ru/res/i/video/stub.mp4"
    }

    private fun resetProgressFlags() {
        progress50 = false
        progress80 = false
    }

    private fun logInfo(message: String) {
        if (DEBUG) {
            Log.i(LOG_TAG, message)
        }
    }

    private fun logUrlError(message: String, ex: MalformedURLException) {
        if (DEBUG) {
            Log.i(LOG_TAG, message, ex)
        }
    }

    /**
     * Anything the handler throws is logged and then thrown again from a block given to
     * UiUtils.runOnUiThread, so it does not end silently inside sharedQueue.
     */
    private fun onConsoleMessageSafe(consoleMessage: ConsoleMessage, pageUrl: String?, title: String?,
                                     tag: Any?, pagePoster: String?)
    {
        try {
            handleConsoleMessage(consoleMessage, pageUrl, title, tag, pagePoster)
        } catch (ex: Throwable) {
            Log.w(LOG_TAG, ex)
            UiUtils.runOnUiThread { throw ex }
        }
    }

    /**
     * Queues reloadFromTab on the UI thread; used after a blob video whose stream could not be
     * named.
     */
    private fun scheduleVideoCheck()
    {
        UiUtils.runOnUiThread { reloadFromTab() }
    }

    /**
     * The tag is flagged only while VideoManager still finds a tag with this name, so a removed
     * tag is left alone.
     */
    private fun reloadFromTab()
    {
        val myTag = videoTag
        if (myTag != null) {
            val tagHolder = myTag as VideoManager.VideoTag
            if (VideoManager.getInstance().findTagByName(tagHolder.name) != null) {
                flagTagHandled(tagHolder)
            }
        }
    }

    /**
     * Selecting the tag and refreshing the indicator happen only on the first call; later calls do
     * nothing.
     */
    private fun flagTagHandled(myTag: VideoManager.VideoTag)
    {
        if (!myTag.isSelected()) {
            myTag.setSelected(true)
            webBrowserActivity.updateVideoIndicator(false)
        }
    }

    /**
     * Offers the given preset only when four things hold: the tab's current value differs from it,
     * no earlier dialog is showing, the prompt was never shown by this client, and a tab is
     * present. The tab is always present, because getCurrentTabFragment always returns myTab.
     */
    private fun showUserAgentDialog(userAgent: UserAgentPreset)
    {
        val tab: WebViewTab? = getCurrentTabFragment()
        if (tab != null) {
            val current = tab.getVideoSource()
            if (!userAgentDialogDisabled && (current == null || current != userAgent.userAgentString)) {
                val shown = userAgentDialog
                if (shown == null || !shown.isShowing) {
                    val activity = webBrowserActivity
                    val dialog = MaterialDialog.Builder(activity).title(2131887882)
                        .content(2131887881).positiveText(com.connectsdk.R.string.yes_dialog_button)
                        .negativeText(com.connectsdk.R.string.no_dialog_button)
                        .onNegative { dialog, _ -> dialog.dismiss() }
                        .onPositive { dialog, _ ->
                            dialog.dismiss()
                            // Accepting stores the preset, reloads the tab at once, and reloads
                            // the activity's current page again one second later.
                            UserAgentManager.setUserAgentForPreset(userAgent)
                            tab.reloadPage()
                            UiUtils.getMainHandler().postDelayed({ activity.reloadCurrentPage() }, 1000L)
                        }
                        .dismissListener { userAgentDialog = null }
                        .showListener { userAgentDialogDisabled = true }
                        .build()
                    // Kept so that later calls can tell whether this dialog is still on screen.
                    userAgentDialog = dialog
                    DialogHelper.tryShowDialog(dialog, activity)
                }
            }
        }
    }

    /**
     * Writes the playlist text to a randomly named file in the cache's m3u8s folder, plays that
     * file through playVideo, then prunes old files. Write errors reach the caller as IOException.
     * The playlist title wins over the page title, and hasTitle shows whether it was given.
     */
    private fun writeM3u8AndPlay(pageUrl: String?, title: String?, from: String?, posterUrl: String?,
                                 playlistTitle: String?, m3u8data: String)
    {
        val m3u8Dir = File(AppUtils.cacheDir, "m3u8s")
        m3u8Dir.mkdirs()
        // Ten random alphanumeric characters make a name clash between playlists unlikely.
        val newM3u8File = File(m3u8Dir, StringUtils.randomAlphanumeric(10) + ".m3u8")
        val writer = FileWriter(newM3u8File)
        writer.write(m3u8data.toCharArray())
        writer.close()
        val empty = TextUtils.isEmpty(playlistTitle)
        val videoTitle = if (empty) title else playlistTitle
        val hasTitle = !empty
        val absolutePath = newM3u8File.absolutePath
        // The file path serves as the video address, so the source points to a local file.
        playVideo(absolutePath, posterUrl, pageUrl, videoTitle, hasTitle, null, from, -1L, -1L)
        // Pruning runs after playback was requested, and the new file is too recent to be removed.
        val files = m3u8Dir.listFiles()
        Log.w(LOG_TAG, "Have " + files.size + " m3u8 cached files")
        // playlists older than three days are removed
        for (file in files) {
            // 259200000 ms is 3 × 24 × 60 × 60 × 1000.
            if (file.lastModified() < System.currentTimeMillis() - 259200000) {
                Log.w(LOG_TAG, "Deleting m3u8 ${file.absolutePath}")
                file.delete()
            }
        }
    }

    /**
     * On the UI thread, adds the popup WebView as a new tab and shows a toast; failures go to the
     * error handler.
     */
    private fun addPopup(view: WebView)
    {
        UiUtils.runOnUiThread {
            try {
                webBrowserActivity.addTab(view, true, false, null, true, true)
                Toast.makeText(webBrowserActivity,
                    com.sollano.adsforcast.R.string.com_applovin_mediation_nativeAds_MaxNativeAdView_LargeAdBadgeTextView,
                    Toast.LENGTH_LONG).show()
            } catch (ex: Throwable) {
                if (DEBUG) {
                    Log.w(LOG_TAG, "Error adding popup to browser.", ex)
                }
                webBrowserActivity.getErrorHandler().report(ex)
            }
        }
    }

    /**
     * Runs on the UI thread. The videos are flagged as the tab's setting asks, then added to
     * VideoManager under the WebView's tag.
     */
    internal fun postVideos(from: String?, videos: List<WebVideo>)
    {
        UiUtils.runOnUiThread {
            val myTag = videoTag
            if (myTag == null) {
                AppUtils.logException(Exception("Video list without tag"))
            }
            else {
                val tagHolder = myTag as VideoManager.VideoTag
                flagVideos(videos)
                VideoManager.getInstance().addVideos(tagHolder, videos)
            }
        }
    }

    /**
     * Looks in the background for a hls playlist behind the page of a blob video.
     */
    private fun findHlsPlaylist(from: String?, title: String?, hasTitle: Boolean, posterUrl: String?,
                                userGesture: Boolean, userAgent: String?, referer: String?)
    {
        // The probe runs on networkQueue, and its result is delivered on the main thread to
        // BlobVideoSubscriber. The subscriber gets this client only as a weak reference, so a
        // pending probe does not keep it alive.
        val reference = WeakReference(this)
        Observable.fromCallable(Callable { probeHlsPlaylist(from, userAgent, referer) }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.from(networkQueue))
            .subscribe(BlobVideoSubscriber(reference, posterUrl, from, title, hasTitle, userGesture))
    }

    /**
     * Guesses the HLS playlist of a page and returns its address when a request to it succeeds;
     * otherwise it returns "". Pages are keyed by their lowercase address: a stored hit is
     * returned directly, and a page probed less than 30 seconds ago returns "" without a request.
     */
    private fun probeHlsPlaylist(from: String?, userAgent: String?, referer: String?): String
    {
        if (from != null) {
            val key = from.lowercase(Locale.getDefault())
            if (resolvedPlaylists.containsKey(key)) {
                val cached = resolvedPlaylists[key]
                if (cached != null) {
                    return cached
                }
            }
            val lastAttempt = playlistAttempts[key]
            if (lastAttempt != null) {
                // do not probe the same page more than once every 30 seconds
                if (lastAttempt + 30000 >= System.currentTimeMillis()) {
                    return ""
                }
                playlistAttempts.remove(key)
            }
            val playlistUrl: String
            try {
                val uri = Uri.parse(key)
                var id = uri.getQueryParameter("id")
                if (TextUtils.isEmpty(id)) {
                    id = uri.getQueryParameter("mid")
                }
                if (TextUtils.isEmpty(id)) {
                    id = getIdFromPath(uri, "/player/")
                }
                if (TextUtils.isEmpty(id)) {
                    return ""
                }
                playlistUrl = Uri.Builder().scheme(uri.scheme).encodedAuthority(uri.encodedAuthority)
                    .path("/hls/$id/$id.playlist.m3u8").build().toString()
                // Cookie, User-Agent and Referer are sent only when non-empty.
                val headers = HashMap<String, String>()
                val cookies: String? = NetUtils.getCookie(from)
                if (!cookies.isNullOrEmpty()) {
                    headers["Cookie"] = cookies
                }
                if (!userAgent.isNullOrEmpty()) {
                    headers["User-Agent"] = userAgent
                }
                if (!referer.isNullOrEmpty()) {
                    headers["Referer"] = referer
                }
                // An unreachable playlist is not cached, so the page can be probed again 30
                // seconds later.
                if (!NetUtils.isReachable(playlistUrl, headers)) {
                    Log.w(LOG_TAG, "Did not work $playlistUrl from $from")
                    return ""
                }
                resolvedPlaylists[key] = playlistUrl
            } finally {
                // The attempt time is recorded in finally, on success, failure and early return
                // alike; the 30-second check above reads it.
                playlistAttempts[key] = System.currentTimeMillis()
            }
            return playlistUrl
        }
        Log.w(LOG_TAG, "Null from")
        return ""
    }

    /**
     * Turns a player's video type into a MIME type. "HLS " becomes "application/x-mpegurl", "dash"
     * becomes "application/dash+xml", "video/webm" passes through, and "mp4" becomes "video/mp4".
     * A blank or null type returns fallback.
     */
    private fun mimeTypeFromVideoType(fallback: String?, videoType: String?): String?
    {
        if (!videoType.isNullOrBlank()) {
            val type = videoType.lowercase(Locale.getDefault()).trim { it <= ' ' }
            if (type == "hls") {
                return "application/x-mpegurl"
            }
            if (type == "dash") {
                return "application/dash+xml"
            }
            if (type.contains("/")) {
                return type
            }
            return "video/$type"
        }
        return fallback
    }

    /**
     * An explicit "mimeType" wins; otherwise "videoType" is converted. The result is null when
     * neither holds a value.
     */
    private fun getMimeType(json: JSONObject): String?
    {
        var mimeType: String? = null
        if (hasNonNullValue(json, "mimeType")) {
            mimeType = json.optString("mimeType")
        }
        else if (hasNonNullValue(json, "videoType")) {
            mimeType = mimeTypeFromVideoType(null, json.optString("videoType"))
        }
        return mimeType
    }

    /**
     * Runs on the UI thread and acts only when this client's tab is the activity's current tab. It
     * then fills default headers on the source, plays the video and refreshes the video state.
     * Videos from other tabs are not played.
     */
    internal fun postVideoPlayback(info: WebVideo, source: WebVideo.OtherSource?)
    {
        UiUtils.runOnUiThread {
            if (getCurrentTabFragment() == webBrowserActivity.getCurrentTab()) {
                if (source != null) {
                    addDefaultHeaders(info, source)
                }
                webBrowserActivity.playVideo(info)
                webBrowserActivity.refreshVideoState()
            }
        }
    }

    fun getCurrentTabFragment(): WebViewTab
    {
        // Always the tab this client was created for.
        return myTab
    }

    fun cancelGeolocationPrompt(canceled: Boolean)
    {
        // Acts only while an answer is pending. The origin is cleared before dismissing, so the
        // dialog's dismiss listener sends no denial.
        if (jsPromptOrigin != null) {
            jsPromptOrigin = null
            geoFeatureDialog?.dismiss()
        }
    }

    /**
     * Adds the tab user agent and referer to the source when it does not have them.
     */
    fun addDefaultHeaders(ibV: WebVideo, source: WebVideo.OtherSource?)
    {
        // A header already on the source is never replaced. The User-Agent comes from
        // tabUserAgent; the Referer comes from the web client's resolveUrl and is skipped when it
        // equals the source address. Nothing is merged when neither header was missing.
        if (source != null) {
            val headers = LinkedHashMap<String, String>()
            if (!source.getHeaders().containsKey("User-Agent")) {
                val userAgent = tabUserAgent
                if (userAgent != null) {
                    headers["User-Agent"] = userAgent
                }
            }
            val page = myTab.getWebClient()
            if (!source.getHeaders().containsKey("Referer") && page != null) {
                val currentReferer = page.resolveUrl(source.sourceUrl)
                if (currentReferer != null && currentReferer != source.sourceUrl) {
                    headers["Referer"] = currentReferer
                }
            }
            if (headers.isNotEmpty()) {
                source.mergeHeaders(headers)
            }
        }
    }

    fun markPlaying(url: String?)
    {
        // onProgressChanged reads this flag; onUrlLoading clears it.
        playing = true
    }

    fun onUrlLoading(url: String)
    {
        // Navigations to "javascript:" addresses keep the playing state and the progress flags.
        if (!url.contains("javascript:")) {
            // disable on anything that is truly loading
            playing = false
            resetProgressFlags()
        }
    }

    fun flagVideos(list: List<WebVideo>)
    {
        // Flagging depends on the tab's shouldFlagVideos; videos already flagged are left as they
        // are.
        if (myTab.shouldFlagVideos()) {
            for (info in list) {
                if (!info.isFlagged()) {
                    info.setFlagged(true)
                }
            }
        }
    }

    /**
     * Resets per-page state. lastSegmentsJson and lastBase64Page are companion fields, so this
     * resets them for every client. playlistAttempts is kept, so the 30-second spacing between
     * probes survives.
     */
    fun clearState()
    {
        videoList = null
        resolvedPlaylists.clear()
        lastSegmentsJson = null
        lastBase64Page = null
        wssAddress = null
    }

    /**
     * Offers to switch the tab to the given user agent and reload the page.
     */
    fun promptUserAgentChange(userAgent: UserAgentPreset)
    {
        // Moves to the UI thread so the dialog can be requested from any thread.
        UiUtils.runOnUiThread { showUserAgentDialog(userAgent) }
    }

    /**
     * Call this once the prompt is removed
     * @param retain if true retains the permission choice for future requests
     */
    fun resolveGeolocation(origin: String?, allow: Boolean, retain: Boolean) {
        // Answers the pending request once. Clearing both fields makes later calls do nothing
        // until a new prompt arrives.
        jsPromptCallback?.invoke(origin, allow, retain)
        jsPromptCallback = null
        jsPromptOrigin = null
    }

    /**
     * Each call marks video activity on the tab. When the default poster is null or throws a
     * NullPointerException, a play icon from resources is decoded once and kept in the companion
     * for all clients. Any other exception is logged and thrown again through
     * UiUtils.runOnUiThread, and the fallback is still returned.
     */
    override fun getDefaultVideoPoster(): Bitmap? {
        try {
            if (DEBUG) {
                Log.w(LOG_TAG, "Get video poster")
            }
            myTab.markVideoActivity()
            try {
                val defaultVideoPoster = super.getDefaultVideoPoster()
                if (defaultVideoPoster != null) {
                    return defaultVideoPoster
                }
                Log.w(LOG_TAG, "Got null poster")
            }
            catch (e: NullPointerException) {
                Log.w(LOG_TAG, e)
            }
        } catch (ex: NullPointerException) {
            Log.w(LOG_TAG, ex)
            AppUtils.logException(ex)
        } catch (ex: Throwable) {
            Log.w(LOG_TAG, ex)
            AppUtils.logException(ex)
            UiUtils.runOnUiThread { throw IllegalStateException("Got exception on getDefaultVideoPoster", ex) }
        }
        if (posterFallback == null) {
            // load a placeholder video poster
            posterFallback = BitmapFactory.decodeResource(AppUtils.resources,
                com.connectsdk.R.drawable.ic_play_circle_outline_black_48dp)
        }
        return posterFallback
    }

    override fun getVideoLoadingProgressView(): View? {
        if (DEBUG) {
            Log.w(LOG_TAG, "LOADING screen request")
        }
        // Only marks video activity; the view itself comes from the default implementation.
        myTab.markVideoActivity()
        return super.getVideoLoadingProgressView()
    }

    fun postVideo(info: WebVideo?)
    {
        // Acts only when the video has at least one source; the first source's address is passed
        // as from.
        if (info != null && info.otherSources.isNotEmpty()) {
            val list = Arrays.asList(info)
            val source = info.getOther(0)
            val from = source?.sourceUrl
            postVideos(from, list)
        }
    }

    /**
     * Adds a single video, using a Referer derived from the url when the headers have none.
     */
    @JvmOverloads
    fun addVideo(url: String, mimeType: String? = null, size: Long = -1L, hasSubtitles: Boolean,
                 passedHeaders: Map<String, String>, pageUrl: String? = null, title: String? = null,
                 createdAt: String, label: String? = null)
    {
        // header names are case insensitive
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        // Caller headers are copied into the case-insensitive map. The proxy's referer for this
        // url is added only when no non-blank Referer is present.
        headers.putAll(passedHeaders)
        val referer = VideoProxyServlet.getReferer(url)
        if (!referer.isNullOrBlank()) {
            val refHeader: CharSequence? = headers["Referer"]
            if (refHeader.isNullOrBlank()) {
                headers["Referer"] = referer
            }
        }
        // The tab's getReferer value becomes the poster of the new video, and the media type is
        // taken from the MIME type or the file name.
        val pagePoster = myTab.getReferer()
        val mediaType = MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(mimeType, url)
        val info = WebVideo(mediaType, pagePoster, hasSubtitles, pageUrl, title, createdAt)
        if (url.lowercase(Locale.getDefault()).contains("livefilestore.com")) {
            if (url.lowercase(Locale.getDefault()).contains("=dash")) {
                // also offer the direct mp4 download of the file
                try {
                    val dashSource = URL(url)
                    val dashPort = if (dashSource.port < 0) dashSource.defaultPort else dashSource.port
                    info.addSource(dashSource.protocol + "://" + dashSource.host + ":" + dashPort + dashSource.path +
                        "?download&psid=1", "video/mp4", size, headers = headers)
                }
                catch (ex: MalformedURLException) {
                    logUrlError("Error getting url ", ex)
                    AppUtils.logException(ex)
                }
            }
        }
        // The main source is added last, and the single video is posted with its own address as
        // from.
        info.addSource(url, mimeType, size, label, headers = headers)
        val list = Arrays.asList(info)
        postVideos(url, list)
    }

    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
        myTab.requestClose()
    }

    /**
     * Handles only LOG-level messages tied to the injected library: the source id contains the
     * browser scheme or "ibjslib", or the text contains "ibMessage":true. The default result is
     * returned in every case. When DEBUG is set, the time spent is logged.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val startTime = System.currentTimeMillis()
        try {
            var handled = false
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG &&
                consoleMessage.sourceId() != null) {
                val sourceId = consoleMessage.sourceId()
                // messages from our javascript library
                if (sourceId.contains(WebBrowser.SCHEME) || sourceId.contains("ibjslib") ||
                    (consoleMessage.message() != null && consoleMessage.message().contains("\"ibMessage\":true")))
                {
                    // These values are read before the hand-off, so the queued handler works with
                    // the page as it was when the message arrived.
                    val pageUrl = myTab.getCurrentUrl()
                    val title = myTab.getTitle(true)
                    val tag = videoTag
                    val pagePoster = myTab.getReferer()
                    // Queued so that parsing and any network calls do not run inside the WebView
                    // callback.
                    sharedQueue.execute {
                        onConsoleMessageSafe(consoleMessage, pageUrl, title, tag, pagePoster)
                    }
                    handled = true
                }
            }
            // An error saying that the page cannot read a 'cast' property leads to the user agent
            // prompt for the IPAD_IOS12 preset, unless that prompt is disabled in preferences.
            if (!handled) {
                // if the user agent is not cast enabled, this happens
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR &&
                    "Uncaught TypeError: Cannot read property 'cast' of undefined" == consoleMessage.message())
                {
                    if (DEBUG) {
                        Log.w(LOG_TAG, "Found error loading cast property. Will recommend reload of page.")
                    }
                    if (!BrowserPreferences.isUserAgentPromptDisabled()) {
                        promptUserAgentChange(UserAgentPreset.IPAD_IOS12)
                    }
                }
            }
            return super.onConsoleMessage(consoleMessage)
        }
        catch (ex: Throwable) {
            Log.w(LOG_TAG, ex)
            AppUtils.logException(ex)
            // After logging, the exception is thrown again from the UI-thread block, while WebView
            // still receives the default result.
            UiUtils.runOnUiThread { throw ex }
            return super.onConsoleMessage(consoleMessage)
        }
        finally {
            if (DEBUG) {
                AppUtils.logTiming(startTime, System.currentTimeMillis(), "onConsoleMessage", null)
            }
        }
    }

    /**
     * Always returns true. With no user gesture, and popups without a gesture not allowed, the
     * message goes back with no WebView attached. Otherwise a new WebView is attached and the
     * message sent. In tab mode the view is wrapped in a WebViewTab with the opener's user agent;
     * otherwise addPopup adds it as a tab. After a failure the message is still sent.
     */
    override fun onCreateWindow(currentWebView: WebView, isDialog: Boolean, isUserGesture: Boolean,
                                resultMsg: Message): Boolean {
        try {
            logInfo("Popup: Got popup with user gesture $isUserGesture")
            if (!isUserGesture && !BrowserPreferences.isPopupWithoutGestureAllowed()) {
                if (DEBUG) {
                    Log.i(LOG_TAG, "Popup: return true not user gesture")
                }
                resultMsg.sendToTarget()
            }
            else {
                val view = WebView(webBrowserActivity)
                if (!BrowserPreferences.isPopupTabMode()) {
                    if (DEBUG) {
                        Log.v(LOG_TAG, "Popup: Opening popup for ${view.url}")
                    }
                    (resultMsg.obj as WebView.WebViewTransport).webView = view
                    addPopup(view)
                    resultMsg.sendToTarget()
                    if (DEBUG) {
                        Log.i(LOG_TAG, "Popup: return true")
                    }
                }
                else {
                    // The WebViewTab is built around the new view; this method keeps no reference
                    // to it.
                    WebViewTab(webBrowserActivity, view, true, false, null)
                    // The popup loads with the same user agent as the page that opened it.
                    val userAgentString = currentWebView.settings.userAgentString
                    if (userAgentString != null) {
                        view.settings.userAgentString = userAgentString
                    }
                    if (DEBUG) {
                        Log.i(LOG_TAG, "Popup: send to target")
                    }
                    (resultMsg.obj as WebView.WebViewTransport).webView = view
                    resultMsg.sendToTarget()
                    if (DEBUG) {
                        Log.i(LOG_TAG, "Popup: return true after snack")
                    }
                }
            }
        }
        catch (ex: Throwable) {
            webBrowserActivity.getErrorHandler().report(ex)
            if (DEBUG) {
                Log.w(LOG_TAG, "Popup: Error creating window", ex)
            }
            resultMsg.sendToTarget()
        }
        return true
    }

    /**
     * Dismissing fires the dialog's own listener, which denies the request while jsPromptOrigin is
     * still set.
     */
    override fun onGeolocationPermissionsHidePrompt() {
        try {
            geoFeatureDialog?.dismiss()
        }
        catch (ex: Throwable) {
            Log.w(LOG_TAG, ex)
            AppUtils.logException(ex)
            UiUtils.runOnUiThread { throw ex }
        }
    }

    /**
     * With geolocation off in AppConfig, the request is denied without retention. Otherwise the
     * dialog offers three buttons. Allow grants with retention when the app already holds location
     * permission, and otherwise only stores the origin in jsPromptOrigin. Deny refuses once. The
     * neutral button refuses and retains. Any earlier dialog is dismissed, and the new one is
     * shown only while the activity is alive.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        try {
            if (AppConfig.geolocationEnabled) {
                val builder = com.afollestad.materialdialogs.AlertDialogWrapper.Builder(webBrowserActivity)
                    .setTitle(2131887885)
                    .setMessage(webBrowserActivity.getString(2131887884, origin))
                    .setPositiveButton(R.string.Base_Theme_AppCompat_DialogWhenLarge) { _, _ ->
                        if (AppConfig.hasLocationPermission(webBrowserActivity)) {
                            resolveGeolocation(origin, true, true)
                        }
                        else {
                            // wait for the system permission
                            jsPromptOrigin = origin
                        }
                    }
                    .setNegativeButton(com.sollano.adsforcast.R.string.TestStyleWithoutLineHeight) { _, _ ->
                        resolveGeolocation(origin, false, false)
                    }
                    .setNeutralButton(com.sollano.adsforcast.R.string.TestThemeWithLineHeight) { _, _ ->
                        resolveGeolocation(origin, false, true)
                    }
                    .setOnDismissListener {
                        if (jsPromptOrigin != null) {
                            resolveGeolocation(origin, false, false)
                        }
                        geoFeatureDialog = null
                    }
                if (UiUtils.isActivityAlive(webBrowserActivity)) {
                    geoFeatureDialog?.dismiss()
                    val dialog = builder.create()
                    geoFeatureDialog = dialog
                    jsPromptCallback = callback
                    dialog?.show()
                }
            }
            else {
                callback.invoke(origin, false, false)
            }
        }
        catch (ex: Throwable) {
            Log.w(LOG_TAG, ex)
            AppUtils.logException(ex)
            UiUtils.runOnUiThread { throw ex }
        }
    }

    /**
     * The screen-on flag, fullscreen mode and the container are cleared even when no custom view
     * is stored. Only with a stored view is it removed, WebView told it was hidden, and customView
     * cleared, so the next onShowCustomView is accepted.
     */
    override fun onHideCustomView() {
        try {
            webBrowserActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            webBrowserActivity.exitFullscreen()
            val browserContainer = webBrowserActivity.getFullscreenContainer()
            browserContainer.visibility = View.GONE
            val view = customView ?: return
            view.visibility = View.GONE
            try {
                browserContainer.removeView(customView)
            }
            catch (ex: NullPointerException) {
                Log.w(LOG_TAG, "error hiding custom webview view. ", ex)
            }
            customViewCallback?.onCustomViewHidden()
            customView = null
        }
        catch (ex: NullPointerException) {
            Log.w(LOG_TAG, ex)
        }
        catch (ex: Throwable) {
            Log.w(LOG_TAG, "error hiding custom webview view. ", ex)
            AppUtils.logException(ex)
            UiUtils.runOnUiThread { throw ex }
        }
    }

    /**
     * The result is confirmed right after the banner or dialog is shown, so the page does not wait
     * for the user. Returning true keeps WebView's own alert away. With AppSettings.isShowBanner
     * on, a snackbar offers to turn that setting off. Otherwise a custom dialog shows the message
     * and hides its cancel button; a checkbox that is checked at dismissal is stored as a
     * preference.
     */
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        try {
            if (DEBUG) {
                Log.w(LOG_TAG, "JS alert $message")
            }
            if (AppSettings.isShowBanner()) {
                val snackbar = Snackbar.make(webBrowserActivity.findViewById<View>(com.connectsdk.R.id.coordinator),
                    R.string.Base_V7_Widget_AppCompat_AutoCompleteTextView, Snackbar.LENGTH_LONG)
                    .setAction(R.string.TextAppearance_AppCompat_Title) { AppSettings.setShowBanner(false) }
                    .setActionTextColor(ContextCompat.getColor(webBrowserActivity, com.connectsdk.R.color.color_accent))
                val snackBarView = snackbar.view
                val tv = snackBarView.findViewById<TextView>(com.connectsdk.R.id.snackbar_text)
                tv.setTextColor(-1)
                UiUtils.configureSnackbarText(snackbar, 1)
                snackbar.show()
            } else {
                val li = LayoutInflater.from(view.context)
                val dialogView = li.inflate(2131558529, null)
                val builder = MaterialDialog.Builder(webBrowserActivity)
                builder.customView(dialogView, false)
                val mDialogView = dialogView.findViewById<LinearLayout>(2131362424)
                val titleLayout = li.inflate(2131558530, null)
                mDialogView.addView(titleLayout)
                titleLayout.findViewById<AppCompatTextView>(2131362427).text =
                    webBrowserActivity.getString(R.string.Widget_AppCompat_SeekBar_Discrete)
                titleLayout.findViewById<AppCompatTextView>(2131362423).text = message
                val done: Button = dialogView.findViewById<AppCompatButton>(2131362426)
                done.text = webBrowserActivity.getString(com.connectsdk.R.string.ok_dialog_button)
                dialogView.findViewById<View>(2131362425).visibility = View.GONE
                val box = dialogView.findViewById<AppCompatCheckBox>(2131361994)
                // Clicking that other view toggles the checkbox too.
                dialogView.findViewById<View>(2131361995).setOnClickListener { box.toggle() }
                builder.dismissListener {
                    if (box.isChecked) {
                        AppSettings.putBooleanPref(webBrowserActivity, webBrowserActivity.getString(2131887224), true)
                    }
                }
                val dialog = builder.build()
                DialogHelper.tryShowDialog(dialog, webBrowserActivity)
                done.setOnClickListener {
                    if (dialog != null && dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }
        } catch (ex: Throwable) {
            Log.w(LOG_TAG, "Unable to show js alert.", ex)
            AppUtils.logException(ex)
            UiUtils.runOnUiThread { throw ex }
        }
        result.confirm()
        return true
    }

    /**
     * With AppSettings.isForceLandscape on, the confirm is cancelled at once and a snackbar offers
     * to turn the setting off. Otherwise the done button confirms, but only while the dialog is
     * showing; the cancel button or cancelling the dialog cancels. If building the dialog throws,
     * the default handling is used instead.
     */
    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        if (DEBUG) {
            Log.w(LOG_TAG, "JS confirm $message")
        }
        try {
            if (AppSettings.isForceLandscape()) {
                result.cancel()
                val snackbar = Snackbar.make(webBrowserActivity.findViewById<View>(com.connectsdk.R.id.coordinator),
                    R.string.Base_V7_Widget_AppCompat_EditText, Snackbar.LENGTH_LONG)
                    .setAction(R.string.TextAppearance_AppCompat_Title) { AppSettings.setForceLandscape(false) }
                    .setActionTextColor(ContextCompat.getColor(webBrowserActivity, com.connectsdk.R.color.color_accent))
                val snackBarView = snackbar.view
                val tv = snackBarView.findViewById<TextView>(com.connectsdk.R.id.snackbar_text)
                tv.setTextColor(-1)
                UiUtils.configureSnackbarText(snackbar, 1)
                snackbar.show()
            }
            else {
                val li = LayoutInflater.from(view.context)
                val dialogView = li.inflate(2131558529, null)
                val builder = MaterialDialog.Builder(webBrowserActivity)
                builder.customView(dialogView, false)
                val mDialogView = dialogView.findViewById<LinearLayout>(2131362424)
                val titleLayout = li.inflate(2131558530, null)
                mDialogView.addView(titleLayout)
                titleLayout.findViewById<AppCompatTextView>(2131362423).text = message
                titleLayout.findViewById<AppCompatTextView>(2131362427).text =
                    webBrowserActivity.getString(R.string.Widget_AppCompat_Spinner_DropDown)

                val done: Button = dialogView.findViewById<AppCompatButton>(2131362426)
                done.text = webBrowserActivity.getString(com.connectsdk.R.string.ok_dialog_button)
                val cancel: Button = dialogView.findViewById<AppCompatButton>(2131362425)
                cancel.text = webBrowserActivity.getString(com.connectsdk.R.string.cancel_dialog_button)

                // if the dialog is canceled, the result should be canceled
                builder.cancelListener { result.cancel() }

                val box = dialogView.findViewById<AppCompatCheckBox>(2131361994)
                dialogView.findViewById<View>(2131361995).setOnClickListener { box.toggle() }
                builder.dismissListener {
                    if (box.isChecked) {
                        AppSettings.putBooleanPref(webBrowserActivity, webBrowserActivity.getString(2131887225), true)
                    }
                }
                val dialog = builder.build()
                DialogHelper.tryShowDialog(dialog, webBrowserActivity)
                done.setOnClickListener {
                    if (dialog != null && dialog.isShowing) {
                        result.confirm()
                        dialog.dismiss()
                    }
                }
                cancel.setOnClickListener {
                    result.cancel()
                    dialog.dismiss()
                }
            }
            return true
        } catch (ex: Throwable) {
            Log.w(LOG_TAG, "Unable to show js confirm.", ex)
            AppUtils.logException(ex)
            UiUtils.runOnUiThread { throw ex }
            return super.onJsConfirm(view, url, message, result)
        }
    }

    /**
     * Follows onJsConfirm. With AppSettings.isForcePortrait on, the prompt is answered with its
     * default value and a snackbar is shown. Otherwise done returns the edited text, and the
     * cancel button or a dialog cancel cancels. The field starts with defaultValue when that is
     * not empty.
     */
    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String,
                            result: JsPromptResult): Boolean {
        try {
            if (AppSettings.isForcePortrait()) {
                result.confirm(defaultValue)
                val snackbar = Snackbar.make(webBrowserActivity.findViewById<View>(com.connectsdk.R.id.coordinator),
                    R.string.Base_V7_Widget_AppCompat_Toolbar, Snackbar.LENGTH_LONG)
                    .setAction(R.string.TextAppearance_AppCompat_Title) { AppSettings.setForcePortrait(false) }
                    .setActionTextColor(ContextCompat.getColor(webBrowserActivity, com.connectsdk.R.color.color_accent))
                val snackBarView = snackbar.view
                val tv = snackBarView.findViewById<TextView>(com.connectsdk.R.id.snackbar_text)
                tv.setTextColor(-1)
                UiUtils.configureSnackbarText(snackbar, 1)
                snackbar.show()
            }
            else {
                val li = LayoutInflater.from(view.context)
                val dialogView = li.inflate(2131558529, null)
                val builder = MaterialDialog.Builder(webBrowserActivity)
                builder.customView(dialogView, false)
                val mDialogView = dialogView.findViewById<LinearLayout>(2131362424)
                val titleLayout = li.inflate(2131558531, null)
                mDialogView.addView(titleLayout)
                titleLayout.findViewById<AppCompatTextView>(2131362423).text = message
                titleLayout.findViewById<AppCompatTextView>(2131362427).text =
                    webBrowserActivity.getString(R.string.Widget_AppCompat_Spinner_Underlined)

                // set default value
                val prompt = titleLayout.findViewById<AppCompatEditText>(2131362428)
                if (!TextUtils.isEmpty(defaultValue)) {
                    prompt.setText(defaultValue)
                }

                val done: Button = dialogView.findViewById<AppCompatButton>(2131362426)
                done.text = webBrowserActivity.getString(2131887487)
                val cancel: Button = dialogView.findViewById<AppCompatButton>(2131362425)
                cancel.text = webBrowserActivity.getString(com.connectsdk.R.string.cancel_dialog_button)

                // if the dialog is canceled, the result should be canceled
                builder.cancelListener { result.cancel() }

                val box = dialogView.findViewById<AppCompatCheckBox>(2131361994)
                dialogView.findViewById<View>(2131361995).setOnClickListener { box.toggle() }
                builder.dismissListener {
                    if (box.isChecked) {
                        AppSettings.putBooleanPref(webBrowserActivity, webBrowserActivity.getString(2131887226), true)
                    }
                }
                val dialog = builder.build()
                DialogHelper.tryShowDialog(dialog, webBrowserActivity)
                done.setOnClickListener {
                    if (dialog != null && dialog.isShowing) {
                        result.confirm(prompt.text.toString())
                        dialog.dismiss()
                    }
                }
                cancel.setOnClickListener {
                    result.cancel()
                    dialog.dismiss()
                }
            }
            return true
        } catch (ex: Throwable) {
            Log.w(LOG_TAG, "Unable to show js prompt.", ex)
            AppUtils.logException(ex)
            UiUtils.runOnUiThread { throw ex }
            return super.onJsPrompt(view, url, message, defaultValue, result)
        }
    }

    /**
     * Only requests that include the protected media id, and only in debug configuration, get a
     * dialog listing every requested resource. Accepting grants all of them, declining denies, and
     * the dialog cannot be cancelled. All other requests go to the default WebChromeClient
     * handling.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        try {
            val resList = request.resources
            if (listOf(*resList).contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID) &&
                AppConfig.isDebug()
            )
            {
                val builder = MaterialDialog.Builder(webBrowserActivity).title(webBrowserActivity.getString(
                    com.sollano.adsforcast.R.string.Widget_MaterialComponents_TimePicker_Display_TextInputLayout))
                val message = webBrowserActivity.getString(
                    com.sollano.adsforcast.R.string.Widget_MaterialComponents_TimePicker_Display_TextInputEditText)
                DialogHelper.tryShowDialog(builder.content(message + " " + joinResourceNames(resList))
                    .positiveText(R.string.Widget_AppCompat_ActionBar)
                    .negativeText(R.string.TextAppearance_AppCompat_Large_Inverse)
                    .cancelable(false).autoDismiss(true)
                    .onNegative { _, _ -> request.deny() }
                    .onPositive { _, _ -> request.grant(resList) }
                    .build(), webBrowserActivity)
            }
            else {
                super.onPermissionRequest(request)
            }
        } catch (ex: Throwable) {
            Log.w(LOG_TAG, ex)
            AppUtils.logException(ex)
            UiUtils.runOnUiThread { throw ex }
        }
    }

    /**
     * Progress 0 starts a load, so the flags are reset. Below 100, the browser bar updates, and
     * unless a video is playing, onPartialLoad fires once past 50 and once past 80. The else-if
     * lets at most one fire per call: a jump from 30 to 90 fires the 50 notice now and the 80
     * notice on the next call below 100. At 100 the bar finishes, onPageLoaded fires unless a
     * video is playing, and the flags reset.
     */
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        try {
            super.onProgressChanged(view, newProgress)
            if (newProgress == 0) {
                resetProgressFlags()
            }
            if (newProgress < 100) {
                myTab.getBrowser().updateProgress(view, newProgress)
                if (!playing) {
                    if (newProgress >= 50 && !progress50) {
                        myTab.getWebClient().onPartialLoad()
                        progress50 = true
                    }
                    else if (newProgress >= 80 && !progress80) {
                        myTab.getWebClient().onPartialLoad()
                        progress80 = true
                    }
                }
            }
            else {
                myTab.getBrowser().finishProgress(view)
                if (!playing) {
                    myTab.getWebClient().onPageLoaded()
                }
                resetProgressFlags()
            }
        } catch (ex: Throwable) {
            Log.w(LOG_TAG, ex)
            AppUtils.logException(ex)
            UiUtils.runOnUiThread { throw ex }
        }
    }

    override fun onReceivedIcon(view: WebView, icon: Bitmap) {
        try {
            super.onReceivedIcon(view, icon)
            // The favicon goes to the web client when the tab has one.
            myTab.getWebClient()?.setFavicon(icon)
        } catch (ex: Throwable) {
            Log.w(LOG_TAG, ex)
            AppUtils.logException(ex)
            UiUtils.runOnUiThread { throw ex }
        }
    }

    override fun onRequestFocus(view: WebView) {
        try {
            if (DEBUG) {
                Log.w(LOG_TAG, "focus " + view + " child " + view.focusedChild)
            }
            // Keeps the default behaviour; in debug builds it also logs the focused child.
            super.onRequestFocus(view)
        } catch (ex: Throwable) {
            Log.w(LOG_TAG, ex)
            AppUtils.logException(ex)
            UiUtils.runOnUiThread { throw ex }
        }
    }

    /**
     * A second custom view, arriving while one is shown, is hidden again at once through its
     * callback. The first one goes into the activity's fullscreen container with the screen kept
     * on. Below API 19, unless fullscreen detection is off, the video address is read from the
     * focused child of a FrameLayout and posted and played as a new video.
     */
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        try {
            if (DEBUG) {
                Log.v(LOG_TAG, "custom view " + view + " callback " + callback)
            }
            if (customView != null) {
                // only one at a time
                callback.onCustomViewHidden()
                customView = null
                return
            }
            customView = view
            webBrowserActivity.enterFullscreen()
            val browserContainer = webBrowserActivity.getFullscreenContainer()
            browserContainer.visibility = View.VISIBLE
            browserContainer.addView(view)
            customViewCallback = callback
            webBrowserActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (!AppConfig.fullscreenDetectionDisabled && view is FrameLayout) {
                val videoUrl = getFullscreenVideoUri(view.focusedChild)
                if (videoUrl != null) {
                    val mediaType = MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(null, videoUrl)
                    val info = WebVideo(mediaType, null, true, myTab.getCurrentUrl(), myTab.getTitle(true), "onShowCustomView")
                    info.addSource(videoUrl, null, -1L)
                    postVideo(info)
                    webBrowserActivity.playVideo(info)
                }
            }
        } catch (ex: Throwable) {
            webBrowserActivity.getErrorHandler().report(ex)
            Log.w(LOG_TAG, "Error showing custom view", ex)
            UiUtils.runOnUiThread { throw ex }
        }
    }

    override fun onShowFileChooser(view: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                   fileChooserParams: FileChooserParams?): Boolean {
        // A null answer from the activity counts as not handled, so WebView receives false.
        var handled = false
        val ret = webBrowserActivity.showFileChooser(view, filePathCallback, fileChooserParams)
        if (ret != null) {
            handled = ret
        }
        return handled
    }

    /**
     * Downloads the page, decodes it from base64 and plays it when it is a m3u8 playlist.
     */
    fun processBase64Playlist(url: String, headers: Map<String, String>, from: String?)
    {
        // Runs on networkQueue and skips an address equal to lastBase64Page, which all clients
        // share. The whole body is base64-decoded and played only when it holds "#EXTINF". The
        // address is recorded only then, so pages that were no playlist are fetched again next
        // time. Decoding errors are logged and end the task.
        networkQueue.execute {
            if (url == lastBase64Page) {
                Log.i(LOG_TAG, "Ignoring base64 $url")
                return@execute
            }
            val response = NetUtils.getResponse(url, HashMap(headers))
            if (response != null) {
                try {
                    val body = response.body
                    val page = body?.string()
                    try {
                        if (page != null) {
                            val decoded = StringUtils.decodeBase64(page)
                            if (decoded.contains("#EXTINF")) {
                                // The tab's title serves as both page title and playlist title,
                                // and its getReferer value as the poster.
                                writeM3u8AndPlay(url, getCurrentTabFragment().getCustomOrPageTitle(true), from,
                                    getCurrentTabFragment().getReferer(), getCurrentTabFragment().getCustomOrPageTitle(true),
                                    decoded)
                                lastBase64Page = url
                            }
                        }
                        else {
                            Log.w(LOG_TAG, "page is null")
                        }
                    } catch (e: IllegalArgumentException) {
                        Log.w(LOG_TAG, "Error parsing base64 ", e)
                        throw IOException("error parsing base64 entire page m3u8: ", e)
                    }
                } catch (e: IOException) {
                    Log.w(LOG_TAG, e)
                }
            }
        }
    }

    /**
     * Downloads the page and reads the segments from its base64 data-payload attribute.
     */
    fun processPayloadPage(url: String, referrer: String, requestHeaders: Map<String, String>, from: String?)
    {
        // Runs on networkQueue. The page is fetched with the given headers plus the referrer. The
        // text between data-payload=" and the next quote is base64-decoded and, when it parses as
        // JSON, passed to buildPlaylistFromSegments as a segments object. Pages without the
        // attribute, or with a payload that is not JSON, produce nothing.
        networkQueue.execute {
            val headers = HashMap(requestHeaders)
            headers["Referer"] = referrer
            val response = NetUtils.getResponse(url, headers)
            if (response != null) {
                try {
                    val body = response.body
                    val page = body?.string()
                    if (page != null) {
                        var index = page.indexOf("data-payload=\"")
                        if (index != -1) {
                            // 14 is the length of data-payload=" including its quote, so the index
                            // moves to the first payload character.
                            index += 14
                            val rest = page.substring(index)
                            val end = rest.indexOf("\"")
                            val payload = rest.substring(0, end)
                            try {
                                if (payload != null) {
                                    val decoded = StringUtils.decodeBase64(payload)
                                    val json = try { JSONObject(decoded) } catch (e: JSONException) { null }
                                    if (json != null) {
                                        try {
                                            buildPlaylistFromSegments(url, null, json, from, null, null)
                                        } catch (e: JSONException) {
                                            Log.w(LOG_TAG, e)
                                        }
                                    }
                                }
                                else {
                                    Log.w(LOG_TAG, "page is null")
                                }
                            } catch (e: IllegalArgumentException) {
                                Log.w(LOG_TAG, "Error parsing base64 ", e)
                                throw IOException("error parsing base64 payload ", e)
                            }
                        }
                    }
                } catch (e: IOException) {
                    Log.w(LOG_TAG, e)
                }
            }
        }
    }

    /**
     * Background lookup of Dailymotion stream links. The id is the last path segment, or for a
     * "/video/" path the third piece after splitting on "/". "/video/x7abc/extra" splits into "",
     * "video", "x7abc", "extra", which gives "x7abc". Cookies for the address go along, and a null
     * result becomes an empty list.
     */
    private class DailymotionStreamsCallable(
        private val url: String?,
        private val userAgent: String,
        private val referer: String?
    ) : Callable<List<VimeoLinks.VideoLink>> {

        override fun call(): List<VimeoLinks.VideoLink> {
            val parsed = URL(url)
            val path = parsed.path
            parsed.query
            var id = File(path).name
            if (path.startsWith("/video/")) {
                val parts = Regex("/").split(path, 0).toTypedArray()
                if (parts.size > 2) {
                    id = parts[2]
                }
            }
            val cookies = NetUtils.getCookie(parsed.toString())
            val list = VimeoLinks.fetchVideoLinks(id, cookies, userAgent, referer)
            return list ?: ArrayList()
        }
    }

    /**
     * Picks one of three Vimeo lookups from the address. A match of the player pattern loads from
     * the page address. A "/video/" config address with an "s=" or "token=" parameter is read
     * directly. Anything else is looked up by the extracted video id. Each path returns an empty
     * list instead of null.
     */
    internal class VimeoStreamsCallable(
        private val from: String,
        private val userAgent: String,
        private val referer: String?
    ) : Callable<List<VimeoVideoFetcher.VideoLink>> {

        /**
         * Built on first use through VimeoUrlPatternHolder, then reused by this callable.
         */
        private val playerPattern: Lazy<Pattern> = lazy(VimeoUrlPatternHolder)

        private fun getPattern(): Pattern {
            return playerPattern.value
        }

        override fun call(): List<VimeoVideoFetcher.VideoLink> {
            val cookies = NetUtils.getCookie(from)
            if (getPattern().matcher(from).find()) {
                Log.i(LOG_TAG, "Found url")
                val list = VimeoVideoFetcher.loadFromPageUrl(from, cookies, userAgent, referer)
                if (list != null) {
                    return list
                }
            }
            else if (from.contains("/video/") && from.contains("config?") &&
                (from.contains("s=") || from.contains("token="))) {
                val list = VimeoVideoFetcher.getVideoLinksFromUrl(from, cookies, userAgent, referer)
                if (list != null) {
                    return list
                }
            }
            else {
                val list = VimeoVideoFetcher.getVideoLinks(VimeoVideoFetcher.extractVideoId(from), cookies, userAgent, referer)
                if (list != null) {
                    return list
                }
            }
            return ArrayList()
        }
    }

    /**
     * Finds a YouTube video id and fetches its streams; channel, user, account feed and site
     * selection paths are skipped. An "embed" path uses its last segment unless that is
     * "live_stream". A "v=" query uses that value, and a get_video_info path uses "video_id=";
     * one-character values are ignored. Example: "/watch?v=abc&t=1" gives "abc". Ids equal to
     * "embed" or containing "-embed" are not fetched, and every miss gives an empty list.
     */
    private class YoutubeStreamsCallable(
        private val url: String?,
        private val userAgent: String
    ) : Callable<List<YoutubeStreamFetcher.YoutubeVideo>> {

        override fun call(): List<YoutubeStreamFetcher.YoutubeVideo> {
            val parsed = URL(url)
            val path = parsed.path
            val query = parsed.query
            if (!TextUtils.isEmpty(path)) {
                if (!path.startsWith("/channel") && !path.startsWith("/select_site") &&
                    !path.startsWith("/user") && !path.startsWith("/feed/account") &&
                    !path.startsWith("iframe_api")) {
                    var id: String? = null
                    if (path.lowercase(Locale.getDefault()).contains("embed")) {
                        val name = File(path).name
                        if (name != "live_stream") {
                            id = name
                        }
                    }
                    else if (query != null && query.contains("v=")) {
                        // Only the first v= parameter is read, because of the break.
                        val params = Regex("&").split(query, 0).toTypedArray()
                        for (param in params) {
                            if (param.startsWith("v=")) {
                                val value = param.substring(param.indexOf("=") + 1)
                                if (value.length > 1) {
                                    id = value
                                }
                                break
                            }
                        }
                    }
                    else if (path.lowercase(Locale.getDefault()).contains("get_video_info")) {
                        val params = Regex("&").split(query, 0).toTypedArray()
                        for (param in params) {
                            if (param.startsWith("video_id=")) {
                                val value = param.substring(param.indexOf("=") + 1)
                                if (value.length > 1) {
                                    id = value
                                }
                                break
                            }
                        }
                    }
                    if (id != null) {
                        if ("embed" != id && !id.contains("-embed")) {
                            val list = fetchYoutubeStreams(parsed, id, userAgent)
                            if (list != null) {
                                return list
                            }
                        }
                        else if (DEBUG) {
                            Log.w(LOG_TAG, "Ignoring id $id for $parsed")
                        }
                    }
                    else {
                        Log.w(LOG_TAG, "Couldn't find id for $parsed")
                    }
                }
            }
            return ArrayList()
        }
    }

    /**
     * Members here are shared by all clients.
     */
    companion object {

        /**
         * Decoded once, by the first getDefaultVideoPoster that needs it, then reused by every
         * client.
         */
        private var posterFallback: Bitmap? = null

        /**
         * Text of the last segments object turned into a playlist. buildPlaylistFromSegments skips
         * identical text, and clearState resets it.
         */
        private var lastSegmentsJson: String? = null

        /**
         * The last address that processBase64Playlist turned into a playlist; the same address is
         * skipped until clearState.
         */
        private var lastBase64Page: String? = null

        internal val LOG_TAG: String = VideoWebChromeClient::class.java.name

        /**
         * Runs console message handling from onConsoleMessage.
         */
        private val sharedQueue: TaskQueue = TaskQueue()

        /**
         * Runs the network work: stream lookups, HLS probes, and base64 and payload page
         * downloads.
         */
        internal val networkQueue: TaskQueue = TaskQueue()

        internal val DEBUG: Boolean = AppConfig.isDebug()

        private fun cleanUrl(url: String): String {
            var cleaned: String
            try {
                URI(url)
                cleaned = url
            } catch (e: URISyntaxException) {
                if (DEBUG) {
                    Log.w(LOG_TAG, "URL $url is invalid, will clean it up ", e)
                }
                cleaned = url.replace("{", "%7B").replace("}", "%7D").replace("\"", "%22")
                if (DEBUG) {
                    Log.w(LOG_TAG, "New url $cleaned")
                }
            }
            return cleaned
        }

        /**
         * Takes the first non-null value in this order: the given value, the cached user agent,
         * the one chosen for this url, the stored one from the database, the default, and finally
         * the CHROME_83_OSX preset.
         */
        private fun resolveUserAgent(userAgent: String?, url: String): String {
            return userAgent
                ?: UserAgentManager.getCachedUserAgent()?.userAgentString
                ?: UserAgentManager.getUserAgentForUrl(url)
                ?: AppDatabase.getUserAgentById(UserAgentManager.getStoredUserAgentId(AppUtils.appUtilsApplication.getApplication()))?.userAgentString
                ?: UserAgent.default?.userAgentString
                ?: UserAgentPreset.CHROME_83_OSX.userAgentString
        }

        private fun resolvePoster(json: JSONObject?, fullFrom: String?, baseUrl: String?, protocol: String?,
                                  defaultPoster: String?): String? {
            var poster: String? = null
            if (json != null) {
                poster = json.optString("poster", null)
            }
            return toAbsoluteUrl(
                if (!TextUtils.isEmpty(poster) && "null" != poster || TextUtils.isEmpty(defaultPoster)) poster
                else defaultPoster, fullFrom, baseUrl, protocol)
        }

        private fun toAbsoluteUrl(url: String?, fullFrom: String?, baseUrl: String?, protocol: String?): String? {
            var result = url ?: return null
            if (result.startsWith("blob:")) {
                return null
            }
            if (!result.startsWith("http") && fullFrom != null && baseUrl != null && protocol != null) {
                result = if (result.startsWith("//")) {
                    Regex("//").replaceFirst(result, "$protocol://")
                } else if (result.startsWith("/")) {
                    fullFrom + result
                } else {
                    baseUrl + result
                }
            }
            return result
        }

        /**
         * Sends the cookies stored for the page address, when there are any, along with the id and
         * user agent.
         */
        private fun fetchYoutubeStreams(url: URL, id: String, userAgent: String): List<YoutubeStreamFetcher.YoutubeVideo>? {
            val cookies = NetUtils.getCookie(url.toString())
            val headers = HashMap<String, String>()
            if (!cookies.isNullOrBlank()) {
                headers["Cookie"] = cookies
            }
            return YoutubeStreamFetcher.getVideos(id, headers, userAgent, url)
        }

        private fun isBlob(url: String): Boolean {
            return url.startsWith("blob:")
        }

        /**
         * Returns the 32 characters id that follows the prefix in the path.
         */
        fun getIdFromPath(parse: Uri, idPrefix: String): String? {
            // The prefix is removed wherever it appears, then anything from "&" or "?" on is cut,
            // and only a result of exactly 32 characters is returned. "/player/" followed by 32
            // characters gives those 32; a longer rest with no separator gives null.
            val path = parse.path
            if (path != null && path.contains(idPrefix)) {
                var id = path.replace(idPrefix, "")
                if (id.length >= 32) {
                    if (id.indexOf("&") > 0) {
                        id = id.substring(0, id.indexOf("&"))
                    }
                    if (id.indexOf("?") > 0) {
                        id = id.substring(0, id.indexOf("?"))
                    }
                    if (id.length == 32) {
                        return id
                    }
                }
            }
            return null
        }

        /**
         * Substring checks against three fixed host names; null gives false.
         */
        fun isHydraHost(url: String?): Boolean {
            return (url != null && url.contains("geoip.redirect-ads.com")) ||
                (url != null && url.contains("nazarickol.com")) ||
                (url != null && url.contains("freeplayervideo.com"))
        }

        /**
         * Nothing starts when from is a blob address. The lookup runs on networkQueue, and its
         * result is delivered on the main thread to a subscriber that gets the client only as a
         * weak reference. The user agent falls back through resolveUserAgent.
         */
        fun processDailymotion(client: VideoWebChromeClient?, from: String, videoUrl: String, posterUrl: String?,
                               userGesture: Boolean, title: String?, hasTitle: Boolean, userAgent: String?,
                               referer: String?, pageUrl: String?) {
            if (isBlob(from)) {
                return
            }
            val reference = WeakReference(client)
            val resolvedUserAgent = resolveUserAgent(userAgent, videoUrl)
            Observable.fromCallable(DailymotionStreamsCallable(videoUrl, resolvedUserAgent, referer)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.from(networkQueue))
                .subscribe(DailyMotionVideoSubscriber(reference, posterUrl, pageUrl, from, title, hasTitle, userGesture))
        }

        /**
         * Same flow as processDailymotion, for Vimeo and without the blob check; the referer goes
         * with the lookup.
         */
        fun processVimeo(client: VideoWebChromeClient?, from: String?, videoUrl: String, posterUrl: String?,
                         userGesture: Boolean, title: String?, hasTitle: Boolean, userAgent: String?,
                         referer: String?, pageUrl: String?) {
            val reference = WeakReference(client)
            val resolvedUserAgent = resolveUserAgent(userAgent, videoUrl)
            Observable.fromCallable(VimeoStreamsCallable(videoUrl, resolvedUserAgent, referer)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.from(networkQueue))
                .subscribe(VimeoVideoSubscriber(reference, posterUrl, pageUrl, from, title, hasTitle, userGesture))
        }

        fun processYoutube(client: VideoWebChromeClient?, from: String?, otherSrc: String, posterUrl: String?,
                           userGesture: Boolean, title: String?, hasTitle: Boolean, userAgent: String?) {
            // Addresses that cannot name a video are filtered out first. These are the embed
            // player script, blob and intent addresses, style sheets and other scripts, the
            // browser scheme, iframe API and generate_204 addresses, and playlist embeds. The rest
            // is looked up on networkQueue, with the result on the main thread.
            if (!otherSrc.endsWith("www-embed-player.js") && !isBlob(otherSrc) &&
                !otherSrc.startsWith("intent") && !otherSrc.endsWith(".css")) {
                if (!otherSrc.contains(WebBrowser.SCHEME) && !otherSrc.endsWith(".js") &&
                    !otherSrc.contains("iframe_api?trustedtypes=") &&
                    !otherSrc.contains("/generate_204?") &&
                    !otherSrc.contains("embed/videoseries?list=")) {
                    val reference = WeakReference(client)
                    val resolvedUserAgent = resolveUserAgent(userAgent, otherSrc)
                    Observable.fromCallable(YoutubeStreamsCallable(otherSrc, resolvedUserAgent)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.from(networkQueue))
                        .subscribe(YoutubeVideoSubscriber(title, posterUrl, from, hasTitle, client, reference, userGesture))
                }
            }
        }
    }
}
