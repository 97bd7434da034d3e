/*
 * Holds one stored download: the file, source address, media type, page and request headers,
 * status, error text, and the added and updated times.
 */
package unnamed

import com.bratavex.mirroring.bigscreen.download.DownloadStatus
import com.bratavex.mirroring.bigscreen.download.DownloadMediaType

class LegacyDownloadItem(
    id: Long,
    val file: String,
    val url: String,
    val downloadType: DownloadMediaType,
    val webPageAddress: String?,
    val userAgent: String?,
    val referrer: String?,
    val status: DownloadStatus,
    val errorMessage: String?,
    val added: Long,
    val updated: Long,
)
