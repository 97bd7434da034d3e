/*
 * Pairs each media kind with an integer code and a wildcard MIME type; fromCode maps a code back
 * to its constant by scanning values() in declaration order.
 */
package com.bratavex.mirroring.bigscreen.download

enum class DownloadMediaType(val code: Int, val mimeType: String) {
    VIDEO(0, "video/*"),
    IMAGE(1, "image/*"),
    AUDIO(2, "audio/*");

    companion object TypeLookup {
        /**
         * Only codes 0, 1 and 2 map to a type; anything else throws.
         */
        fun fromCode(code: Int): DownloadMediaType {
            DownloadMediaType.values().forEach {
                if (code == it.code)
                    return it
            }
            throw Exception("Bad type")
        }
    }
}
