package unnamed

import android.widget.ImageView
import com.mopub.nativeads.MoPubRecyclerAdapter

/**
 * What a local media list (videos, audios, images, explorer and folder rows) asks of its screen.
 * The list maps its row positions through the ad adapter, when there is one.
 */
interface ImageListListener {
    fun getAdAdapter(): MoPubRecyclerAdapter?

    /** Plays the item; the preview view is the row's thumbnail, kept for the playing screen. */
    fun onPlayVideo(video: WebVideo, fileUrl: String, previewView: ImageView)

    fun onAddToQueue(webVideo: WebVideo, videoURL: String)

    /** Plays the given source after choosing its subtitles. */
    fun onSourceSelected(video: WebVideo, source: WebVideo.OtherSource)

    fun onVideoMenuClick(video: WebVideo, fileUrl: String)

    fun onVideoLongClick(video: WebVideo, fileUrl: String)
}
