/*
 * Room data-access interface for a local database holding playback progress of played media,
 * playlists with their ordered items, download items and SAF root entries. Many queries come in
 * blocking, suspend and LiveData forms, plus a paging factory for playlists, so callers pick the
 * threading model. Default methods run several generated queries inside one @Transaction. Playlist
 * items are ordered by their integer position, which the append, next and previous helpers all
 * read and write. The update helpers for download items set the updated time before they write
 * each row.
 */
package com.bratavex.mirroring.bigscreen.db

import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import java.util.Locale
import unnamed.DownloadItem
import unnamed.Playlist
import unnamed.PlaylistItem
import unnamed.PlaybackProgress
import unnamed.SafRootEntity

@Dao
interface AppDao {

    // -------------------- PLAYED MEDIA --------------------

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlayedMediaAsync(vararg items: PlaybackProgress)

    /**
     * Blocking variant of the insert above; with REPLACE, a row whose primary key already exists
     * is overwritten instead of failing.
     */
    @WorkerThread
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPlayedMediaSync(vararg items: PlaybackProgress)

    @Transaction
    @Update
    fun updatePlaylistItems(vararg items: PlaylistItem)

    @Transaction
    @Update
    suspend fun updatePlaylistItemsAsync(vararg items: PlaylistItem)

    @Delete
    suspend fun deletePlayedMedia(playbackProgress: PlaybackProgress)

    /**
     * The caller must supply the LIKE pattern already uppercased and wrapped in wildcards; a row
     * matches if any of the four columns contains it, and results come newest-added first.
     */
    @Query("SELECT * FROM PlayedMedia WHERE UPPER(title) LIKE :query OR UPPER(videoAddress) LIKE :query OR UPPER(pageTitle) LIKE :query OR UPPER(webPageAddress) LIKE :query ORDER BY added DESC ")
    fun searchPlayedMediaByQuery(query: String): LiveData<List<PlaybackProgress>>

    fun searchPlayedMedia(query: String?): LiveData<List<PlaybackProgress>> {
        // Only ASCII a-z is uppercased, so other characters pass unchanged. For example, " cat "
        // becomes "%CAT%". A null query becomes "%%", which matches any row with at least one
        // non-null searched column.
        return searchPlayedMediaByQuery("%" + (query?.trim()?.map { if (it in 'a'..'z') it.uppercaseChar() else it }?.joinToString("") ?: "") + "%")
    }

    /**
     * Several rows can share one address; ordering by updated descending with LIMIT 1 returns the
     * most recently updated one.
     */
    @Query("SELECT * FROM PlayedMedia WHERE videoAddress=:videoAddress ORDER BY updated DESC LIMIT 1")
    fun getPlayedMediaByAddressLiveData(videoAddress: String): LiveData<PlaybackProgress>

    @WorkerThread
    @Query("SELECT * FROM PlayedMedia WHERE videoAddress=:videoAddress ORDER BY updated DESC LIMIT 1")
    fun getPlayedMediaByAddress(videoAddress: String): PlaybackProgress?

    @Query("SELECT * FROM PlayedMedia WHERE videoAddress=:videoAddress ORDER BY updated DESC LIMIT 1")
    suspend fun getPlayedMediaByAddressAsync(videoAddress: String): PlaybackProgress?

    @Query("SELECT * FROM PlayedMedia WHERE webPageAddress=:webPageAddress ")
    suspend fun getPlayedMediaByWebPage(webPageAddress: String): List<PlaybackProgress>?

    @Query("DELETE FROM PlayedMedia")
    suspend fun deleteAllPlayedMedia()

    /**
     * Counts rows whose lastPosition is above 60000 or whose duration is negative; the LiveData
     * variant below uses the same filter.
     */
    @Query("SELECT count(*) FROM PlayedMedia WHERE lastPosition > 60000 OR duration < 0")
    suspend fun countPlayedMedia(): Int

    @Query("SELECT count(*) FROM PlayedMedia WHERE lastPosition > 60000 OR duration < 0")
    fun countPlayedMediaLiveData(): LiveData<Int>


    // -------------------- PLAYLISTS & ITEMS --------------------

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPlaylist(playlist: Playlist): Long

    /**
     * This query removes only the playlist row; its PlaylistItem rows are not deleted here.
     */
    @Query("DELETE from playlist where id = :id")
    fun deletePlaylist(id: Long)

    /**
     * Paging source over the same title-ordered rows as the LiveData query below.
     */
    @Query("SELECT * FROM playlist ORDER BY title ASC")
    fun getPlaylistsFactory(): DataSource.Factory<Int, Playlist>

    @Query("SELECT * FROM playlist ORDER BY title ASC")
    fun getPlaylistsLiveData(): LiveData<List<Playlist>>

    @Query("UPDATE Playlist SET title=:newName WHERE id = :id")
    fun renamePlaylist(id: Long, newName: String)

    @Query("UPDATE Playlist SET autoRemovePlayed=:checked WHERE id = :id")
    fun setAutoRemovePlayed(id: Long, checked: Boolean)


    @Query("SELECT * FROM playlist where id = :playlistID")
    fun getPlaylist(playlistID: Long): Playlist?

    @Query("SELECT * from playlist where id = :id LIMIT 1")
    fun getPlaylistLiveData(id: Long): LiveData<Playlist>

    /**
     * Inserts the items with the positions they already carry; appendPlaylistItems assigns those
     * positions first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPlaylistItems(playlistItems: List<PlaylistItem>)

    @Transaction
    fun appendPlaylistItems(playlistItems: List<PlaylistItem>) {
        // The playlist is taken from the first item, so an empty list throws and every item is
        // treated as belonging to that playlist. If the last position is 4, three new items get 5,
        // 6 and 7; an empty playlist starts at 0.
        var startsFrom = findLastPlaylistItem(playlistItems[0].playlistID)?.position?.plus(1) ?: 0
        for (i in playlistItems) {
            i.position = startsFrom++
        }
        insertPlaylistItems(playlistItems)
    }

    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID ORDER BY position ASC")
    fun getPlaylistItemsLiveData(playlistID: Long): LiveData<List<PlaylistItem>>

    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID ORDER BY position ASC")
    suspend fun getPlaylistItemsAsync(playlistID: Long): List<PlaylistItem>

    /**
     * Returns the item with the highest position, or null for an empty playlist.
     */
    @Query("SELECT * FROM PlaylistItem WHERE playlistID = :playlistID ORDER BY position DESC LIMIT 1  ")
    fun findLastPlaylistItem(playlistID: Long): PlaylistItem?

    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID AND id=:id ")
    fun findPlaylistItem(playlistID: Long, id: Long): PlaylistItem?

    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID AND id=:id ")
    suspend fun findPlaylistItemAsync(playlistID: Long, id: Long): PlaylistItem?

    @Transaction
    fun getPreviousPlaylistItemByOffset(playlistId: Long, id: Long): PlaylistItem? =
            findPlaylistItem(playlistId, id)?.let { findPreviousPlaylistItem(playlistId, it.position) }

    /**
     * Picks the greatest position below the given one, so it returns null at the first item. The
     * wrapper above also returns null when the current id is not found.
     */
    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID AND position<:position ORDER BY position DESC LIMIT 1")
    fun findPreviousPlaylistItem(playlistID: Long, position: Int): PlaylistItem?

    // An unknown current item starts from the beginning of the playlist
    @Transaction
    fun getNextPlaylistItem(playlistId: Long, id: Long): PlaylistItem? =
            findNextPlaylistItem(playlistId, findPlaylistItem(playlistId, id)?.position ?: -1)


    /**
     * Suspend form of getNextPlaylistItem. With positions 0, 1, 2 and the current item at 1, it
     * returns the item at 2. An unknown id gives -1, so the lowest non-negative position is
     * returned.
     */
    @Transaction
    suspend fun getNextPlaylistItemAsync(playlistId: Long, id: Long): PlaylistItem? =
            findNextPlaylistItem(playlistId, findPlaylistItemAsync(playlistId, id)?.position ?: -1)

    /**
     * Returns null when the given position is the last one.
     */
    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID AND position>:position ORDER BY position ASC LIMIT 1")
    fun findNextPlaylistItem(playlistID: Long, position: Int): PlaylistItem?

    @Query("DELETE from PlaylistItem where id = :id")
    fun deletePlaylistItemById(id: Long)

    /**
     * Matches the row by the item's primary key.
     */
    @Delete
    fun deletePlaylistItem(item: PlaylistItem)

    @Query("DELETE FROM PlaylistItem")
    suspend fun deleteAllPlaylistItems()

    @Query("DELETE FROM Playlist")
    suspend fun deleteAllPlaylists()

    @Transaction
    suspend fun deleteAllPlaylistsAndItemsAsync() {
        // Items are cleared before playlists, and both deletes run in one transaction.
        deleteAllPlaylistItems()
        deleteAllPlaylists()
    }

    // ----------------- DOWNLOAD ITEMS -------------------------------------
    @Query("SELECT * FROM DownloadItem ORDER BY added DESC")
    fun getDownloadItemsLiveData(): LiveData<List<DownloadItem>>

    /**
     * Items with an existing primary key replace the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownloadItems(vararg items: DownloadItem?)

    @Query("SELECT * FROM DownloadItem where id = :id")
    suspend fun getDownloadItemAsync(id: Long): DownloadItem?

    @Update
    suspend fun updateDownloadItem(downloadItem: DownloadItem?)

    /**
     * Each item is stamped with its own current time just before its update.
     */
    @Transaction
    suspend fun updateDownloadItems(vararg items: DownloadItem) {
        for (item in items) {
            item.updated = System.currentTimeMillis()
            updateDownloadItem(item)
        }
    }

    /**
     * Stamps the time and records totalBytes on the passed object, then writes the whole row.
     */
    @Transaction
    suspend fun updateDownloadItemWithTime(item: DownloadItem, totalBytes: Long) {
        item.updated = System.currentTimeMillis()
        item.totalBytes = totalBytes
        updateDownloadItem(item)
    }

    @Query("SELECT * FROM DownloadItem ORDER BY added DESC")
    suspend fun getDownloadItemsAsync(): List<DownloadItem>

    /**
     * Emits null while no row has this id.
     */
    @Query("SELECT * FROM DownloadItem where id = :id")
    fun observeDownloadItem(id: Long): LiveData<DownloadItem?>?

    @Delete
    suspend fun deleteDownloadItems(vararg items: DownloadItem?): Int

    @Query("DELETE FROM DownloadItem")
    suspend fun deleteAllDownloadItems()

    //----------------------------- SAF_Root -----------------------------

    @Query("SELECT * FROM SAF_Root ORDER BY title ASC")
    fun getSafRootsLiveData(): LiveData<List<SafRootEntity>>

    /**
     * Blocking variant of the title-ordered query above.
     */
    @Query("SELECT * FROM SAF_Root ORDER BY title ASC")
    fun getSafRoots(): List<SafRootEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSafRoot(safRoot: SafRootEntity)

    @Delete
    suspend fun deleteSafRoot(safRoot: SafRootEntity)

}
