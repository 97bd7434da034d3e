package com.bratavex.mirroring.bigscreen

import androidx.appcompat.app.AppCompatActivity
import unnamed.ExtraInfoMediaInfo

/**
 * flag comes before endMs here, in the same order loadVideoCheckingSubtitles takes them.
 */
suspend fun deviceSupportCoroutine(
    activity: AppCompatActivity,
    info: ExtraInfoMediaInfo,
    startMs: Long,
    flag: Boolean,
    endMs: Long
) {
    MediaPlaybackHelper.loadVideoCheckingSubtitles(activity, info, startMs, flag, endMs)
}
