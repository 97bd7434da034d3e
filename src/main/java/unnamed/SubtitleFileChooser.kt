/*
 * Lets the user pick a subtitle either through the system document picker or through an in-app
 * dialog that browses folders and zip archives. openFileChooser chooses which one to show. The
 * system picker's result comes back to the activity under REQUEST_CODE, and the listener for it is
 * held only as a weak reference in the companion. The dialog builds each listing on an IO thread
 * and hands it to the main thread, where refreshList swaps the adapter contents. Clicking a row
 * opens a folder or zip, extracts a zip entry into the subtitle cache, or loads a plain file. A
 * chosen file goes to SubtitlesManager.loadSubtitle with the caller's listener, and its folder is
 * stored under "pref_sub_dir".
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.documentfile.provider.DocumentFile
import com.afollestad.materialdialogs.AlertDialogWrapper
import com.bratavex.android.utils.AppConfig
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import unnamed.SubtitlesManager.SubtitleListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.Collections
import java.util.Comparator
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * The context must be an Activity whenever the system picker is used, because startFilePicker
 * casts it to Activity to start the chooser for a result.
 */
class SubtitleFileChooser(private val context: Context) {

    companion object {
        private val TAG = SubtitleFileChooser::class.java.simpleName

        /**
         * The hosting activity has to match this code in its result handling to find the system
         * picker's answer.
         */
        val REQUEST_CODE = 8631
        /**
         * Holding the listener weakly keeps the companion from keeping it alive. Each call to
         * startFilePicker replaces the previous value, so only the latest listener is kept.
         */
        var listenerRef : WeakReference<SubtitleListener>? = null

        /**
         * The suffix test is case-sensitive, so callers lowercase the path first. For example,
         * "Movie.SRT" only matches as "movie.srt".
         */
        fun isSubtitleFile(filePath: String): Boolean {
            return filePath.endsWith(".srt") || filePath.endsWith(".vtt") || filePath.endsWith(".dfxp") || filePath.endsWith(".ttml")
        }
    }

    fun openFileChooser(subSearchDir: String?, subtitlesListener: SubtitleListener) {
        // A content URI can only be shown by the built-in chooser
        if (AppConfig.useSystemFilePicker && !(subSearchDir != null && subSearchDir.startsWith("content://"))) {
            // The built-in dialog is used whenever the system picker is turned off, or when the
            // search location is a content URI.
            startFilePicker(subtitlesListener)
        } else {
            showFileChooser(subSearchDir, subtitlesListener)
        }
    }

    /**
     * The result arrives asynchronously in the activity, so the listener is stored before the
     * intent is launched.
     */
    private fun startFilePicker(subtitlesListener: SubtitleListener) {
        listenerRef = WeakReference(subtitlesListener)
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        // The type accepts any MIME type, so this picker does not filter out non-subtitle files.
        i.type = "*/*"
        (context as Activity).startActivityForResult(Intent.createChooser(i, context.getString(R.string.I1)), REQUEST_CODE)
    }


    private fun showFileChooser(subSearchDir: String?, subtitlesListener: SubtitleListener) {
        // If subtitles are not supported, only a toast is shown, and the dialog still opens below.
        val isSubSupport = CastController.getInstance(null).canUseSubtitles()
        if (!isSubSupport) {
            Toast.makeText(context, R.string.n1, Toast.LENGTH_SHORT).show()
        }

        // With no saved location, browsing starts in the public Downloads folder.
        val currentDirectoryPath = subSearchDir
                ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        val fileDialogBuilder = AlertDialogWrapper.Builder(context)
        fileDialogBuilder.setTitle(R.string.J1)
        val fileDialogView = LayoutInflater.from(context).inflate(R.layout.F, null, false)
        fileDialogBuilder.setView(fileDialogView)
        // Cancelling reports a null selection, so the listener always hears back even when nothing
        // is chosen.
        fileDialogBuilder.setNegativeButton(R.string.W) { dialog1, _ ->
            dialog1.dismiss()

            subtitlesListener.onSubtitleSelected(null, null, false)
        }
        // This button closes the dialog and hands over to the system document picker with the same
        // listener.
        fileDialogBuilder.setPositiveButton("Android File Chooser") { dialog1, _ ->
            dialog1?.dismiss()

            startFilePicker(subtitlesListener)
        }

        val fileDialogCurrentDir = fileDialogView.findViewById<AppCompatTextView>(R.id.r0)

        // A content URI is wrapped as a single document. It is later copied into the cache and
        // read as a zip, not listed as a folder.
        val docFile = if (currentDirectoryPath.startsWith("content://")) {
            DocumentFile.fromSingleUri(context, Uri.parse(currentDirectoryPath))
        } else {
            null
        }
        // For a document, the label shows its display name. Otherwise it shows the absolute path
        // of the folder.
        fileDialogCurrentDir.text = if (docFile != null) docFile.name else File(currentDirectoryPath).absolutePath

        val fileList = fileDialogView.findViewById<ListView>(R.id.S0)
        // The dialog is created before the adapter because every row's click listener needs it in
        // order to dismiss it.
        val showFileDialog = fileDialogBuilder.create()
        val fileAdapter = SubtitleFileAdapter(LayoutInflater.from(context), this, fileDialogCurrentDir, showFileDialog, subtitlesListener, fileList, context, R.layout.B)
        fileList.adapter = fileAdapter
        val manager = SubtitlesManager.getInstance()
        // The dialog is registered with the manager before it is shown, and the list is filled in
        // later when the async load finishes.
        manager.showDialog(showFileDialog)
        DialogHelper.tryShowDialog(showFileDialog, context)

        val observable: Observable<ArrayList<FileListFile>> = if (docFile != null) {
            loadFromDocument(docFile)
        } else {
            listDirectoryAsync(currentDirectoryPath)
        }
        // The subscription is not kept, so nothing cancels it if the dialog closes first. Load
        // errors go to onLoadError.
        observable.subscribe(
                { fileListFiles ->
                    onListLoaded(this, fileAdapter, fileList, fileListFiles)
                },
                { e -> onLoadError(this, e) }
        )
    }

    /**
     * Logs the failure and shows an error dialog whose text is the exception message.
     */
    private fun onLoadError(w: SubtitleFileChooser, e: Throwable) {
        Log.w(TAG, e)
        DialogHelper.showErrorDialogAsync(w.context, w.context.getString(R.string.U0), e.message, null)
    }

    private fun onListLoaded(w: SubtitleFileChooser, fileAdapter: ArrayAdapter<FileListFile>, fileList: ListView, fileListFiles: ArrayList<FileListFile>) {
        w.refreshList(fileListFiles, fileAdapter, fileList)
    }

    /**
     * Binds FileListFile rows to the row layout. Folders get an icon and files do not, and each
     * bound row gets its own click listener.
     */
    private inner class SubtitleFileAdapter (private val inflater: LayoutInflater, private val w: SubtitleFileChooser, private val currentDirectory: AppCompatTextView, private val dialog: Dialog, private val subtitlesListener: SubtitleListener, private val fileList: ListView, context: Context, resource: Int) : ArrayAdapter<FileListFile>(context, resource) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            // A recycled row view is reused. Only a null convertView causes a new row to be
            // inflated.
            val view = convertView ?: inflater.inflate(R.layout.B, null)
            val fileItemName = view?.findViewById<View>(R.id.b3) as TextView
            val fileImage = view?.findViewById<View>(R.id.c3) as AppCompatImageView
            if (item != null) {
                fileItemName.text = item.displayName
                if (item.isDirectory) {
                    fileImage.visibility = View.VISIBLE
                    // A parent entry and an ordinary folder use different icons, both taken from
                    // isParent.
                    if (item.isParent) {
                        fileImage.setImageResource(R.drawable.a)
                    } else {
                        fileImage.setImageResource(R.drawable.e)
                    }
                } else {
                    fileImage.visibility = View.GONE
                }
                // A new listener is built on every bind so that it captures this position's item.
                view.setOnClickListener(FileItemClickListener(item, w, this, currentDirectory, dialog, subtitlesListener, fileList))
            }
            return view
        }
        /**
         * Returns this same adapter typed as ArrayAdapter, the type refreshList accepts.
         */
        fun asAdapter() : ArrayAdapter<FileListFile>{
            return this
        }
    }

    /**
     * Handles a row click. Cases are checked in order: folder, ".zip" file on disk, entry inside
     * an archive, then any other file, which is loaded directly.
     */
    private inner class FileItemClickListener(private val item: FileListFile, private val w: SubtitleFileChooser, private val adapter: SubtitleFileAdapter, private val currentDirectory: AppCompatTextView, private val dialog: Dialog, private val subtitlesListener: SubtitleListener, private val fileList:ListView) : View.OnClickListener {

        override fun onClick(v: View) {
            if (item.isDirectory) {
                // Zip entries that are folders are never listed, so every folder row here is a
                // NormalFileListFile and the cast holds.
                val fileItem = item as NormalFileListFile
                fileItem.file.canRead()
                w.listDirectoryAsync(fileItem.file.absolutePath).subscribe { fileListFiles ->
                    refreshAfterOpen(w, adapter, fileList, currentDirectory, fileItem, fileListFiles)
                }
            } else if ((item is NormalFileListFile)
                    && (item.file.name.lowercase().endsWith(".zip"))
            ) {
                try {
                    val zipFile = item.file
                    // Opening the archive can throw an IOException (ZipException is one) for files
                    // that are not valid zips. The catch blocks below turn that into an error
                    // dialog.
                    val zip = ZipFile(zipFile.absoluteFile)
                    // The zip's parent folder becomes parentPath, so the archive listing starts
                    // with a row that leads back to the folder holding the archive.
                    w.listZipEntriesAsync(item.file.parentFile.absolutePath, zip)
                            .subscribe(
                                    { fileListFiles ->
                                        refreshListAfterZip(w, adapter, fileList, fileListFiles)
                                    },
                                    { e -> onZipError(adapter, e) })

                    // The label changes right away, before the async entry listing arrives.
                    currentDirectory.text = zipFile.absolutePath

                } catch (e: IOException) {
                    Log.w(TAG, e)
                    DialogHelper.showErrorDialogAsync(adapter.context, adapter.context.getString(R.string.U0), e.message, null)
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, e)
                    DialogHelper.showErrorDialogAsync(adapter.context, adapter.context.getString(R.string.U0), e.message, null)
                }

            } else if (item is ZipFileListFile) {
                // Extraction runs on the IO thread. The observer then dismisses the dialog and
                // loads the file on the main thread.
                Observable.fromCallable { saveSubtitleFile(item, adapter) }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(SubtitleSaveObserver(dialog, adapter, subtitlesListener))
            } else {
                val fileItem = item as NormalFileListFile
                // The dialog is dismissed before loading. The file's folder is saved so the next
                // browse starts there.
                dialog.dismiss()
                MirroringPrefs.savePrefString(adapter.context, "pref_sub_dir", fileItem.file.parentFile.absolutePath)
                SubtitlesManager.getInstance().loadSubtitle(fileItem.file, adapter.context, subtitlesListener)
            }
        }

        private fun refreshAfterOpen(w: SubtitleFileChooser, adapter: SubtitleFileAdapter, fileList: ListView, currentDirectory: AppCompatTextView, fileItem: NormalFileListFile, fileListFiles: ArrayList<FileListFile>) {
            w.refreshList(fileListFiles, adapter.asAdapter(), fileList)
            currentDirectory.text = fileItem.file.absolutePath
        }

        private fun refreshListAfterZip(w: SubtitleFileChooser, adapter: SubtitleFileAdapter, fileList: ListView, fileListFiles: ArrayList<FileListFile>) {
            w.refreshList(fileListFiles, adapter.asAdapter(), fileList)
        }

        private fun onZipError(adapter: SubtitleFileAdapter, e: Throwable) {
            Log.w(TAG, e)
            DialogHelper.showErrorDialogAsync(adapter.context, adapter.context.getString(R.string.U0), e.message, null)
        }

        @Throws(IOException::class)
        private fun saveSubtitleFile(item: ZipFileListFile, adapter: SubtitleFileAdapter): File {
            // The cache file is named from the entry's display name as reduced by
            // FileUtils.getFilenameFromString.
            val baseName = FileUtils.getFilenameFromString(item.displayName)
            val newSubFile = File(SubtitlesManager.subtitleCacheDir, baseName)
            try {
                // A stale cached copy with the same name is deleted first. If there is none, the
                // cache folder is created in case it does not exist yet.
                if (newSubFile.exists()) {
                    newSubFile.delete()
                } else {
                    newSubFile.parentFile.mkdirs()
                }

                val fo = FileOutputStream(newSubFile)
                FileUtils.copyStream(item.getInputStream(), fo)
                // parentPath is null for archives that came from a content URI, so only archives
                // found on disk update the saved folder.
                if (!item.parentPath.isNullOrBlank()) {
                    MirroringPrefs.savePrefString(adapter.context, "pref_sub_dir", item.parentPath)
                }
                // The extracted archive copy is no longer needed
                if (!item.entryPath.isNullOrBlank()) {
                    // Only copyDocumentToCache sets entryPath, so archives browsed on disk are
                    // never deleted here.
                    File(item.entryPath).delete()
                }
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, e)
                // Rethrowing lets fromCallable pass the error to the observer's onError, which
                // shows the dialog.
                throw e
            } catch (e: IOException) {
                Log.w(TAG, e)
                throw e
            }

            return newSubFile
        }
    }

    /**
     * Receives the one extracted file from fromCallable. Success loads it, and failure shows an
     * error dialog while keeping the chooser open.
     */
    private inner class SubtitleSaveObserver(private val dialog: Dialog, private val adapter: SubtitleFileAdapter, private val subtitlesListener: SubtitleListener) : DisposableObserver<File>() {
        override fun onNext(newSubFile: File) {
            dialog.dismiss()
            SubtitlesManager.getInstance().loadSubtitle(newSubFile, adapter.context, subtitlesListener)
        }

        override fun onError(e: Throwable) {
            Log.w(TAG, e)
            DialogHelper.showErrorDialogAsync(adapter.context, adapter.context.getString(R.string.U0), e.message, null)
        }

        /**
         * Nothing to do here, because all the work happens on the single onNext.
         */
        override fun onComplete() {
        }
    }

    /**
     * A row model shared by files on disk and zip entries. The adapter and click listener read
     * only these three properties.
     */
    abstract inner class FileListFile {
        abstract val displayName: String
        abstract val isDirectory: Boolean
        abstract val isParent: Boolean
    }

    private inner class NormalFileListFile(private val parentFlag: Boolean, val file: File) : FileListFile() {
        override val displayName: String
            get() {
                var fileName = file.name
                if (isParent) {
                    // The filesystem root has an empty name, so "/" falls back to its absolute
                    // path "/" before formatting.
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = file.absolutePath
                    }
                    // Parent rows show the name inside the R.string.k format instead of the bare
                    // name.
                    fileName = context.getString(R.string.k, fileName)
                }
                return fileName
            }

        override val isDirectory: Boolean
            get() = file.isDirectory

        override val isParent: Boolean
            get() = parentFlag
    }

    /**
     * Holds the open ZipFile so the entry can be streamed later when clicked. parentPath and
     * entryPath are passed on to saveSubtitleFile.
     */
    private inner class ZipFileListFile(private val parentFlag: Boolean, private val zipEntry: ZipEntry, private val zipFile: ZipFile, val parentPath: String?, val entryPath: String?) : FileListFile() {
        override val displayName: String
            get() = zipEntry.name

        override val isDirectory: Boolean
            get() = zipEntry.isDirectory

        override val isParent: Boolean
            get() = parentFlag

        @Throws(IOException::class)
        fun getInputStream(): InputStream {
            return zipFile.getInputStream(zipEntry)
        }
    }

    /**
     * Lists a folder off the main thread and delivers the rows on the main thread.
     */
    fun listDirectoryAsync(directoryPath: String?) : Observable<ArrayList<FileListFile>> {
        return Observable
                .fromCallable({ listDirectory(directoryPath, this) })
                .dropBreadcrumb()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun listDirectory(directoryPath: String?, w: SubtitleFileChooser): ArrayList<FileListFile> {
        val dir = File(directoryPath)
        // listFiles returns null for something that is not a folder or cannot be read, and that
        // case gives an empty list.
        val children = dir.listFiles()
        val childList: List<File> = if (children != null) {
            Arrays.asList(*children)
        } else {
            ArrayList()
        }
        val sortedList = ArrayList(childList)
        // Directories first, then by name ignoring case
        Collections.sort(sortedList, Comparator { lhs: File, rhs: File ->
            if (lhs.isDirectory && !rhs.isDirectory) {
                return@Comparator -1
            }
            if (rhs.isDirectory && !lhs.isDirectory) 1 else lhs.name.lowercase().compareTo(rhs.name.lowercase())
        })
        val shownFiles: MutableList<File> = ArrayList()
        for (child in sortedList) {
            if (child.isFile) {
                val lowerName = child.name.lowercase()
                // Files are kept if they are subtitles, zips, ".ass" or ".ssa". Folders are always
                // kept.
                if (isSubtitleFile(lowerName) || lowerName.endsWith(".zip")
                        || lowerName.endsWith(".vtt") || lowerName.endsWith(".srt")
                        || lowerName.endsWith(".ass") || lowerName.endsWith(".ssa")) {
                    shownFiles.add(child)
                }
            } else {
                shownFiles.add(child)
            }
        }
        val result = ArrayList<FileListFile>(shownFiles.size)
        for (child in shownFiles) {
            result.add(NormalFileListFile(false, child))
        }
        // The parent row is placed at index 0 so it sits on top. The root has no parent, so it
        // gets no such row.
        val parentFile = dir.parentFile
        if (parentFile != null) {
            shownFiles.add(0, parentFile)
            result.add(0, NormalFileListFile(true, parentFile))
        }
        return result
    }

    /**
     * Lists an archive's entries on an IO thread. filePath becomes the parent row's target.
     */
    fun listZipEntriesAsync(filePath: String?, zipFile: ZipFile): Observable<ArrayList<FileListFile>> {
        return Observable.fromCallable({ getZipEntry(zipFile, filePath, null) })
                .dropBreadcrumb()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Replaces the whole adapter contents and then scrolls back to the top for the new listing.
     */
    fun refreshList(fileList: List<FileListFile>, adapter: ArrayAdapter<FileListFile>, list: ListView) {
        adapter.clear()
        adapter.addAll(fileList)
        list.setSelectionAfterHeaderView()
    }

    /**
     * Copies the document and lists it on an IO thread, delivering the rows on the main thread.
     */
    private fun loadFromDocument(docFile: DocumentFile): Observable<ArrayList<FileListFile>> {
        return Observable
                .fromCallable({copyDocumentToCache(docFile, this)})
                .dropBreadcrumb()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    // Copies the picked document into the subtitle cache and lists it as a zip archive
    @Throws(IOException::class)
    private fun copyDocumentToCache(docFile: DocumentFile, w: SubtitleFileChooser): ArrayList<FileListFile> {
        // The cached copy is named after the file name taken from the content URI.
        val cachedName = FileUtils.getFilenameFromContentURI(docFile.uri)
        val cachedFile = File(SubtitlesManager.subtitleCacheDir, cachedName)
        // use closes the output stream even if the copy throws.
        FileOutputStream(cachedFile).use { output ->
            val input = w.context.contentResolver.openInputStream(docFile.uri)
            if (input != null) {
                FileUtils.copyStream(input, output)
            } else {
                throw IOException("Unable to open input stream " + docFile.uri)
            }
        }
        // A document that is not a zip fails here with a ZipException. It is rethrown as an
        // IOException and reaches onLoadError.
        try {
            // A null parentPath means no parent row is added. entryPath points at the cached copy
            // so it can be deleted after extraction.
            return w.getZipEntry(ZipFile(cachedFile), null, cachedFile.absolutePath)
        } catch (e: ZipException) {
            Log.w(TAG, e)
            throw IOException("Unable to get zip file content", e)
        }
    }

    /**
     * Keeps only non-folder entries whose lowercased names are subtitles, in the archive's own
     * order. A parent row goes first when parentPath is given.
     */
    private fun getZipEntry(zipFile: ZipFile, parentPath: String?, entryPath: String?): ArrayList<FileListFile> {
        val enumEntries = zipFile.entries()
        val files = ArrayList<FileListFile>()
        while (enumEntries.hasMoreElements()) {
            val zipEntry = enumEntries.nextElement()
            if (!zipEntry.isDirectory && isSubtitleFile(zipEntry.name.lowercase())) {
                files.add(ZipFileListFile(false, zipEntry, zipFile, parentPath, entryPath))
            }
        }
        if (parentPath != null) {
            val newFile = File(parentPath)
            files.add(0, NormalFileListFile(true, newFile))
        }
        return files
    }
}
