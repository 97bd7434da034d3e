/*
 * Builds Glide thumbnail requests whose headers depend on the address. Also holds small
 * activity-level helpers that check a context's lifecycle and warn about battery optimization
 * during playback.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.annotation.WorkerThread
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.NetUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object PlaybackHelper {

    private var executor: ExecutorService = Executors.newCachedThreadPool()

    @JvmStatic
    @WorkerThread
    fun createThumbnailUrl(
        thumbnailAddress: String,
        useThumbnailAgent: Boolean
    ): GlideUrl {
        val builder: LazyHeaders.Builder = LazyHeaders.Builder()
        // Addresses served by MediaProxy get a fixed User-Agent when useThumbnailAgent is set. Any
        // other case, including a proxy address with the flag false, gets the app's User-Agent
        // plus any cookie stored for that address.
        if ((thumbnailAddress.contains(MediaProxy.serverUrl) ||
            thumbnailAddress.contains(MediaProxy.localUrl)) && useThumbnailAgent
        ) {
            builder.addHeader("User-Agent", "ibthumbnailrequest")
        } else {
            val userAgent: String? =
                AppUtils.appUtilsApplication.getUserAgent()
            if (null != userAgent) {
                builder.addHeader("User-Agent", userAgent)
            }
            val cookie = NetUtils.getCookie(thumbnailAddress)
            // A null or blank cookie adds no header.
            if (cookie?.isNotBlank() == true) {
                builder.addHeader("Cookie", cookie)
            }
        }

        val thumbnailLink: String = thumbnailAddress

        return GlideUrl(thumbnailLink, builder.build())
    }

    /**
     * Moves the header work onto Dispatchers.Default, in line with the WorkerThread mark on
     * createThumbnailUrl.
     */
    @JvmStatic
    suspend fun createThumbnailUrlSuspend(
        thumbnailAddress: String,
        useThumbnailAgent: Boolean
    ): GlideUrl {
        return withContext(Dispatchers.Default) {
            createThumbnailUrl(thumbnailAddress, useThumbnailAgent)
        }
    }

    /**
     * Finds out if a context is activity and is finishing or destroyed
     */
    @JvmStatic
    fun isContextAlive(context: Context): Boolean{
        // A context that is not an activity, such as the Application, always counts as alive.
        return (context !is Activity || (!context.isDestroyed && !context.isFinishing))
    }

    @JvmStatic
    fun showDozeWarning(activity: Activity) {
        // Shows the warning only when the doze pref is on and DebugFlags reports that the app is
        // not exempt from battery optimizations. Each attempt bumps a counter read with default 0,
        // so the first attempt stores 1.
        if (MirroringPrefs.getPrefs(activity).getBoolean("pref_doze_while_playing", false)
            && !DebugFlags.isIgnoringBatteryOptimizations(activity)) {
            AppUtils.logEvent("idle_mode_warning", "dialog_show_attempt", null)
            MirroringPrefs.savePrefInt(activity,
                "pref_count_doze_while_playing",
                MirroringPrefs.getPrefs(activity).getInt("pref_count_doze_while_playing",
                0) + 1)
            DozeWarningDialog.showDozeWarning(activity, true) { dialog: DialogInterface ->
                disableDozeWarning(activity, dialog)
            }
        }
    }

    /**
     * Removing the key makes the getBoolean check fall back to false, so the warning stops until
     * the pref is set again.
     */
    private fun disableDozeWarning(activity: Activity, dialog: DialogInterface) {
        MirroringPrefs.removePref(activity, "pref_doze_while_playing")
    }
}
