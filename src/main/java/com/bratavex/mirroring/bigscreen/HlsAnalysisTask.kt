/*
 * Runs on a worker thread to inspect an HLS playlist before playback. It resolves info.url, routes
 * it through the proxy when it is not already a proxy URL, and fetches the playlist with any
 * headers recorded for that request. The result is stored in info.hlsAnalysis. Whether or not the
 * fetch fails with an I/O error, playback is handed to the UI thread and the connect dialog is
 * dismissed.
 */
package com.bratavex.mirroring.bigscreen

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.bratavex.android.utils.DialogHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ExtraInfoMediaInfo
import unnamed.HlsPlaylistProxy
import unnamed.HlsProxyServlet
import unnamed.UiUtils
import unnamed.UrlBuilder
import unnamed.VideoAddressHelper
import java.io.IOException

class HlsAnalysisTask(
    private val info: ExtraInfoMediaInfo,
    private val activity: AppCompatActivity,
    private val startMs: Long,
    private val endMs: Long,
    private val flag: Boolean
) : Runnable {

    override fun run() {
        Thread.currentThread().name = "analyze"

        try {
            var resolved: String = VideoAddressHelper.resolveUrl(info.url)

            // Build proxy URL if not already a proxy URL
            if (!resolved.startsWith(UrlBuilder.getServerPlusPrefix())) {
                resolved = UrlBuilder.buildProxyUrl(resolved, info.headers, true, null)
            }

            // Headers of the request recorded for this URL, if any
            val headers = info.requestTracker()?.findRequest(resolved)?.requestHeaders()

            // Fetch playlist through proxy to analyze
            val analysis = HlsPlaylistProxy.inspectPlaylist(resolved, headers)

            // Stored before the URL check so later playback steps see the analysis even when
            // info.url is left unchanged.
            info.hlsAnalysis = analysis

            // Tests the original info.url, not resolved, so a URL that was only proxied above
            // leaves info.url as it was; only an existing servlet proxy URL is rebuilt with the
            // analysis.
            if (info.url.startsWith(HlsProxyServlet.getServerPlusPrefix())) {
                // Build new proxy URL with HLS analysis
                val newProxyUrl =
                    HlsProxyServlet.buildStreamUrl(resolved, info.headers, analysis)
                info.url = newProxyUrl
            }

            startPlayback()
        } catch (e: IOException) {
            Log.w(tag, e)
            // Only IOException is caught: playback still starts, with info.hlsAnalysis untouched,
            // while any other exception skips playback but still reaches the finally block.
            startPlayback()
        } finally {
            // Runs on every exit path, even after launchVideoStart has already dismissed the same
            // dialog.
            DialogHelper.dismissDialogAsync(connectDialog)
        }
    }

    private fun startPlayback() {
        UiUtils.runOnUiThread {
            launchVideoStart(activity, info, startMs, endMs, flag)
        }
    }

    private fun launchVideoStart(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        startMs: Long,
        endMs: Long,
        checkTitle: Boolean
    ) {
        DialogHelper.dismissDialogAsync(connectDialog)
        CoroutineScope(Dispatchers.Main).launch {
            startVideoFirstWarning(activity, info, startMs, endMs, checkTitle)
        }
    }
}
