/*
 * Gives the UI access to the stored SAF root shortcuts through the app's DAO, both as observable
 * LiveData and as a one-shot suspend load, and lets it add or remove them. Reads and inserts
 * switch to the IO dispatcher. Deletion is launched without waiting on the Default dispatcher, so
 * callers get no signal when it completes.
 */
package unnamed

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalActivityViewModel : ViewModel() {

    fun observeShortcuts(): LiveData<List<SafRootEntity>> {
        return WebVideoCasterApplication.getDao().getSafRootsLiveData()
    }

    // The blocking DAO calls run on the IO dispatcher, since Room refuses the main thread.
    suspend fun loadShortcuts(): List<SafRootEntity> = withContext(Dispatchers.IO) {
        WebVideoCasterApplication.getDao().getSafRoots()
    }

    fun removeSAFShortcut(shortcut: SafRootEntity) {
        // The new scope is not tied to the ViewModel, so the delete keeps running even after the
        // ViewModel is cleared.
        CoroutineScope(Dispatchers.Default).launch {
            WebVideoCasterApplication.getDao().deleteSafRoot(shortcut)
        }
    }

    suspend fun addSAFShortcut(uri: Uri, shortcutName: String) {
        // The entity is built with the display name first and the URI stored as its string form.
        val root = SafRootEntity(shortcutName, uri.toString())
        withContext(Dispatchers.IO) { WebVideoCasterApplication.getDao().insertSafRoot(root) }
    }
}
