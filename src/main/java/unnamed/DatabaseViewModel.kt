package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.AppDao

class DatabaseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The dao is fetched from the application on every access rather than held by the view model.
     */
    private val dao: AppDao get() = WebVideoCasterApplication.getDao()

    suspend fun clearHistory() {
        dao.deleteAllPlayedMedia()
    }

    fun observeItems(query: String): LiveData<List<MediaItem3>> {
        return dao.searchPlayedMediaLiveData(query)
    }

    suspend fun saveItem(item: MediaItem3) {
        dao.deletePlayedMedia(item)
    }
    suspend fun saveItemBatch(item: MediaItem3) {
        dao.insertPlayedMediaAsync(item)
    }
}
