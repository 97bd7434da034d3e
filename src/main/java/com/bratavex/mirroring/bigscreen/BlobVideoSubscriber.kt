/*
 * Turns each emitted non-empty HLS playlist string into a WebVideo with that string as its only
 * source, tagged "vimeo". If the weakly held client still exists, the video is posted to it and,
 * when triggerPlayback is set, also played. Otherwise it goes to VideoManager as a proxy video.
 */
package com.bratavex.mirroring.bigscreen

import android.text.TextUtils
import android.util.Log
import com.connectsdk.core.MediaInfo
import unnamed.AppUtils
import io.reactivex.disposables.Disposable
import io.reactivex.Observer
import unnamed.WebVideo
import unnamed.VideoManager
import java.lang.ref.WeakReference

/**
 * Wraps a single playlist string in a WebVideo with exactly one HLS source.
 */
internal class BlobVideoSubscriber(
    private val videoChromeClientRef: WeakReference<VideoWebChromeClient?>,
    private val url: String?,
    private val title: String?,
    private val poster: String?,
    private val subtitlesEnabled: Boolean,
    private val triggerPlayback: Boolean
) : Observer<String> {

    override fun onSubscribe(disposable: Disposable) {}

    override fun onNext(m3u8: String) {
        // An empty or null string produces nothing, not even a log entry.
        if (!TextUtils.isEmpty(m3u8)) {
            // The client is looked up once per emission, so if it has been collected since
            // subscription this video takes the proxy path.
            val client = videoChromeClientRef.get()

            val blobVideo = WebVideo(
                MediaInfo.MediaType.VIDEO,
                url,
                true,
                title,
                poster,
                "vimeo"
            )
            blobVideo.subtitlesEnabled = subtitlesEnabled

            val videoSource =
                blobVideo.addSource(m3u8, "application/x-mpegurl", -1L)

            if (client != null) {
                client.postVideo(blobVideo)
                if (triggerPlayback) {
                    // Playback starts on the exact source just added rather than leaving the
                    // client to pick one.
                    client.postVideoPlayback(blobVideo, videoSource)
                }
            } else {
                VideoManager.getInstance().addProxyVideo(blobVideo)
            }
        }
    }

    override fun onError(e: Throwable) {
        Log.w(VideoWebChromeClient.LOG_TAG, e)
        AppUtils.logException(Exception("blobvideo $title", e))
    }

    override fun onComplete() {}
}
