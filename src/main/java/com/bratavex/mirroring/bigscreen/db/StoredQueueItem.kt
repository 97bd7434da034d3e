package com.bratavex.mirroring.bigscreen.db

/**
 * A row of the legacy PLAYHISTORY table, read once to move the play history into Room.
 */
data class StoredQueueItem(
    val title: String?,
    val id: Long,
    val address: String,
    val smallImage: String?,
    val largeImage: String?,
    val fileName: String?,
    val listTitle: String?,
    val lastPlayed: Long,
    val lastPosition: Int,
    val duration: Int,
    val videoSize: AppDatabase.VideoSize?,
    val webPageAddress: String?,
    val selected: Boolean,
    val userAgent: String?,
    val referrer: String?,
    val originHeader: String?,
    val secureUri: Boolean
)
