package com.bratavex.mirroring.bigscreen.db

/**
 * A row of the legacy QUEUE table, read once to move the old queue into a playlist.
 */
data class QueueItem(
    val title: String?,
    val id: Long,
    val address: String,
    val smallImage: String?,
    val largeImage: String?,
    val fileName: String?,
    val listTitle: String?,
    val videoSize: AppDatabase.VideoSize?,
    val webPageAddress: String?,
    val userAgent: String?,
    val referrer: String?,
    val originHeader: String?,
    val secureUri: Boolean
)
