package unnamed

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocalActivityViewModel : ViewModel() {

    fun observeShortcuts(): LiveData<List<SafRootEntity>> {
        return WebVideoCasterApplication.getDao().getSafRootsLiveData()
    }

    suspend fun loadShortcuts(): List<SafRootEntity> {
        return WebVideoCasterApplication.getDao().getSafRoots()
    }

    fun removeSAFShortcut(shortcut: SafRootEntity) {
        CoroutineScope(Dispatchers.Default).launch {
            WebVideoCasterApplication.getDao().deleteSafRoot(shortcut)
        }
    }

    suspend fun addSAFShortcut(uri: Uri, shortcutName: String) {
        val root = SafRootEntity(shortcutName, uri.toString())
        WebVideoCasterApplication.getDao().insertSafRoot(root)
    }
}
