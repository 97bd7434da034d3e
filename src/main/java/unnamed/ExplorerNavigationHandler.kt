/*
 * Steps through the media files of a folder listing as a playback queue. The constructor keeps
 * only the files that ExplorerListAdapter.isMediaFile accepts, in list order, and records where
 * the current file sits among them. previous and next move that index by one and build a WebVideo
 * for the new path through ExplorerListAdapter.createVideoItem, returning null at either end.
 */
package unnamed

import java.io.File

class ExplorerNavigationHandler(private val files: List<File>, currentFile: File) :
    WebVideo.PlaybackQueue {
    private val absolutePaths: MutableList<String> = ArrayList()
    private var currentIndex: Int = 0

    init {
        for (file in files) {
            if (ExplorerListAdapter.isMediaFile(file)) absolutePaths.add(file.absolutePath)
            // The index is taken after any add, so a current file that is not media lands on the
            // last media file before it, or on -1 if none precede it.
            if (file.getAbsoluteFile() == currentFile.getAbsoluteFile()) this.currentIndex =
                absolutePaths.size - 1
        }
    }

    val paths: List<String>
        get() = this.absolutePaths

    override suspend fun hasNext(): Boolean {
        return currentIndex < paths.size - 1
    }

    override suspend fun hasPrevious(): Boolean {
        return currentIndex > 0
    }

    override suspend fun previous(): WebVideo? {
        if (hasPrevious()) {
            currentIndex--
            return ExplorerListAdapter.createVideoItem(files, File(paths[currentIndex]), this)
        }
        return null
    }

    override suspend fun next(end: Boolean): WebVideo? {
        if (hasNext()) {
            currentIndex++
            return ExplorerListAdapter.createVideoItem(files, File(paths[currentIndex]), this)
        }
        return null
    }
}
