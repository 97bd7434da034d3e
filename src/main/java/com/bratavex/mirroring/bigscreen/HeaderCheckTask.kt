/*
 * Decides whether a web url points at playable media and, if it does, registers it with
 * VideoManager and may start playback in the browser. checkUrl drops blank and captcha urls, then
 * runs checkVideo on a shared background scheduler and hands each WebVideo to an observer on the
 * main thread. checkVideo first passes the url to WebInterceptor.handleVideoSite and then calls
 * resolve. resolve tries, in order, the rtsp/rtmp scheme, the Content-Type of a HEAD request, the
 * file extension of the original url and then of the redirected url, and finally a redirect rule
 * for one host. Each result is tagged with the name of the branch that produced it. The browser
 * and the chrome client are held only weakly, so a task never keeps them alive.
 */
package com.bratavex.mirroring.bigscreen

import android.net.Uri
import android.util.Log
import com.connectsdk.core.MediaInfo
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.NetUtils
import okhttp3.Call
import okhttp3.Request
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.AppUtils
import unnamed.BackgroundScheduler
import io.reactivex.disposables.Disposable
import unnamed.MediaTypeUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import unnamed.VideoManager
import unnamed.WebVideo
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL
import java.util.Locale

class HeaderCheckTask(
    browser: WebBrowser?,
    private val url: String?,
    val session: VideoManager.VideoTag?,
    val methodFrom: String,
    val title: String?,
    val referrer: String?,
    val extra: String?,
) {
    /**
     * Passed to resolve as allowOctet, so an application/octet-stream response counts as playable
     * media only when this is true.
     */
    var forced = false

    /**
     * Weak so a running background check does not keep the chrome client alive; once it has been
     * collected, checkVideo skips handleVideoSite and onNext's match against the browser's current
     * manager fails.
     */
    private var callback: WeakReference<VideoWebChromeClient>? = null
    /**
     * Request headers reused for the HEAD request and attached to every produced source; only the
     * secondary constructor copies caller headers in.
     */
    private val headers = mutableMapOf<String, String>()
    private val browserRef = WeakReference(browser)

    constructor(
        browser: WebBrowser?,
        client: VideoWebChromeClient?,
        headers: Map<String, String>?,
        session: VideoManager.VideoTag?,
        methodFrom: String,
        title: String?,
        referrer: String?,
        extra: String?,
        url: String?,
    )
            : this(browser, url, session, methodFrom, title, referrer, extra) {

        // A null client falls back to the browser's current video manager, so that manager doubles
        // as the callback that onNext later compares against.
        headers?.let { this.headers.putAll(it) }
        (client ?: browser?.currentVideoManager)?.let {
            callback = WeakReference(it)
        }
    }

    init {
        if (DebugFlags.isDebugEnabled()) Log.i(TAG, "HeaderCheckTask - $methodFrom")

        url?.let { if (it.isNotBlank()) headers["User-Agent"] = it }
    }

    fun checkUrl(url: String?, checkCurrent: Boolean) {
        if (url.isNullOrBlank()) {
            Log.w(TAG, "Url is empty")
            return
        }
        // The url is lowercased before the captcha test, so mixed-case captcha urls are skipped
        // too.
        if (WebInterceptor.isCaptchaUrl(url.lowercase(Locale.getDefault()))) {
            if (DebugFlags.isDebugEnabled()) {
                Log.i(TAG, "HCT: ignoring: $url")
            }
            return
        }
        if (DebugFlags.isDebugEnabled()) {
            Log.i(TAG, "HCT: $url")
        }
        // checkVideo runs on the background scheduler and results are observed on the main thread;
        // the Disposable is not kept, so a started check cannot be cancelled from here.
        Observable.create<WebVideo> {
            checkVideo(url, it)
        }
            .subscribeOn(scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<WebVideo> {

                override fun onSubscribe(d: Disposable) {

                }

                // Runs on the main thread for each resolved video; resolve yields at most one, so
                // this is called at most once per checkUrl.
                override fun onNext(video: WebVideo) {
                    try {
                        val session = session
                        // Without a session tag the video is stored as a proxy video instead of
                        // under a tag.
                        if (session == null) VideoManager.getInstance().addProxyVideo(video)
                        else VideoManager.getInstance().addVideo(session, video)

                        val browser = browserRef.get()
                        // Playback starts when the caller asked for it, or when the browser's
                        // current video manager is still the object this task was given. The
                        // comparison is false once the browser or the callback has been collected.
                        if (checkCurrent || browser?.currentVideoManager?.equals(callback?.get()) == true) {
                            browser?.playOrShowSources(video)
                        }
                    } catch (e: Exception) {
                        AppUtils.logException(e)
                        Log.w(TAG, "Error publishing result for url $video", e)
                    }
                }

                // Only reached by throwables that are not Exceptions, because checkVideo catches
                // every Exception itself.
                override fun onError(e: Throwable) {
                    Log.w(TAG, "Got error ", e)
                    AppUtils.logException(Exception("header", e))
                }

                override fun onComplete() {

                }
            })
    }

    private fun checkVideo(url: String, emitter: ObservableEmitter<WebVideo>) {
        try {
            callback?.get()?.let {
                // Called before resolve; its return value is ignored here, and the User-Agent and
                // Referer come from the task's header map.
                WebInterceptor.handleVideoSite(url, it, title, headers["User-Agent"], extra, headers["Referer"])
            }

            // The referrer ends up as the WebVideo poster, because buildResult assigns it there.
            resolve(methodFrom, url, this.headers, title, referrer, extra, forced)
                ?.let { emitter.onNext(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Error checking if video should be played.", e)
            AppUtils.logException(e)
        }
        // Completion is signalled whether or not resolve produced a video or threw.
        emitter.onComplete()
    }

    companion object {
        private val TAG = HeaderCheckTask::class.java.name
        private val scheduler = BackgroundScheduler()

        fun isVideoUrl(url: String): Boolean {
            try {
                val url = URL(url)
                url.path?.let {
                    url.host?.let {
                        val path = url.path.lowercase(Locale.getDefault())
                        if (path.endsWith(".mp4") || path.endsWith(".m3u8") ||
                            path.endsWith(".mpd") || path.endsWith(".mkv") || path.endsWith(".avi")
                        ) {
                            return true
                        }
                    }
                }
            } catch (e: IOException) {
                Log.w(TAG, "Unabled to create url for $url")
                Uri.parse(url).let { uri ->
                    uri.path?.let {
                        uri.host?.let {
                            val path = uri.path?.lowercase(Locale.getDefault())
                            if (path != null) {
                                if (path.endsWith(".mp4") || path.endsWith(".m3u8") ||
                                    path.endsWith(".mpd") || path.endsWith(".mkv") || path.endsWith(".avi")
                                ) {
                                    return true
                                }
                            }
                        }
                    }
                }
            }

            return false
        }

        private fun isOctetStreamType(mimeType: String?, allow: Boolean): Boolean {
            // Case-insensitive, and false whenever allow is false, whatever the type.
            return allow && mimeType.equals("application/octet-stream", true)
        }

        private fun buildResult(
            url: String,
            length: Long,
            mimeType: String?,
            title: String?,
            referrer: String?,
            extra: String?,
            headers: Map<String, String>?,
            tag: String
        ): WebVideo {
            // The media type is guessed from the mime type when there is one, otherwise from the
            // url's file name.
            val type = MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(mimeType, url)
            return WebVideo(
                type, null,
                false, extra, title, tag
            ).apply {
                poster = referrer
                addSource(
                    url,
                    mimeType,
                    length,
                    headers = headers
                )
            }
        }

        /**
         * Returns one WebVideo or null; the tag passed to buildResult names the branch that
         * matched. Every network or parsing failure is logged and turned into null, except the HLS
         * fallback in the last catch.
         */
        fun resolve(
            methodFrom: String,
            url: String,
            headers: Map<String, String>?,
            title: String?,
            referrer: String?,
            extra: String?,
            allowOctet: Boolean
        ): WebVideo? {
            // Checked before trimming, so only exactly empty or exactly "about:blank" strings are
            // rejected here.
            if (url.isEmpty() || url == "about:blank") {
                return null
            }
            // Drops spaces and control characters at both ends; the lowercase copy is used only
            // for the scheme and fallback substring tests.
            val videoUrl = url.trim { it <= ' ' }
            val lVideoUrl = videoUrl.lowercase(Locale.getDefault())

            // Streaming schemes are accepted without any network request, with unknown length (-1)
            // and no mime type.
            if (lVideoUrl.startsWith("rtsp") || lVideoUrl.startsWith("rtmp")) {
                return buildResult(
                    videoUrl, -1, null, title, referrer, extra, headers, "shouldPlay1"
                )
            }

            // Only logged; a non-http url still goes on to the request, where OkHttp may reject it
            // and the IllegalArgumentException catch returns null.
            if (!videoUrl.startsWith("http")) {
                Log.w(TAG, "Url $videoUrl doesn't start with http")
            }

            val client = try {
                NetUtils.defaultClient
            } catch (e: Throwable) {
                Log.w(TAG, "Unexpected exception getting headers $videoUrl", e)
                AppUtils.logException(e)
                return null
            }

            var call: Call? = null
            try {
                try {
                    val requestBuilder = Request.Builder()
                        .url(videoUrl)
                        .head()

                    // Caller headers are copied first; a Cookie from the cookie store is added
                    // only when the caller gave none or a blank one.
                    headers?.forEach { (key: String, value: String?) ->
                        value?.let { requestBuilder.header(key, it) }
                    }

                    var cookie = headers?.get("Cookie")
                    if (cookie.isNullOrBlank()) {
                        cookie = NetUtils.getCookie(videoUrl)
                        if (!cookie.isNullOrBlank()) {
                            requestBuilder.header("Cookie", cookie)
                        }
                    }
                    call = client.newCall(requestBuilder.build())

                    // Synchronous HEAD call, which is acceptable here because checkUrl runs this
                    // on the background scheduler.
                    val response = call.execute()
                    if (response.isSuccessful) {
                        val type = response.header("Content-Type")?.lowercase(Locale.getDefault())
                        if (type != null) {
                            if (MediaTypeUtils.isPlayableMedia(type, videoUrl) ||
                                isOctetStreamType(type, allowOctet)
                            ) {
                                var length = -1L
                                // A missing or malformed Content-Length leaves -1: "1048576" gives
                                // 1048576, while "abc" is logged and stays -1.
                                response.header("Content-Length")?.let {
                                    if (it.isNotEmpty()) {
                                        try {
                                            length = it.toLong()
                                        } catch (e: NumberFormatException) {
                                            Log.w(TAG, "Unable to parse content length", e)
                                            AppUtils.logException(
                                                Exception("Unable to parse $it", e)
                                            )
                                        }
                                    }
                                }
                                // Octet-stream responses are relabelled "video/mp4"; other
                                // playable types keep the lowercased Content-Type.
                                return buildResult(
                                    videoUrl, length,
                                    if (isOctetStreamType(type, allowOctet)) {
                                        "video/mp4"
                                    } else {
                                        type
                                    },
                                    title, referrer, extra, headers, "shouldPlay2"
                                )
                            }
                        }
                    }

                    // Reached after an unsuccessful response or a non-media type; the original
                    // url's extension can still make it playable.
                    if (isVideoUrl(videoUrl)) {
                        return buildResult(
                            videoUrl, -1L,
                            null, title, referrer, extra, headers, "shouldPlay3"
                        )
                    }

                    // OkHttp follows redirects, and the response's request holds the last url
                    // requested, so this is the redirect target.
                    val url = response.request.url.toUri()
                        ?: return null

                    // No redirect happened, and the original url was already rejected above, so
                    // there is nothing left to try.
                    if (url.toString() == videoUrl) {
                        return null
                    }

                    // A relative result is only reported; the check continues with it.
                    if (!url.isAbsolute) {
                        AppUtils.logException(Exception("Not absolute uri $url from $videoUrl"))
                    }

                    val urlStr = url.toString()
                    if (isVideoUrl(urlStr)) {
                        return buildResult(
                            urlStr, -1L, null,
                            title, referrer, extra, headers, "shouldPlay4"
                        )
                    } else {
                        // Has referer/cookies
                        if (videoUrl.contains("redirector.gdriveplayer.me")) {
                            if (!urlStr.contains("redirector.gdriveplayer.me")) {
                                // The redirected source gets fresh headers in place of the
                                // caller's: Referer is the original url, and Cookie comes from the
                                // original url's cookies when it has any.
                                val headers = mutableMapOf<String, String>()
                                headers["Referer"] = videoUrl
                                val cookie2 = NetUtils.getCookie(videoUrl)
                                if (!cookie2.isNullOrBlank())
                                    headers["Cookie"] = cookie2

                                return buildResult(
                                    urlStr, -1L, null,
                                    title, referrer, extra, headers, "shouldPlay4"
                                )
                            }
                        }
                    }
                } catch (e: IOException) {
                    Log.w(TAG, "Exception loading $videoUrl", e)
                } catch (e: ArrayIndexOutOfBoundsException) {
                    Log.w(TAG, "Exception loading $videoUrl", e)
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "Exception loading $videoUrl", e)
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "Exception loading $videoUrl", e)
                } catch (e: Throwable) {
                    // Fall back to treating the url as an HLS playlist
                    if (lVideoUrl.contains(".m3u8") && lVideoUrl.contains("x-forwarded-for")) {
                        return buildResult(
                            videoUrl, -1L, "application/x-mpegurl",
                            title, referrer, extra, headers, "shouldPlay5"
                        )
                    }
                    Log.w(TAG, "Unexpected exception loading $videoUrl", e)
                    AppUtils.logException(e)
                } finally {
                    // Runs on every exit from the request block, including each successful return.
                    call?.cancel()
                }
            } catch (e: Throwable) {
                // Catches anything thrown by the inner catch or finally blocks, such as the
                // logging calls or call.cancel, so resolve returns null instead of throwing.
                Log.w(TAG, "Unexpected exception getting headers $videoUrl", e)
                AppUtils.logException(e)
            }

            return null
        }
    }
}
