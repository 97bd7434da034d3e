/*
 * Steps back and forth through video paths read from column 0 of a cursor at construction,
 * starting at the given index. The index is moved before the lookup, and the path there becomes a
 * WebVideo linked to this navigator. At either end, previous or next returns null.
 */
package unnamed

import android.database.Cursor

class VideoNavigator(cursor: Cursor, private var index: Int) : WebVideo.PlaybackQueue {
    val paths: MutableList<String> = ArrayList()

    init {
        if (cursor.moveToFirst()) {
            do {
                val path: String = cursor.getString(0)
                paths.add(path)
            } while (cursor.moveToNext())
        }
    }
    override suspend fun hasNext(): Boolean {
        // True while a later path exists. For example, with 3 paths this holds for index 0 and 1.
        return index < paths.size - 1
    }

    override suspend fun previous(): WebVideo? {
        if (!hasPrevious()) return null
        val path: String = paths[--index]
        return VideosListAdapter.getWebVideo(path, this)
    }

    override suspend fun next(wrap: Boolean): WebVideo? {
        if (!hasNext()) return null
        val path: String = paths[++index]
        return VideosListAdapter.getWebVideo(path, this)
    }

    override suspend fun hasPrevious(): Boolean {
        return index > 0
    }

}
