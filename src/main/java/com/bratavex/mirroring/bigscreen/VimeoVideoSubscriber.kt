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
import unnamed.VideoItem
import unnamed.VideoManager
import java.lang.ref.WeakReference

/**
 * Builds a single VideoItem from a non-empty list of Vimeo links, adding one source per link and
 * recording each link's resolution. The item goes to the client if it is still alive, otherwise to
 * VideoManager as a proxy video.
 */
internal class VimeoVideoSubscriber(
    private val videoChromeClientRef: WeakReference<VideoWebChromeClient>,
    private val fallbackUrl: String,
    private val title: String?,
    private val pageUrl: String,
    private val fallbackTitle: String,
    private val subtitlesEnabled: Boolean,
    private val triggerPlayback: Boolean
) : Observer<List<VimeoVideoFetcher.VideoLink>> {

    override fun onSubscribe(disposable: Disposable) {}

    override fun onNext(vimeoVideos: List<VimeoVideoFetcher.VideoLink>) {
        if (vimeoVideos.isNotEmpty()) {
            val videos = mutableListOf<VideoItem>()

            val client = videoChromeClientRef.get()

            // Title and thumbnails come from the first link only. The list is known to be
            // non-empty here.
            val vimeoTitle = vimeoVideos[0].getTitle()
            val thumbs = vimeoVideos[0].getThumbnails()

            /**
             * Checks for null and empty values for the poster image.
             * */
            val posterUrl = if (thumbs != null && thumbs.isNotEmpty()) thumbs[0] else fallbackUrl

            val vimeoVideo = VideoItem(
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
                val type = vl.getMime()

                val videoSource = vimeoVideo.addSource(vl.getUrl(), type, -1L)
                if (client != null) {
                    client.applyRequestHeaders(vimeoVideo, videoSource)
                }

                val dimens = vl.getResolution()

                if (dimens != null) {
                    // Sizes are stored per source URL. Links with no resolution are skipped, so
                    // they leave no entry.
                    AppDatabase.saveVideoSize(vl.getUrl(), dimens.x, dimens.y, false)
                }

                // One disabled link is enough to mark the whole item isGlobo, and nothing resets
                // the flag afterwards.
                if (vl.isDisabled() && !vimeoVideo.isGlobo) {
                    vimeoVideo.isGlobo = true
                }
            }
            videos.add(vimeoVideo)

            if (client != null) {
                client.postVideos(pageUrl, videos)
                if (triggerPlayback) {
                    // When the client's current list already equals this one, playback is skipped,
                    // so a repeated emission does not restart it.
                    if (client.videoList != null && client.videoList == videos) {
                        Log.i(VideoWebChromeClient.TAG, "Ignoring video list because it was already triggered")
                    } else {
                        client.videoList = videos
                        client.playVideoItem(vimeoVideo, null)
                    }
                }
            } else {
                VideoManager.getInstance().addProxyVideo(vimeoVideo)
            }
        }
    }

    override fun onError(e: Throwable) {
        Log.w(VideoWebChromeClient.TAG, e)
        AppUtils.logException(Exception("vimeo", e))
    }

    override fun onComplete() {}
}
