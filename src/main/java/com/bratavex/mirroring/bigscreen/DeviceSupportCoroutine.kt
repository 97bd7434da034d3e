package com.bratavex.mirroring.bigscreen

import androidx.appcompat.app.AppCompatActivity
import unnamed.ExtraInfoMediaInfo

/**
 * flag comes before endMs here, in the same order loadSubtitlesAndPlay takes them.
 */
suspend fun deviceSupportCoroutine(
    activity: AppCompatActivity,
    info: ExtraInfoMediaInfo,
    startMs: Long,
    flag: Boolean,
    endMs: Long
) {
    loadSubtitlesAndPlay(activity, info, startMs, flag, endMs)
}
