package unnamed

import com.bratavex.mirroring.bigscreen.download.DownloadStatus
import com.bratavex.mirroring.bigscreen.download.MediaType2

class DownloadItem2(
    id: Long,
    val file: String,
    val url: String,
    val downloadType: MediaType2,
    val title: String?,
    val thumbnail: String?,
    val mimeType: String?,
    val status: DownloadStatus,
    val tag: String?,
    val downloadedBytes: Long,
    val totalBytes: Long,
)
