/*
 * Receives the outcome of a subtitle lookup and continues playback in a new main-dispatcher
 * coroutine. An error or a null format both fall back to the TS-conversion check without
 * subtitles. A non-null format goes to startVideoWithSubtitle together with the content.
 */
package com.bratavex.mirroring.bigscreen

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.connectsdk.core.MediaInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ExtraInfoMediaInfo
import unnamed.SubtitlesManager
import unnamed.getLogTag

class SubtitleCallback(
    private val activity: AppCompatActivity,
    private val info: ExtraInfoMediaInfo,
    private val startMs: Long,
    private val endMs: Long,
    private val flag: Boolean
) : SubtitlesManager.SubtitleListener {

    override fun onError(t: Throwable) {
        Log.w(getLogTag(), "Error getting subtitle", t)
        // Continue with playback even if subtitles fail
        CoroutineScope(Dispatchers.Main).launch {
            // On failure, playback starts without a subtitle.
            MediaPlaybackHelper.startVideoCheckingIfTSConvertNeeded(activity, info, startMs, endMs, flag)
        }
    }

    override fun onSubtitleSelected(subtitleContent: String?, format: String?, hasTitle: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            // Format alone picks the path: subtitleContent may still be null when format is set,
            // and is passed on as it is.
            if (format == null) return@launch MediaPlaybackHelper.startVideoCheckingIfTSConvertNeeded(activity, info, startMs, endMs, flag)
            MediaPlaybackHelper.startVideoWithSubtitle(
                activity,
                format,
                subtitleContent,
                true,
                info,
                startMs,
                endMs,
                flag
            )
        }
    }

    /**
     * Returns the same info object that the playback calls receive, as the MediaInfo it extends.
     */
    override fun getMediaInfo(): MediaInfo {
        return info
    }
}
