/*
 * Wraps url in a proxy URL with info's headers, then builds a stream URL carrying info's HLS
 * analysis.
 */
package com.bratavex.mirroring.bigscreen

import unnamed.ExtraInfoMediaInfo
import unnamed.HlsProxyServlet
import unnamed.UrlBuilder

suspend fun convertToTsCoroutine(
    url: String,
    info: ExtraInfoMediaInfo
): String {
    return HlsProxyServlet.buildStreamUrl(UrlBuilder.buildProxyUrl(url, info.headers, false, null), null, info.hlsAnalysis)
}
