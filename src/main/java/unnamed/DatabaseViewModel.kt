/*
 * Gives the UI access to the played-media table through the DAO held by WebVideoCasterApplication:
 * searches return LiveData, and the other calls are suspend functions that must run inside a
 * coroutine.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.AppDao

class DatabaseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A getter rather than a stored field, so the DAO is fetched again on every call.
     */
    private val dao: AppDao get() = WebVideoCasterApplication.getDao()

    suspend fun clearHistory() {
        dao.deleteAllPlayedMedia()
    }

    fun observeItems(query: String): LiveData<List<PlaybackProgress>> {
        return dao.searchPlayedMedia(query)
    }

    suspend fun saveItem(item: PlaybackProgress) {
        dao.deletePlayedMedia(item)
    }
    suspend fun saveItemBatch(item: PlaybackProgress) {
        dao.insertPlayedMediaAsync(item)
    }
}
