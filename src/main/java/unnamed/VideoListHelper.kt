package unnamed

import android.app.Activity
import android.content.Intent
import com.bratavex.mirroring.bigscreen.videolist.VideoListActivity

object VideoListHelper {
    /**
     * Registers the videos under a new page tag and opens the video list for that tag, where the
     * user picks the source to cast.
     */
    @JvmStatic
    fun castVideos(activity: Activity, videos: List<WebVideo>) {
        val tag = VideoManager.VideoTag(System.currentTimeMillis())
        VideoManager.getInstance().addTag(tag)
        VideoManager.getInstance().addVideos(tag, videos)
        activity.startActivity(Intent(activity, VideoListActivity::class.java).putExtra("key.page.tag", tag.name))
    }
}
