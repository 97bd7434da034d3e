/*
 * Steps forward and backward through the media files of a storage-access file list for playback.
 * The constructor filters the given files down to playable ones and records where the current file
 * sits among them. next and previous move that index, then turn the file at it into a WebVideo
 * through FileListAdapter, passing the full list and this handler so the new video keeps the same
 * queue.
 */
package unnamed

class SAFNextPreviousHandler(
    private val files: List<SafFile>,
    currentFile: SafFile
) : WebVideo.PlaybackQueue {

    private val playableFiles: MutableList<SafFile> = mutableListOf()
    private var currentIndex: Int = 0

    init {
        // Position of the current file within the playable files
        files.forEach { file ->
            if (FileListAdapter.isMediaFile(file)) {
                playableFiles.add(file)
            }
            if (file.uri == currentFile.uri) {
                // A non-media current file leaves the index on the last playable file before it,
                // or at -1 if none come before it.
                currentIndex = playableFiles.size - 1
            }
        }
    }

    override suspend fun hasNext(): Boolean {
        // With three playable files, index 1 gives 1 < 2, so there is a next; index 2 has none.
        return currentIndex < getPlayableFiles().size - 1
    }

    override suspend fun previous(): WebVideo? {
        if (hasPrevious()) {
            currentIndex--
            return FileListAdapter.toWebVideo(files, getPlayableFiles()[currentIndex], this)
        }
        return null
    }

    override suspend fun next(isAutoPlay: Boolean): WebVideo? {
        if (hasNext()) {
            currentIndex++
            return FileListAdapter.toWebVideo(files, getPlayableFiles()[currentIndex], this)
        }
        return null
    }

    override suspend fun hasPrevious(): Boolean {
        return currentIndex > 0
    }

    fun getPlayableFiles(): List<SafFile> {
        return this.playableFiles
    }
}
