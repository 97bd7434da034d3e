package unnamed

import android.widget.ImageView
import com.mopub.nativeads.MoPubRecyclerAdapter

/** What the rows of the recent-videos list ask their screen to do with a played video. */
interface RecentVideosListener {
    /** The ad adapter wrapping the list, whose positions include ads; null without ads. */
    fun getAdapter(): MoPubRecyclerAdapter?

    fun renameVideo(video: PlaybackProgress, position: Int)

    fun remove(video: PlaybackProgress, position: Int)

    fun onSourceSelected(webVideo: WebVideo, source: WebVideo.OtherSource?)

    fun openUrl(url: String?)

    fun play(video: WebVideo, videoURL: String, poster: ImageView)

    fun replay(video: WebVideo, videoURL: String)

    fun onDownloadClick(webVideo: WebVideo, videoURL: String)

    fun onQuickDownload(webVideo: WebVideo, videoURL: String)
}
