package com.bratavex.mirroring.bigscreen

import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers the Google Storage bucket of each segment folder seen in page requests
 * (https://storage.googleapis.com/<bucket>/<folder>/<segment>), so a segment list that names only
 * its folder can be turned into full addresses.
 */
object SegmentPathResolver {
    private const val PREFIX = "https://storage.googleapis.com/"
    private val buckets = ConcurrentHashMap<String, String>()

    /** Records the bucket of a storage address; other addresses are ignored. */
    @JvmStatic
    fun register(url: String) {
        if (!url.startsWith(PREFIX)) return
        val parts = url.substring(PREFIX.length).split('/')
        if (parts.size >= 3 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
            buckets[parts[1]] = parts[0]
        }
    }

    /** The bucket seen for the folder, or null while none was seen. */
    @JvmStatic
    fun resolveBucket(folder: String?): String? = if (folder == null) null else buckets[folder]
}
