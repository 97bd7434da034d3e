/*
 * Shows an OK dialog listing a media item's address, its mime type and, when positive, its
 * duration, titled with its title or else its file name.
 */
package unnamed

import android.app.Activity
import android.text.format.DateUtils
import androidx.appcompat.app.AlertDialog
import com.bratavex.android.utils.FileUtils

/** Shows what the app knows about a media item: its title, address, type and duration. */
object MediaInfoDialogs {
    @JvmStatic
    fun show(activity: Activity, info: ExtraInfoMediaInfo) {
        if (!UiUtils.isActivityAlive(activity)) {
            return
        }
        val lines = mutableListOf(info.url, info.mimeType)
        if (info.duration > 0) {
            // The duration is taken as milliseconds, so 125000 becomes 125 seconds and shows as
            // 2:05.
            lines.add(DateUtils.formatElapsedTime(info.duration / 1000))
        }
        // filterNotNull drops a missing address or mime type, so no blank line appears.
        AlertDialog.Builder(activity)
            .setTitle(info.title ?: FileUtils.getFilenameFromString(info.url))
            .setMessage(lines.filterNotNull().joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
