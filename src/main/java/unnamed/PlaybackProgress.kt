package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One played video or audio (table PlayedMedia): where playback stopped, how long it is and
 * where it came from. The recent-videos list and resume-at-position read it back by address.
 */
@Entity(tableName = "PlayedMedia")
data class PlaybackProgress(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    var title: String?,
    val videoAddress: String,
    val mimeType: String?,
    val headers: Map<String, String>?,
    @ColumnInfo(name = "secureURI")
    val isSecureUri: Boolean,
    var poster: String?,
    val pageTitle: String?,
    val webPageAddress: String?,
    var lastPosition: Long,
    var duration: Long,
    var lastPlayed: Long,
    var subtitleFile: String?,
    val added: Long = System.currentTimeMillis(),
    var updated: Long = System.currentTimeMillis()
) {
    companion object {
        /** The request headers a later replay needs; missing values are left out. */
        @JvmStatic
        fun createHeaders(userAgent: String?, referer: String?, origin: String?): Map<String, String> {
            val headers = HashMap<String, String>()
            if (userAgent != null) headers["User-Agent"] = userAgent
            if (referer != null) headers["Referer"] = referer
            if (origin != null) headers["Origin"] = origin
            return headers
        }
    }
}
