/*
 * Turns a video address into a queued download. The dialog asks first; on confirm, download builds
 * a QUEUED row naming a file in the public Downloads folder, creates that empty file on the IO
 * dispatcher, then inserts the row through the app's DAO.
 */
package unnamed

import android.app.Activity
import android.os.Environment
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.bigscreen.R
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.download.DownloadStatus
import com.bratavex.mirroring.bigscreen.download.DownloadMediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

object VideoDownloadHelper {
    /**
     * Queues the address as a download into the public Downloads folder. DownloadManager2 sees
     * the new QUEUED item and schedules its worker.
     */
    @JvmStatic
    fun download(activity: Activity, video: WebVideo, url: String, type: DownloadMediaType) {
        // The name comes from the url. When none is found, or it is blank, the fallback is
        // download_ followed by the current epoch milliseconds.
        val name = FileUtils.getFilenameFromString(url)?.takeIf { it.isNotBlank() }
            ?: ("download_" + System.currentTimeMillis())
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The headers are those of the video's source for this url, and stay null when findSource
        // finds none.
        val item = DownloadItem(
            file = File(dir, name).absolutePath,
            url = url,
            downloadType = type,
            webPageAddress = video.pageUrl,
            headers = video.findSource(url)?.getHeaders(),
            status = DownloadStatus.QUEUED
        )
        DownloadManager2.instance
        // This is a fresh main-dispatcher scope, not tied to the activity's lifecycle, so closing
        // the activity does not cancel the file creation or the insert.
        CoroutineScope(Dispatchers.Main).launch {
            // DownloadManager2 drops rows whose file is missing, so the empty file comes first.
            withContext(Dispatchers.IO) { dir.mkdirs(); File(item.file).createNewFile() }
            WebVideoCasterApplication.getDao().insertDownloadItems(item)
        }
    }

    /**
     * Asks before queueing the download of a video.
     */
    @JvmStatic
    fun showDownloadDialog(activity: Activity, video: WebVideo, url: String) {
        // The url is the dialog text. Only the positive button queues a download, as VIDEO; the
        // negative button has no callback.
        val dialog = MaterialDialog.Builder(activity)
            .title(R.string.download_video_title)
            .content(url)
            .positiveText(R.string.download_video_button)
            .negativeText(com.connectsdk.R.string.cancel_dialog_button)
            .onPositive { _, _ -> download(activity, video, url, DownloadMediaType.VIDEO) }
            .build()
        DialogHelper.tryShowDialog(dialog, activity)
    }
}
