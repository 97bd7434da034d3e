/*
 * Turns each non-empty list of YouTube streams into one WebVideo, taking the thumbnail, title and
 * subtitles from the first stream and adding every stream as a source. The video is always flagged
 * with globoSource. It is then posted to the client from the weak reference and played unless that
 * client already holds an equal list. Without a client it goes to VideoManager as a proxy.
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
import unnamed.YoutubeStreamFetcher
import java.lang.ref.WeakReference

/**
 * Two client references are held: the direct one only adds default headers, while the weak one
 * decides where the result is posted.
 */
internal class YoutubeVideoSubscriber(
    private val fallbackTitle: String?,
    private val fallbackUrl: String?,
    private val pageUrl: String?,
    private val subtitlesEnabled: Boolean,
    private val videoChromeClient: VideoWebChromeClient?,
    private val videoChromeClientRef: WeakReference<VideoWebChromeClient?>,
    private val triggerPlayback: Boolean
    ) : Observer<List<YoutubeStreamFetcher.YoutubeVideo>> {

    override fun onSubscribe(disposable: Disposable) {}

    override fun onNext(objects: List<YoutubeStreamFetcher.YoutubeVideo>) {
        if (objects.isNotEmpty()) {
            val videos = mutableListOf<WebVideo>()

            val mTitle = objects[0].title
            val mThumbnail = objects[0].thumbnail

            val youtubeVideo = WebVideo(
                MediaInfo.MediaType.VIDEO,
                if (TextUtils.isEmpty(mThumbnail)) fallbackUrl else mThumbnail,
                true,
                pageUrl,
                if (TextUtils.isEmpty(mTitle)) fallbackTitle else mTitle,
                "yt"
            )

            youtubeVideo.subtitlesEnabled = subtitlesEnabled
            val subtitles = objects[0].subtitles
            // Subtitles from streams after the first are never read.
            if (subtitles != null && !subtitles.isEmpty()) {
                youtubeVideo.putSubtitles(subtitles)
            }

            for (vl in objects) {
                val videoSource = youtubeVideo.addSource(vl.url, vl.mime, -1L)
                videoChromeClient?.addDefaultHeaders(youtubeVideo, videoSource)
            }
            //Always require proxy
            youtubeVideo.globoSource = true

            videos.add(youtubeVideo)

            // The client is read after the sources are built, so if it was collected in the
            // meantime the video takes the proxy path even though headers may already have been
            // added.
            val client = videoChromeClientRef.get()
            if (client != null) {
                client.postVideos(pageUrl, videos)
                if (triggerPlayback) {
                    if (client.videoList != null && client.videoList == videos) {
                        Log.i(VideoWebChromeClient.LOG_TAG, "Ignoring video list because it was already triggered")
                    } else {
                        client.videoList = videos
                        client.postVideoPlayback(youtubeVideo, null)
                    }
                }
            } else {
                VideoManager.getInstance().addProxyVideo(youtubeVideo)
            }
        }
    }

    override fun onError(e: Throwable) {
        Log.w(VideoWebChromeClient.LOG_TAG, e)
        AppUtils.logException(Exception("youtube check", e))
    }

    override fun onComplete() {}
}
