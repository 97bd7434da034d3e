/*
 * Continues playback by delegating to the live-stream check, passing the same info, positions and
 * flag unchanged.
 */
package com.bratavex.mirroring.bigscreen

import androidx.appcompat.app.AppCompatActivity
import unnamed.ExtraInfoMediaInfo

suspend fun routeThroughPhoneCoroutine(
    activity: AppCompatActivity,
    info: ExtraInfoMediaInfo,
    startMs: Long,
    endMs: Long,
    flag: Boolean
) {
    MediaPlaybackHelper.startVideoCheckingIfLiveStream(activity, info, startMs, endMs, flag)
}
