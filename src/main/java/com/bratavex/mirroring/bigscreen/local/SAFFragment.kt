/*
 * Browses folders picked through the Storage Access Framework and plays or queues the media files
 * inside them. A folder is listed on an IO thread by loadFolderAsync and listFolder, which sort it
 * and put its parent entry first. FolderLoadCallback then builds the list adapter on the main
 * thread, wraps it with native ads where ads apply, and saves the folder URI to preferences so the
 * next view creation reopens it. Navigation state lives in the companion: currentFolder is the
 * last folder that loaded and folderStack holds folders to return to, and every instance shares
 * both. Picked folders get persistable permission and a shortcut, and the shortcut strip is drawn
 * from the view model's observed data.
 */
package com.bratavex.mirroring.bigscreen.local

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper
import com.bratavex.mirroring.bigscreen.R
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.Stack
import kotlin.math.floor
import kotlinx.coroutines.launch
import unnamed.AdLoader
import unnamed.AdsController
import unnamed.AppUtils
import unnamed.BaseLocalFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import unnamed.DocumentAccessException
import unnamed.ExtraInfoMediaInfo
import unnamed.FileListAdapter
import unnamed.ImageListListener
import unnamed.LocalActivityViewModel
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.observers.DisposableObserver
import unnamed.ParentRef
import unnamed.PrefsHelper
import unnamed.QueueHelper
import unnamed.SafBinding
import unnamed.SafFile
import unnamed.SafRootEntity
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.ShortcutItemBinding
import unnamed.UiUtils
import unnamed.PlaybackHelper
import unnamed.WebVideo

class SAFFragment : BaseLocalFragment() {

    /**
     * Assigned in onCreateView, so only code running after view creation may touch it.
     */
    private lateinit var binding: SafBinding

    /**
     * Plain file adapter from the last non-empty load; showFolder also checks it to decide whether
     * a first load is still needed.
     */
    private var adapter: FileListAdapter? = null

    /**
     * Ad-wrapping adapter, set only when ads are shown; the old one is destroyed before a
     * replacement is made and again in onDestroy.
     */
    private var mopubAdapter: MoPubRecyclerAdapter? = null

    /**
     * Columns in the list; multiplied with rowCount to space the repeating ad slots.
     */
    private var spanCount = 1

    /**
     * Rough number of rows that fit the screen height, computed in onViewCreated.
     */
    private var rowCount = 1

    /**
     * Scoped to the host activity, so shortcut data is shared with it rather than owned by this
     * fragment.
     */
    private val viewModel by activityViewModels<LocalActivityViewModel>()

    /**
     * Both folder-picker launches use this code, so onActivityResult can tell their results apart
     * from others.
     */
    private val requestCode = 4214

    /**
     * Hands the whole current listing to queueSelectedFiles on the application's executor, so
     * building media info for each file stays off the UI thread.
     */
    override fun reload() {
        adapter?.files?.let {
            activity?.let { activity ->
                WebVideoCasterApplication.mainExecutor.execute {
                    queueSelectedFiles(it, activity)
                }
            }
        }
    }

    // Builds queue entries for all non-folder files off the UI thread, then queues them on the UI thread
    private fun queueSelectedFiles(files: List<SafFile>?, activity: FragmentActivity) {
        if (files != null) {
            val paths = ArrayList<ExtraInfoMediaInfo>()
            for (file in files) {
                if (!file.isDirectory) {
                    val webVideo = FileListAdapter.toWebVideo(files, file, null)
                    val mediaInfo = MediaPlaybackHelper.buildVideoInfo(
                        activity,
                        webVideo,
                        file.uri.toString(),
                        webVideo.pageUrl,
                        webVideo.referrer
                    )
                    // Files for which no media info can be built are left out instead of aborting
                    // the queueing.
                    if (mediaInfo != null) {
                        paths.add(mediaInfo)
                    }
                }
            }
            // Posted back to the main thread once, with every collected entry in a single call.
            UiUtils.runOnUiThread {
                QueueHelper.addToQueue(activity, *paths.toTypedArray())
            }
        }
    }

    /**
     * Adds folder navigation to the image-list callbacks; fromBackNavigation tells the listener
     * whether to pop or push the history stack.
     */
    interface SafListener : ImageListListener {

        fun onFolderOpened(folder: SafFile, fromBackNavigation: Boolean)
    }

    /**
     * Search query used by the most recent listFolder call; onResume compares it with the
     * activity's current query to detect a changed search.
     */
    private var lastPath: String? = ""

    /**
     * Forces a reload of the current folder, if there is one, without touching the history stack.
     */
    override fun clearContent() {
        resetToLastDirectory(true)
    }

    /**
     * This will try to go back to previous folder if it is available
     */
    override fun isReady(): Boolean {
        // The popped folder is shown straight through showFolder, not through onFolderOpened, so
        // it is not pushed again; false means there was nothing to go back to.
        if (!folderStack.isEmpty()) {
            val folder = folderStack.pop()
            if (folder != null) {
                showFolder(folder, true)
                return true
            }
        }

        return false
    }

    fun showFolder(file: SafFile, shouldRefresh: Boolean) {
        // Loads when forced, or as a first load while the fragment is visible and has no adapter
        // yet; otherwise the existing list is kept as it is.
        if (shouldRefresh || (userVisibleHint && adapter == null)) {
            // Shows the spinner and hides both the list and the empty view until the callback
            // decides which one to show.
            binding.emptyMessage.setText(R.string.empty_folder_msg)
            UiUtils.setVisibleAll(false, binding.safEmptyList)
            UiUtils.setVisibleAll(true, binding.loadingProgress)
            UiUtils.setVisibleAll(false, binding.safList)
            val currentContext = context
            // The load only starts while the context is alive and the activity is attached.
            if (currentContext != null && PlaybackHelper.isContextAlive(currentContext)) {
                // Filled on the IO thread by loadFolderAsync and read by FolderLoadCallback,
                // carrying the readable parent across threads.
                val parentRef = ParentRef<SafFile>()
                localActivity?.let {
                    // Registered in the activity's disposables. subscribeOn runs loadFolderAsync
                    // on the IO scheduler, and observeOn delivers the list or the error to the
                    // callback on the main thread.
                    it.disposables?.add(
                        Observable.create<List<SafFile>> { emitter -> loadFolderAsync(file, parentRef, emitter) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribeWith(FolderLoadCallback(file, this, parentRef))
                    )
                }
            }
        } else {
            Log.i(TAG, "Not refreshing adapter")
        }
    }

    @Throws(Exception::class)
    private fun loadFolderAsync(
        directory: SafFile,
        parentRef: ParentRef<SafFile>,
        emitter: ObservableEmitter<List<SafFile>>
    ) {
        // A disposed emitter means the subscriber is gone, so no work is done.
        if (!emitter.isDisposed) {
            // The parent is resolved again from its URI on every load. parentRef is filled only
            // when that parent is still readable, and it keeps the grandparent so later upward
            // steps stay possible.
            val parentFile = directory.parent?.let { parent ->
                activity?.let { DocumentFile.fromTreeUri(it, parent.uri) }
            }
            if (parentFile != null && parentFile.canRead()) {
                parentRef.value = SafFile(parentFile, directory.parent?.parent)
            }

            // A folder that cannot be resolved or read raises DocumentAccessException, which makes
            // the callback reopen the picker at that URI. Exceptions thrown inside listFolder are
            // caught by Observable.create and reach onError as plain errors, which take the
            // snackbar path.
            val dirFile = activity?.let { DocumentFile.fromTreeUri(it, directory.uri) }
            if (dirFile != null && dirFile.canRead()) {
                val list = listFolder(dirFile, directory)
                if (list != null) {
                    emitter.onNext(list)
                } else {
                    emitter.onError(Exception("Got null list for " + directory.uri))
                }
            } else {
                emitter.onError(DocumentAccessException(directory.uri, "Unable to get docfile for " + directory.uri))
            }
        }
    }

    /**
     * Treats the stored string as a tree URI; returns null when it cannot be resolved.
     */
    private fun getDocumentFile(appCompatActivity: FragmentActivity, folderUri: String): DocumentFile? {
        return DocumentFile.fromTreeUri(appCompatActivity, Uri.parse(folderUri))
    }

    @Throws(IOException::class, Exception::class)
    private fun listFolder(dirFile: DocumentFile?, directory: SafFile): List<SafFile> {
        // Sort options and the search query come from the host activity, so listing fails outright
        // without it.
        val activity = localActivity ?: throw Exception("Activity is not ready")
        if (dirFile == null) {
            throw IOException("Unable to get docfile for " + dirFile?.uri)
        }

        if (!dirFile.canRead()) {
            throw IOException("Cant read folder")
        }
        val sortBy = activity.sortBy

        val sortOrder = activity.isSortAscending

        // Remembered so onResume can tell whether the search changed since this listing.
        lastPath = activity.searchQuery

        // The query is passed to the document listing together with the folder.
        val tmpList = FileUtils.listDocuments(activity, dirFile, directory, lastPath)

        val fileList: MutableList<SafFile> = ArrayList()
        fileList.addAll(tmpList)

        // With UNSORTED or no choice, the listing order is kept.
        if (sortBy != null && sortBy !== LocalActivity.SortBy.UNSORTED) {
            Collections.sort(fileList) { first, second -> compareFolders(sortBy, sortOrder, first, second) }
        }

        val parent = directory.parent

        // The parent entry is inserted after sorting, so it stays at index 0 whatever the order.
        // For the same reason a folder with a parent never produces an empty list, and the empty
        // message only appears at a top-level folder.
        if (parent != null) {
            fileList.add(0, parent)
        }
        return fileList
    }

    // Folders come before files when sorting by name or size
    private fun compareFolders(
        sortBy: LocalActivity.SortBy,
        ascending: Boolean,
        first: SafFile,
        second: SafFile
    ): Int {
        // Grouping ignores the ascending flag: in descending name order folders still come first,
        // and only the names inside each group are reversed. MOD_DATE mixes folders and files by
        // date alone. Any other value returns 0, so the stable sort keeps the listing order.
        return when (sortBy) {
            LocalActivity.SortBy.NAME -> {
                if (first.isDirectory && !second.isDirectory) {
                    return -1
                }
                if (!first.isDirectory && second.isDirectory) {
                    return 1
                }
                val firstName = first.name
                val secondName = second.name
                if (ascending) {
                    // Names are lowercased with the default locale so case does not change the
                    // order; for example "apple" sorts before "Banana" when ascending.
                    firstName.lowercase(Locale.getDefault()).compareTo(secondName.lowercase(Locale.getDefault()))
                } else {
                    secondName.lowercase(Locale.getDefault()).compareTo(firstName.lowercase(Locale.getDefault()))
                }
            }
            LocalActivity.SortBy.SIZE -> {
                if (first.isDirectory && !second.isDirectory) {
                    return -1
                }
                if (!first.isDirectory && second.isDirectory) {
                    return 1
                }
                if (ascending) first.length.compareTo(second.length) else second.length.compareTo(first.length)
            }
            LocalActivity.SortBy.MOD_DATE ->
                if (ascending) {
                    first.lastModified.compareTo(second.lastModified)
                } else {
                    second.lastModified.compareTo(first.lastModified)
                }
            else -> 0
        }
    }

    /**
     * Generic tree picker, used before API 29 and to ask for access again after a
     * DocumentAccessException.
     */
    private fun createFolderPickerIntent(): Intent {
        return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result of this fragment's own picker request is handled; cancellations
        // are ignored.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                activity?.let { appCompatActivity ->
                    val folderUri = uri.toString()
                    // Read and write grants are made persistable so the URI stays usable after a
                    // restart. This is what lets the saved last-folder preference and the
                    // shortcuts be reopened later.
                    getDocumentFile(
                        appCompatActivity,
                        folderUri
                    )?.let { file ->
                        appCompatActivity.contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )

                        if (file.canRead()) {
                            CoroutineScope(Dispatchers.Main).launch {
                                val shortcuts = viewModel.loadShortcuts()
                                // The shortcut is added only when no saved shortcut has the same
                                // URI string, so picking the same folder twice does not duplicate
                                // it.
                                if (!shortcuts.any { it.uri == file.uri.toString() }) {
                                    viewModel.addSAFShortcut(file.uri, FileUtils.getDocumentFileName(file))
                                }
                            }
                        }

                        // The folder opens whether or not it is readable; an unreadable one ends
                        // in DocumentAccessException and brings up the picker again.
                        openDocumentFile(file)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.saf, container, false).also {
            binding = SafBinding.bind(it)
        }
    }

    /**
     * The activity's previewView, which onPlayVideo sets to a poster from this list, is cleared
     * here and in onPause, onResume and onStop.
     */
    override fun onDestroy() {
        localActivity?.let {
            it.previewView = null
        }

        // Releases the ad adapter if one was created.
        destroyAdapter()

        super.onDestroy()
    }

    private fun destroyAdapter() {
        mopubAdapter?.destroy()
    }

    override fun onPause() {
        localActivity?.let {
            it.previewView = null
        }

        super.onPause()
    }

    override fun onResume() {
        localActivity?.let {
            it.previewView = null
        }

        super.onResume()

        localActivity?.let {
            val query = it.searchQuery

            // A changed search query triggers a listing attempt for the current folder. Because
            // false is passed, it reloads only when showFolder's first-load condition holds.
            if (query != null && query != lastPath) {
                resetToLastDirectory(false)
            }
        }
    }

    override fun onStop() {
        localActivity?.let {
            it.previewView = null
        }

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val imagePadding = UiUtils.dpToPx(8)

        // Each grid cell is 320 dp plus 8 dp of padding.
        val imageWidth = UiUtils.dpToPx(320) + imagePadding

        val size: Point = ImageUtils.getScreenSize()

        floor((size.x / imageWidth).toDouble())

        // Screen height divided by this dimension gives the row estimate. For example, a 1920 px
        // height and a 24 px dimension give rowCount 80, which then spaces the repeating ads.
        val itemSize = resources.getDimensionPixelSize(R.dimen.m3_card_elevated_elevation)

        this.rowCount = size.y / itemSize

        activity?.let { appCompatActivity ->
            spanCount = 1

            // Always a single-column linear list, so the ad spacing depends on rowCount alone.
            binding.safList.layoutManager = RecyclerViewLinearLayout(
                appCompatActivity
            )

            // Folder saved by the last successful non-empty load. If it is missing or unreadable,
            // the pick-folder prompt is shown instead.
            val lastFolderPath = PrefsHelper.getPrefs(context).getString("webvideo.saf.explorer.last", null)

            val folder = lastFolderPath?.let { path ->
                getDocumentFile(appCompatActivity, path)
            }

            if (folder == null || !folder.canRead()) {
                UiUtils.setVisibleAll(true, binding.safEmptyList)
                UiUtils.setVisibleAll(false, binding.loadingProgress)
                UiUtils.setVisibleAll(false, binding.safList)
            } else {
                // toFolder rebuilds the parent chain from the URI. Passing false loads only if the
                // fragment is visible and has no adapter yet.
                showFolder(toFolder(appCompatActivity, folder), false)
            }

            binding.pickFolderButton.setOnClickListener { onPickFolderClicked(appCompatActivity, it) }

            setupShortcuts()
        } ?: run {
            Log.w(TAG, "Activity is null")
            AppUtils.logException(NullPointerException("Activity is null"))
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Becoming visible retries the last folder, subject to showFolder's first-load condition.
        if (isVisibleToUser && context != null && activity != null) {
            resetToLastDirectory(false)
        }
    }

    /**
     * Finds the parent by cutting the encoded tree URI. It cuts at the last encoded slash %2F, so
     * …%3AMovies%2FKids becomes …%3AMovies. With no slash left, it keeps everything up to just
     * after the first encoded colon %3A, so …%3AMovies becomes …%3A. The result is null when the
     * parent cannot be resolved or read. toFolder calls back here, so the whole ancestor chain is
     * built recursively.
     */
    private fun findParentFolder(activity: Activity, file: DocumentFile): SafFile? {
        val uriText = file.uri.toString()

        if (uriText.contains("%2F")) {
            val parentText = uriText.substring(
                0,
                uriText.lastIndexOf("%2F")
            )

            val parentFile = DocumentFile.fromTreeUri(activity, Uri.parse(parentText))

            if (parentFile != null) {
                if (!parentFile.canRead()) {
                    return null
                }

                val parentUriText = parentFile.uri.toString()

                // A matching URI means trimming did not move up: a root ending in %3A trims to
                // itself, so there is no parent and the climb stops.
                return if (parentUriText == file.uri.toString()) {
                    null
                } else toFolder(activity, parentFile)
            }
        } else if (uriText.contains("%3A")) {
            val parentText = uriText.substring(
                0,
                uriText.indexOf("%3A") + 3
            )

            val parentFile = DocumentFile.fromTreeUri(activity, Uri.parse(parentText))

            if (parentFile != null) {
                if (!parentFile.canRead()) {
                    return null
                }

                val parentUriText = parentFile.uri.toString()

                return if (parentUriText == file.uri.toString()) {
                    null
                } else toFolder(activity, parentFile)
            }
        }

        return null
    }

    /**
     * Each call resolves every ancestor in turn, so the cost grows with folder depth.
     */
    private fun toFolder(appCompatActivity: Activity, file: DocumentFile): SafFile {
        return SafFile(file, findParentFolder(appCompatActivity, file))
    }

    /**
     * Receives one listing on the main thread and reaches the fragment only through the reference
     * passed in.
     */
    private class FolderLoadCallback(
        private val directory: SafFile,
        private val fragment: SAFFragment,
        private val parentRef: ParentRef<SafFile>
    ) : DisposableObserver<List<SafFile>>() {

        override fun onNext(files: List<SafFile>) {
            // Recorded before the emptiness check, so even an empty folder becomes the one that
            // clearContent and resetToLastDirectory go back to.
            currentFolder = directory

            fragment.localActivity?.let { appCompatActivity ->
                if (files.isEmpty()) {
                    fragment.binding.emptyMessage.setText(R.string.empty_folder_msg)
                    UiUtils.setVisibleAll(false, fragment.binding.loadingProgress)
                    UiUtils.setVisibleAll(true, fragment.binding.safEmptyList)
                    UiUtils.setVisibleAll(false, fragment.binding.safList)
                } else {
                    // The flag shows whether loadFolderAsync found a readable parent.
                    val adapter = FileListAdapter(
                        appCompatActivity,
                        fragment.binding.safList,
                        files,
                        parentRef.value != null,
                        fragment.listener
                    )
                    fragment.adapter = adapter

                    // Check ad
                    if (appCompatActivity.isPremiumUser || AdsController.isAdsDisabled()) {
                        fragment.binding.safList.adapter = adapter
                    } else {
                        val positioning: MoPubNativeAdPositioning.MoPubClientPositioning =
                            MoPubNativeAdPositioning.MoPubClientPositioning()
                        // One ad goes at position 1, right after the first entry, and then repeats
                        // at an interval of rowCount*spanCount; with rowCount 80 and one column,
                        // that interval is 80.
                        positioning.addFixedPosition(1)
                        positioning.enableRepeatingPositions(fragment.rowCount * fragment.spanCount)

                        // The previous ad adapter is released before the new one takes its place.
                        fragment.destroyAdapter()

                        val mopubAdapter = MoPubRecyclerAdapter(
                            appCompatActivity,
                            adapter,
                            positioning
                        )

                        fragment.mopubAdapter = mopubAdapter

                        AdsController.registerAdapter(mopubAdapter)

                        fragment.binding.safList.adapter = mopubAdapter

                        val adId = appCompatActivity.app.nativeAdUnitId

                        AdLoader.bindNativeAdapter(mopubAdapter, adId)
                    }

                    // Saved only after a non-empty listing, so onViewCreated reopens the last
                    // folder that showed content.
                    PrefsHelper.putString(
                        fragment.activity,
                        "webvideo.saf.explorer.last",
                        directory.uri.toString()
                    )

                    UiUtils.setVisibleAll(false, fragment.binding.loadingProgress)
                    UiUtils.setVisibleAll(false, fragment.binding.safEmptyList)
                    UiUtils.setVisibleAll(true, fragment.binding.safList)
                }
            }
        }

        override fun onError(e: Throwable) {
            Log.w(TAG, e)

            // Access errors reopen the picker at the failing URI so the tree can be granted again.
            // Other errors show a snackbar whose action goes back to currentFolder.
            if (e is DocumentAccessException) {
                try {
                    val intent: Intent = fragment.createFolderPickerIntent()
                        .putExtra(DocumentsContract.EXTRA_INITIAL_URI, e.uri)
                    fragment.startActivityForResult(intent, fragment.requestCode)
                } catch (ae: ActivityNotFoundException) {
                    Log.w(TAG, ae)
                }
            } else {
                fragment.showReadErrorSnackbar(directory)
            }

            // In both cases the pick-folder message replaces the empty-folder text.
            UiUtils.setVisibleAll(false, fragment.binding.loadingProgress)
            fragment.binding.emptyMessage.setText(R.string.question_pick_folder_msg)
            UiUtils.setVisibleAll(true, fragment.binding.safEmptyList)
            UiUtils.setVisibleAll(false, fragment.binding.safList)
        }

        override fun onComplete() {
            // Nothing
        }
    }

    /**
     * Builds the parent chain for a picked or shortcut folder and force-loads it, without pushing
     * anything onto the history.
     */
    private fun openDocumentFile(file: DocumentFile) {
        localActivity?.let { appCompatActivity ->
            val folder: SafFile = toFolder(appCompatActivity, file)
            showFolder(folder, true)
        }
    }

    /**
     * Does nothing until some load has succeeded, because currentFolder is only set in onNext;
     * canGoUpDir is passed on as the force flag.
     */
    private fun resetToLastDirectory(canGoUpDir: Boolean) {
        currentFolder?.let { folder ->
            showFolder(folder, canGoUpDir)
        }
    }

    private fun setupShortcuts() {
        val shortcutsData = viewModel.observeShortcuts()

        val adapter = ShortcutsAdapter()

        binding.shortcutsList.adapter = adapter

        // Observed with the view's lifecycle, so updates stop when the view is destroyed and each
        // new view attaches its own observer.
        shortcutsData.observe(
            viewLifecycleOwner,
            Observer { items ->
                updateShortcuts(adapter, items)
            }
        )
    }

    /**
     * Passed to every FileListAdapter; keeps the history stack in step with folder clicks.
     */
    val listener = object : SafListener {

        override fun getAdAdapter(): MoPubRecyclerAdapter? {
            return this@SAFFragment.mopubAdapter
        }

        override fun onFolderOpened(folder: SafFile, fromBackNavigation: Boolean) {
            // Without a current folder, nothing is recorded. Opening forward pushes the folder
            // being left, and opening back pops one entry. For example, going A → B → C leaves [A,
            // B], and going back to B leaves [A].
            currentFolder?.let {
                if (fromBackNavigation) {
                    if (folderStack.isNotEmpty()) {
                        folderStack.pop()
                    }
                } else {
                    folderStack.push(
                        currentFolder
                    )
                }
            }

            showFolder(folder, true)
        }

        override fun onAddToQueue(webVideo: WebVideo, videoURL: String) {
            localActivity?.let {
                QueueHelper.addWebVideoToQueue(it, webVideo, videoURL)
            }
        }

        override fun onVideoMenuClick(webVideo: WebVideo, videoURL: String) {}

        override fun onSourceSelected(webVideo: WebVideo, source: WebVideo.OtherSource) {
            MediaPlaybackHelper.loadVideoSubtitleInfo(activity as AppCompatActivity, webVideo, source)
        }

        override fun onVideoLongClick(video: WebVideo, videoURL: String) {}

        override fun onPlayVideo(video: WebVideo, videoURL: String, posterImage: ImageView) {
            localActivity?.let {
                // The poster view is handed to the activity before playback starts; the lifecycle
                // callbacks clear it again.
                it.previewView = posterImage
            }

            MediaPlaybackHelper.loadMediaInfoAndPlay(
                activity as AppCompatActivity,
                video,
                videoURL,
                false,
                video.pageUrl,
                video.referrer
            )
        }
    }

    private fun showReadErrorSnackbar(current: SafFile) {
        activity?.let {
            // The action reloads currentFolder. Since onNext only updates it on success, this
            // returns to the last folder that loaded.
            val snackbar = Snackbar
                .make(it.findViewById(R.id.coordinator), R.string.saf_unable_to_read_folder, Snackbar.LENGTH_LONG)
                .setAction(
                    R.string.saf_go_back_after_error
                ) { resetToLastDirectory(true) }.setActionTextColor(
                    ContextCompat.getColor(
                        it,
                        R.color.color_accent
                    )
                )

            val snackbarView = snackbar.view

            val snackbarTextView = snackbarView.findViewById<TextView>(R.id.snackbar_text)

            snackbarTextView.setTextColor(Color.WHITE)

            UiUtils.configureSnackbarText(snackbar, 1)

            snackbar.show()
        }
    }

    private fun updateShortcuts(adapter: ShortcutsAdapter, data: List<SafRootEntity>) {
        adapter.setItems(data)
    }

    private fun onPickFolderClicked(appCompatActivity: FragmentActivity, view: View) {
        // API 29 and above open the tree picker on the primary storage volume, and older versions
        // use the generic intent. Both use requestCode, so onActivityResult handles either one.
        val pickerIntent: Intent = if (Build.VERSION.SDK_INT >= 29) {
            (view.context.getSystemService(Context.STORAGE_SERVICE) as StorageManager).primaryStorageVolume
                .createOpenDocumentTreeIntent()
        } else {
            createFolderPickerIntent()
        }

        try {
            startActivityForResult(pickerIntent, requestCode)
        } catch (ae: ActivityNotFoundException) {
            Log.w(TAG, ae)

            DialogHelper.showErrorDialogFromResources(
                appCompatActivity,
                R.string.generic_error_dialog_title,
                R.string.ThemeOverlay_MaterialComponents_ActionBar
            )
        }
    }

    /**
     * Lists saved SAF roots: clicking a title opens that folder, and clicking a poster removes the
     * shortcut.
     */
    inner class ShortcutsAdapter : RecyclerView.Adapter<ShortcutsAdapter.ShortcutViewHolder>() {

        val items = ArrayList<SafRootEntity>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortcutViewHolder {
            val view = layoutInflater.inflate(R.layout.saf_shortcut_item, parent, false)
                ?: throw NullPointerException("Null after inflating")
            return ShortcutViewHolder(view)
        }

        override fun onBindViewHolder(holder: ShortcutViewHolder, position: Int) {
            val item: SafRootEntity = items[position]
            holder.binding.title.text = item.title
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Replaces the whole list and redraws every row, so order and contents come straight from
         * the view model data.
         */
        fun setItems(items: List<SafRootEntity>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        inner class ShortcutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val binding: ShortcutItemBinding = ShortcutItemBinding.bind(itemView)

            init {
                binding.poster.setOnClickListener {
                    // The list is not edited here; it changes only when the observer in
                    // setupShortcuts delivers new data.
                    viewModel.removeSAFShortcut(items[adapterPosition])
                }

                binding.title.setOnClickListener {
                    // The stored URI is resolved as a tree again; a null result does nothing.
                    val file = activity?.let { appCompatActivity ->
                        getDocumentFile(appCompatActivity, items[adapterPosition].uri)
                    }
                    file?.let { openDocumentFile(it) }
                }
            }
        }
    }

    /**
     * Companion state outlives fragment instances, so the navigation history and the current
     * folder survive recreation and every SAFFragment shares them.
     */
    companion object Factory {
        internal val TAG: String = SAFFragment::class.java.simpleName

        /**
         * Folders to go back to; onFolderOpened pushes onto it, and isReady and back navigation
         * pop from it.
         */
        private val folderStack = Stack<SafFile>()

        /**
         * Last folder whose listing succeeded.
         */
        private var currentFolder: SafFile? = null

        fun newFragment(): Fragment {
            return SAFFragment()
        }
    }
}
