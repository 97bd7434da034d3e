/*
 * Room entity for one download: its source URL, target file, media type, optional page address and
 * request headers, plus mutable progress state (status, error message, byte counts). Id is
 * generated on insert when left at 0, and added and updated default to the creation time.
 */
package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.bratavex.mirroring.bigscreen.download.DownloadStatus
import com.bratavex.mirroring.bigscreen.download.DownloadMediaType

@Entity
data class DownloadItem(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    var file: String,
    val url: String,
    val downloadType: DownloadMediaType,
    val webPageAddress: String? = null,
    val headers: Map<String, String>? = null,
    var status: DownloadStatus,
    var errorMessage: String? = null,
    var downloadedBytes: Long = 0,
    var totalBytes: Long? = null,
    val added: Long = System.currentTimeMillis(),
    var updated: Long = System.currentTimeMillis()
)
