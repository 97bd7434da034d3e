/*
 * Builds one WebVideo from each non-empty emitted list of Vimeo links, taking the image and name
 * from the first link and adding every link as a source. Each link's resolution, when known, is
 * saved through AppDatabase keyed by the link URL. The video is then posted to the weakly held
 * client and played once per distinct list. When the client is gone, it is handed to VideoManager
 * as a proxy instead.
 */
package com.bratavex.mirroring.bigscreen

import android.graphics.Point
import android.text.TextUtils
import android.util.Log
import com.connectsdk.core.MediaInfo
import com.bratavex.android.utils.VimeoVideoFetcher
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import unnamed.AppUtils
import io.reactivex.disposables.Disposable
import io.reactivex.Observer
import unnamed.WebVideo
import unnamed.VideoManager
import java.lang.ref.WeakReference

/**
 * Builds a single WebVideo from a non-empty list of Vimeo links, adding one source per link and
 * recording each link's resolution. The item goes to the client if it is still alive, otherwise to
 * VideoManager as a proxy video.
 */
internal class VimeoVideoSubscriber(
    private val videoChromeClientRef: WeakReference<VideoWebChromeClient?>,
    private val fallbackUrl: String?,
    private val title: String?,
    private val pageUrl: String?,
    private val fallbackTitle: String?,
    private val subtitlesEnabled: Boolean,
    private val triggerPlayback: Boolean
) : Observer<List<VimeoVideoFetcher.VideoLink>> {

    override fun onSubscribe(disposable: Disposable) {}

    override fun onNext(vimeoVideos: List<VimeoVideoFetcher.VideoLink>) {
        if (vimeoVideos.isNotEmpty()) {
            val videos = mutableListOf<WebVideo>()

            val client = videoChromeClientRef.get()

            // Only the first link's title and thumbnails are read; the other links contribute just
            // their sources, sizes and flags.
            val vimeoTitle = vimeoVideos[0].title
            val thumbs = vimeoVideos[0].thumbnails

            /**
             * Checks for null and empty values for the poster image.
             * */
            val posterUrl = if (thumbs != null && thumbs.isNotEmpty()) thumbs[0] else fallbackUrl

            // A first link with an empty title and no thumbnails gives fallbackTitle and
            // fallbackUrl here, and a null title falls back to pageUrl.
            val vimeoVideo = WebVideo(
                MediaInfo.MediaType.VIDEO,
                posterUrl,
                true,
                title ?: pageUrl,
                if (TextUtils.isEmpty(vimeoTitle)) {
                    fallbackTitle
                } else {
                    vimeoTitle
                },
                "vimeo"
            )
            vimeoVideo.subtitlesEnabled = subtitlesEnabled

            for (vl in vimeoVideos) {
                val type = vl.mime

                val videoSource = vimeoVideo.addSource(vl.url, type, -1L)
                if (client != null) {
                    client.addDefaultHeaders(vimeoVideo, videoSource)
                }

                val dimens = vl.resolution

                if (dimens != null) {
                    // Runs for every link that has a resolution, whether or not a client exists.
                    AppDatabase.saveVideoSize(vl.url, dimens.x, dimens.y, false)
                }

                // Set once any link is disabled and not cleared for the rest of the loop.
                if (vl.isDisabled && !vimeoVideo.globoSource) {
                    vimeoVideo.globoSource = true
                }
            }
            videos.add(vimeoVideo)

            if (client != null) {
                client.postVideos(pageUrl, videos)
                if (triggerPlayback) {
                    // A list equal to the one already stored on the client is only logged, so the
                    // same videos do not start playback twice. Equality rests on how WebVideo
                    // defines equals.
                    if (client.videoList != null && client.videoList == videos) {
                        Log.i(VideoWebChromeClient.LOG_TAG, "Ignoring video list because it was already triggered")
                    } else {
                        client.videoList = videos
                        client.postVideoPlayback(vimeoVideo, null)
                    }
                }
            } else {
                VideoManager.getInstance().addProxyVideo(vimeoVideo)
            }
        }
    }

    override fun onError(e: Throwable) {
        Log.w(VideoWebChromeClient.LOG_TAG, e)
        AppUtils.logException(Exception("vimeo", e))
    }

    override fun onComplete() {}
}
