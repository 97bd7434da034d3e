/*
 * Builds one WebVideo from each non-empty emitted list of links, adding every link as a source
 * with its own type. Each source gets the client's default headers. The video is posted to the
 * weakly held client as a one-item list, and with triggerPlayback set it is played unless the
 * client's stored list already equals this one. Without a client it goes to VideoManager as a
 * proxy, and errors are only logged and reported.
 */
package com.bratavex.mirroring.bigscreen

import android.util.Log
import com.connectsdk.core.MediaInfo
import unnamed.AppUtils
import io.reactivex.disposables.Disposable
import io.reactivex.Observer
import unnamed.WebVideo
import unnamed.VideoManager
import unnamed.VimeoLinks
import java.lang.ref.WeakReference

/**
 * Turns a non-empty list of Dailymotion links into a single WebVideo with one source per link.
 * The item goes to the client if it is still alive, otherwise to VideoManager as a proxy video.
 */
internal class DailyMotionVideoSubscriber(
    private val videoChromeClientRef: WeakReference<VideoWebChromeClient?>,
    private val url: String?,
    private val title: String?,
    private val pageUrl: String?,
    private val poster: String?,
    private val subtitlesEnabled: Boolean,
    private val triggerPlayback: Boolean
) : Observer<List<VimeoLinks.VideoLink>> {
    /**
     * No handle to the subscription is kept, so this observer cannot cancel it.
     */
    override fun onSubscribe(disposable: Disposable) {}

    override fun onNext(dailyMotionVideos: List<VimeoLinks.VideoLink>) {
        if (dailyMotionVideos.isNotEmpty()) {
            val client = videoChromeClientRef.get()
            val videos = mutableListOf<WebVideo>()
            // The page URL stands in as the title when none was given.
            val dailyMotionVideo = WebVideo(
                MediaInfo.MediaType.VIDEO,
                url,
                true,
                title ?: this.pageUrl,
                poster,
                "dailymotion"
            )
            dailyMotionVideo.subtitlesEnabled = subtitlesEnabled

            for (vl in dailyMotionVideos) {
                val type = vl.type

                val videoSource = dailyMotionVideo.addSource(vl.url, type, -1L)
                // When the client is gone, the sources are added without default headers.
                client?.addDefaultHeaders(dailyMotionVideo, videoSource)

                // The flag turns true as soon as any link is private and is not reset for this
                // video.
                if (vl.isPrivate && !dailyMotionVideo.globoSource) {
                    dailyMotionVideo.globoSource = true
                }
            }
            videos.add(dailyMotionVideo)

            if (client != null) {
                client.postVideos(pageUrl, videos)
                if (triggerPlayback) {
                    // The check uses List equality, so it depends on how WebVideo defines equals.
                    // A match only logs and skips playback.
                    if (client.videoList != null && client.videoList == videos) {
                        Log.i(VideoWebChromeClient.LOG_TAG, "Ignoring video list because it was already triggered")
                    } else {
                        client.videoList = videos
                        client.postVideoPlayback(dailyMotionVideo, null)
                    }
                }
            } else {
                VideoManager.getInstance().addProxyVideo(dailyMotionVideo)
            }
        }
    }

    override fun onError(e: Throwable) {
        Log.w(VideoWebChromeClient.LOG_TAG, e)
        AppUtils.logException(Exception("dailymotion", e))
    }

    override fun onComplete() {}
}
