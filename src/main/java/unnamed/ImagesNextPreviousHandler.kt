/*
 * Copies column 0 of every cursor row into paths and keeps a position in that list, starting at
 * the given index. next and previous move one step and return the path there as a WebVideo that
 * uses this handler as its queue.
 */
package unnamed

import android.database.Cursor

class ImagesNextPreviousHandler(cursor: Cursor, index: Int) : WebVideo.PlaybackQueue {
    val paths: MutableList<String> = ArrayList()
    private var index: Int

    init {
        this.index = index
        cursor.moveToFirst()
        do {
            val path = cursor.getString(0)
            paths.add(path)
        } while (cursor.moveToNext())
    }

    override suspend fun hasNext(): Boolean {
        // With three paths, index 1 gives true and index 2 gives false.
        return index < paths.size - 1
    }

    override suspend fun next(loop: Boolean): WebVideo? {
        if (hasNext()) {
            index++
            return ImagesListAdapter.createWebVideo(paths[index], this)
        }
        return null
    }

    override suspend fun hasPrevious(): Boolean {
        return index > 0
    }

    override suspend fun previous(): WebVideo? {
        if (hasPrevious()) {
            index--
            return ImagesListAdapter.createWebVideo(paths[index], this)
        }
        return null
    }
}
