/*
 * Declares what a host application must supply to the cast helper: connection and playback state,
 * media metadata, URL resolution, UI prompts, cast-controller settings and subtitle lookup,
 * grouped by the section comments below. It extends AppUtils.AppUtilsApplication, so one object
 * serves both roles. In the shown code PhoneAudioPlayer reaches it through CastController.host and
 * calls resolveLocalPath first, then buildUrl only when that returns an empty path and the URL is
 * not a MediaProxy address.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import com.connectsdk.core.MediaInfo
import com.connectsdk.core.SubtitleInfo
import com.connectsdk.service.capability.MediaPlayer
import com.bratavex.mirroring.util.connectsdkhelper.ui.AutoStartMode
import io.reactivex.Observable
import io.reactivex.Single

interface PhoneAudioHost : AppUtils.AppUtilsApplication {
    val applicationContext: Context

    /**
     * The parameter is nullable, so implementations have to accept null for both adding and
     * removing.
     */
    fun addStatusListener(listener: StatusListener?)
    fun removeStatusListener(listener: StatusListener?)

    // device status
    val isConnected: Boolean
    suspend fun awaitConnection(): Boolean

    fun selectSubtitle(subtitleInfo: SubtitleInfo?)
    val tracks: List<SubtitleUrlAndTime>?
    val isSubtitleEnabled: Boolean
    val retryCount: Int
    val sessionId: String?

    // unified controls
    val isRunning: Boolean
    val isPaused: Boolean
    val isBuffering: Boolean
    val isSeeking: Boolean
    val isRepeating: Boolean
    val isFinished: Boolean
    suspend fun awaitPlayback(): Boolean
    val label: String
    /**
     * The getter must return a drawable resource id.
     */
    @get:DrawableRes val iconRes: Int
    var autoStartMode: AutoStartMode?
    val readyFlow: Observable<Boolean>
    /**
     * A Single yields at most one value, while readyFlow as an Observable may emit many.
     */
    val playingFlow: Single<Boolean>
    fun reset()
    fun startCasting(activity: Activity)
    /**
     * The Boolean result tells the caller whether this host consumed the activity result.
     */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean

    // metadata
    fun isAudioOnly(): Boolean
    /**
     * Returns the text synchronously, so callers must keep it off the main thread.
     */
    @WorkerThread
    fun loadSubtitleText(url: String): String
    val mediaTitle: String
    fun getSourceUrl(url: String): String?
    val displayName: String?
    fun isSupported(): Boolean
    fun isEnabled(): Boolean
    val duration: Long
    val playbackPosition: Long
    val bufferedPosition: Long

    // player controls
    val volume: Int
    fun isMuted(): Boolean
    fun seekTo(position: Long)

    // local stuff
    fun resolveLocalPath(uri: String): String
    /**
     * PhoneAudioPlayer passes the MediaInfo headers here and parses the returned string as a Uri
     * to stream from.
     */
    fun buildUrl(uri: String, headers: Map<String, String>): String?
    fun playMedia(player: MediaPlayer, mediaInfo: MediaInfo)

    // ui related
    fun showMessage(context: Context, message: String, callback: AnalyticsAndAdsInitializedListener, finishAfterwards: Boolean?)
    fun showDialog(activity: Activity, message: String, callback: DialogInterface.OnDismissListener, finishAfterDismiss: Boolean)
    fun showPicker(activity: Activity, callback: AnalyticsAndAdsInitializedListener)
    fun showNotification(context: Context, showStop: Boolean, loading: Boolean)
    val statusLiveData: LiveData<Int>
    fun showAdRemovalDialog(activity: Activity, onDismissListener: DialogInterface.OnDismissListener?)
    fun getInterstitialAdUnitId(): String?
    fun getAppTitle(): String?
    fun showError(error: Throwable)

    // cast controller
    /** Seconds of a skip backward. */
    val index: Int
    /** Seconds of a skip forward. */
    val port: Int
    fun isVisible(): Boolean
    fun isActive(): Boolean
    fun shouldReconnectLastDevice(): Boolean
    fun isVolumeSupported(): Boolean
    fun normalizeUrl(url: String): String
    fun resolveRemoteUrl(url: String): String

    // subtitles
    /** The user agent the online subtitle search identifies the app with. */
    fun getCredentials(): String?

    interface StatusListener {
        // The status is a bare Int; its meaning is set by the implementation.
        fun onStatus(status: Int, message: String)
        fun onFinished()
    }
}
