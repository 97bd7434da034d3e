package unnamed

import android.widget.ImageView
import com.mopub.nativeads.MoPubRecyclerAdapter

/** What the rows of the video list of a web page ask their screen to do with a video source. */
interface VideoActionListener {
    fun onQueueVideo(webVideo: WebVideo, videoURL: String)

    fun onSourceSelected(webVideo: WebVideo, selectedSource: WebVideo.OtherSource)

    fun onDownloadVideo(webVideo: WebVideo, videoURL: String)

    fun onPlayVideo(video: WebVideo, url: String, poster: ImageView)

    fun onPlayVideoBusy(video: WebVideo, url: String)

    fun getMoPubAdapter(): MoPubRecyclerAdapter?
}
