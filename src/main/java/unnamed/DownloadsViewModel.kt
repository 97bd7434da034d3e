/*
 * Passes download items to the DAO returned by WebVideoCasterApplication.getDao(). Inserts and
 * updates run on new IO-dispatcher coroutines that the caller does not wait for. Removal is a
 * suspend call the caller awaits, and the list is exposed as LiveData.
 */
package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadsViewModel  : ViewModel()  {



    /**
     * The coroutine scope is created for this call alone and is not tied to the ViewModel, so the
     * insert can finish after the ViewModel is cleared. No result or error comes back to the
     * caller.
     */
    fun addDownloadItem(downloadItem: DownloadItem) {
        CoroutineScope(Dispatchers.IO).launch {
            WebVideoCasterApplication.getDao().insertDownloadItems(downloadItem)
        }
    }


    /**
     * Runs on the caller's dispatcher and returns true only if the DAO reports more than zero
     * deleted rows.
     */
    suspend fun removeDownload(downloadItem: DownloadItem) : Boolean =
        WebVideoCasterApplication.getDao().deleteDownloadItems(downloadItem) > 0

    fun getDownloads() : LiveData<List<DownloadItem>> = WebVideoCasterApplication.getDao().getDownloadItemsLiveData()

    fun updateDownloadItem(downloadItem: DownloadItem) {
        CoroutineScope(Dispatchers.IO).launch {
            WebVideoCasterApplication.getDao().updateDownloadItems(downloadItem)
        }
    }

}
