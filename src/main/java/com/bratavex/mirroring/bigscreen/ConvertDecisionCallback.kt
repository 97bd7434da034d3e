/*
 * Turns each ConvertChoiceListener answer into a playback call. Each handler starts a fresh
 * coroutine on the main dispatcher and passes the same info, start and end positions and flag
 * along.
 */
package com.bratavex.mirroring.bigscreen

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ConvertChoiceListener
import unnamed.ExtraInfoMediaInfo

class ConvertDecisionCallback(
    private val info: ExtraInfoMediaInfo,
    private val url: String,
    private val activity: AppCompatActivity,
    private val startMs: Long,
    private val endMs: Long,
    private val flag: Boolean
) : ConvertChoiceListener {
    override fun onDontConvert() {
        CoroutineScope(Dispatchers.Main).launch {
            MediaPlaybackHelper.startVideoCheckingIfRouteThroughPhoneIsNeeded(activity, info, startMs, endMs, flag)
        }
    }

    /**
     * Only this path uses url; the other path plays from info alone.
     */
    override fun onConvert() {
        CoroutineScope(Dispatchers.Main).launch {
            MediaPlaybackHelper.convertToTSAndPlay(info, url, activity, startMs, endMs, flag)
        }
    }
}
