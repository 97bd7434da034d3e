/*
 * Gives the UI playlist data from the app's DAO and runs playlist changes off the main thread.
 * Reads are handed straight through from the DAO as LiveData, and one of them is paged. Each
 * Rx-based write wraps a single DAO call in Observable.fromCallable, runs it on the io scheduler
 * and switches to the main thread. It then sets the value of a new MutableLiveData, which the
 * method has already returned to the caller. shufflePlaylistItems is a suspend function that
 * rewrites item positions through the DAO's async calls.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.AppDao
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers

class PlaylistsListViewModel(application: Application) : AndroidViewModel(application)
{
    /****************************
     * PRIVATE FUNCTIONS
     ***************************/
    private val dao: AppDao
        get() = WebVideoCasterApplication.getDao()

    /****************************
     * PUBLIC FUNCTIONS
     ***************************/
    val playlists: LiveData<List<Playlist>>
        get() = dao.getPlaylistsLiveData()

    /**
     * Each read of this property builds a new LiveData with its own paging source, so callers
     * should read it once and keep the result.
     */
    val pagedPlaylists: LiveData<PagedList<Playlist>>
        get()
        {
            val factory: DataSource.Factory<Int, Playlist> = dao.getPlaylistsFactory()
            // Pages are loaded 50 playlists at a time.
            return LivePagedListBuilder(factory, 50).build()
        }

    fun getPlaylist(playlistId: Long): LiveData<Playlist> = dao.getPlaylistLiveData(playlistId)

    fun getPlaylistItems(playlistId: Long): LiveData<List<PlaylistItem>> = dao.getPlaylistItemsLiveData(playlistId)

    fun deletePlaylistItem(item: PlaylistItem): MutableLiveData<Boolean>
    {
        // This stays empty until the delete succeeds. On failure it is never set, so observers see
        // no value rather than false.
        val data = MutableLiveData<Boolean>()

        val observable = Observable.fromCallable {
            dao.deletePlaylistItemById(item.id)
            true
        }
        // Keeps the caller's stack trace alongside the original error
        val breadcrumb = BreadcrumbException()
        // Rethrowing inside onErrorResumeNext turns the failure into a CompositeException that
        // carries the original error and the breadcrumb's stack.
        observable.onErrorResumeNext { error: Throwable -> throw CompositeException(error, breadcrumb) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                data.value = true
            }

        return data
    }

    fun removeVideo(video: PlaylistItem): LiveData<Boolean>
    {
        val data = MutableLiveData<Boolean>()

        val observable = Observable.fromCallable {
            dao.deletePlaylistItem(video)
            true
        }
        // Created on the calling thread before subscribing, so its stack points at the caller
        // rather than an io worker.
        val breadcrumb = BreadcrumbException()
        observable.onErrorResumeNext { error: Throwable -> throw CompositeException(error, breadcrumb) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                data.value = true
            }

        return data
    }

    /**
     * Must be called from a coroutine; the DAO's async read and update calls are suspend points.
     */
    suspend fun shufflePlaylistItems(playlist: Playlist) {
        val items = dao.getPlaylistItemsAsync(playlist.id).toMutableList()
        items.shuffle()

        // Each position becomes the item's index after the shuffle. For example, [a, b, c]
        // shuffled to [c, a, b] gives c=0, a=1, b=2.
        for (item in items) {
            item.position = items.indexOf(item)
        }

        // All reordered items are written back in one update call.
        dao.updatePlaylistItemsAsync(*items.toTypedArray())
    }

    fun addPlaylistItemsToEnd(playlistItems: List<PlaylistItem>): LiveData<Boolean>
    {
        val data = MutableLiveData<Boolean>()

        val observable = Observable.fromCallable {
            // An empty list skips the DAO call, but the LiveData still reports true.
            if (playlistItems.isNotEmpty()) {
                dao.appendPlaylistItems(playlistItems)
            }
            return@fromCallable true
        }
        val breadcrumb = BreadcrumbException()
        observable.onErrorResumeNext { error: Throwable -> throw CompositeException(error, breadcrumb) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                data.value = true
            }
        return data
    }

    fun addPlaylist(playlist: Playlist): LiveData<Long>
    {
        val data = MutableLiveData<Long>()

        // The emitted value is the Long that insertPlaylist returns for the new row.
        val observable = Observable.fromCallable { dao.insertPlaylist(playlist) }
        val breadcrumb = BreadcrumbException()
        observable.onErrorResumeNext { error: Throwable -> throw CompositeException(error, breadcrumb) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                // Passes that Long to observers; nothing is emitted if the insert throws.
                data.value = it
            }

        return data
    }

    fun renamePlaylist(playlistId: Long, newName: String): MutableLiveData<Boolean>
    {
        val data = MutableLiveData<Boolean>()

        val observable = Observable.fromCallable {
            // Only the name column is passed by id, so the caller needs no Playlist object.
            dao.renamePlaylist(playlistId, newName)
            true
        }
        val breadcrumb = BreadcrumbException()
        observable.onErrorResumeNext { error: Throwable -> throw CompositeException(error, breadcrumb) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                data.value = true
            }
        return data
    }

    fun setAutoRemovePlayed(playlist: Playlist, checked: Boolean): MutableLiveData<Boolean>
    {
        val data = MutableLiveData<Boolean>()

        val observable = Observable.fromCallable {
            // The flag is written by id; the playlist object passed in is not modified.
            dao.setAutoRemovePlayed(playlist.id, checked)
            true
        }
        val breadcrumb = BreadcrumbException()
        observable.onErrorResumeNext { error: Throwable -> throw CompositeException(error, breadcrumb) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                data.value = true
            }
        return data
    }

    fun updateItems(vararg playlistItem: PlaylistItem): MutableLiveData<Boolean>
    {
        val data = MutableLiveData<Boolean>()

        val observable = Observable.fromCallable {
            // The vararg array is spread straight into the DAO, and an empty call still reports
            // true.
            dao.updatePlaylistItems(*playlistItem)
            true
        }
        val breadcrumb = BreadcrumbException()
        observable.onErrorResumeNext { error: Throwable -> throw CompositeException(error, breadcrumb) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                data.value = true
            }
        return data
    }

    fun deletePlaylist(playlist: Playlist): LiveData<Boolean>
    {
        val data = MutableLiveData<Boolean>()

        val observable = Observable.fromCallable {
            // Deletes by id only, so other fields of the passed playlist are ignored.
            dao.deletePlaylist(playlist.id)
            true
        }
        val breadcrumb = BreadcrumbException()
        observable.onErrorResumeNext { error: Throwable -> throw CompositeException(error, breadcrumb) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    data.value = true
                }
        return data
        }
}
