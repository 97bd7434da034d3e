/*
 * Maps integer status codes to download states, and fromCode scans every value for a match and
 * throws on an unknown code.
 */
package com.bratavex.mirroring.bigscreen.download

enum class DownloadStatus(val code: Int) {
    PAUSED(0),
    COMPLETE(1),
    FAILED(2),
    QUEUED(3),
    DOWNLOADING(4),
    WORK_SCHEDULED(5);

    companion object StatusLookup {
        fun fromCode(code: Int): DownloadStatus {
            DownloadStatus.values().forEach {
                if (it.code == code)
                    return it
            }
            // Any code outside 0 to 5, for example 6, ends up here.
            throw Exception("Got bad status code $code")
        }
    }
}
