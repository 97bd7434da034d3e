/*
 * Browses local storage folders and shows each folder's files in a list that the user can play
 * from or add to the queue. navigateTo lists a folder on the RxJava io scheduler and hands the
 * result to FileListObserver on the main thread. The observer builds the list adapter, and wraps
 * it in an ad-inserting adapter when ads apply. currentPath and the navigation stack live in the
 * companion object, so every instance of the fragment shares them. The last folder that listed
 * successfully is saved in preferences and restored in onViewCreated.
 */
package com.bratavex.mirroring.bigscreen.local

import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.connectsdk.R
import com.google.android.material.snackbar.Snackbar
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.Stack
import unnamed.AdLoader
import unnamed.AdsController
import unnamed.BaseLocalFragment
import unnamed.ExplorerBinding
import unnamed.ExplorerListAdapter
import unnamed.ExtraInfoMediaInfo
import unnamed.ImageListListener
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.observers.DisposableObserver
import unnamed.PrefsHelper
import unnamed.QueueHelper
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.UiUtils
import unnamed.WebVideo

class ExplorerFragment : BaseLocalFragment() {
    private lateinit var binding : ExplorerBinding
    private var adRecyclerAdapter : MoPubRecyclerAdapter? = null
    private var fileAdapter : ExplorerListAdapter? = null
    private var listObserver: FileListObserver? = null
    /**
     * Holds the lowercased search query that the last listing applied; onResume compares it with
     * the activity's query to decide whether to list again.
     */
    private var filterText: String? = null
    /**
     * columnCount and rowCount are multiplied to give the spacing of the repeating ads in
     * FileListObserver.
     */
    private var columnCount = 1
    private var rowCount = 1

    /**
     * Adds folder navigation to the image-list callbacks; backKey true means the move comes from
     * going back, so history is popped instead of pushed.
     */
    interface ExplorerListener : ImageListListener {
        fun onNavigate(path: String?, backKey: Boolean)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val contentView = inflater.inflate(R.layout.explorer, container, false)
        binding = ExplorerBinding.bind(contentView)
        return contentView
    }

    private fun destroyAdapter() {
        if (adRecyclerAdapter != null) {
            adRecyclerAdapter!!.destroy()
        }
    }

    /**
     * Disposes a listing that is still running so it cannot deliver into a destroyed fragment,
     * then releases the ad adapter.
     */
    override fun onDestroy() {
        localActivity?.setPreviewView(null)
        listObserver?.dispose()
        destroyAdapter()
        super.onDestroy()
    }

    override fun onPause() {
        localActivity?.setPreviewView(null)
        super.onPause()
    }

    /**
     * For example, if the activity query changed from "mov" to "clip" while paused, the current
     * folder is listed again with the new filter; a null query never triggers this.
     */
    override fun onResume() {
        localActivity?.setPreviewView(null)
        super.onResume()
        val newFilter = localActivity?.searchQuery
        if (newFilter != null && newFilter != filterText) {
            navigateTo(currentPath, true)
        }
    }

    override fun onStop() {
        localActivity?.setPreviewView(null)
        super.onStop()
    }

    /**
     * Routes item actions from the list adapter; playing a video first registers its poster as the
     * activity's preview view.
     */
    val listener: ExplorerListener = object : ExplorerListener {
        override fun onAddToQueue(webVideo: WebVideo, videoURL: String) {
            val activity = localActivity
            if (activity != null) QueueHelper.addWebVideoToQueue(activity, webVideo, videoURL)
        }

        override fun onVideoMenuClick(video: WebVideo, videoURL: String) {
        }

        override fun onPlayVideo(video: WebVideo, url: String, poster: ImageView) {
            val localActivity = localActivity
            if (localActivity != null) localActivity.setPreviewView(poster)
            MediaPlaybackHelper.loadMediaInfoAndPlay(activity as AppCompatActivity, video,
                url, false, video.pageUrl, video.referrer)
        }

        override fun onVideoLongClick(webVideo: WebVideo, videoURL: String) {
        }

        override fun onSourceSelected(webVideo: WebVideo, source: WebVideo.OtherSource) {
            MediaPlaybackHelper.loadVideoSubtitleInfo(
                activity as AppCompatActivity,
                webVideo,
                source
            )
        }

        override fun getAdAdapter(): MoPubRecyclerAdapter? {
            return adRecyclerAdapter
        }

        // History is recorded only when a current folder exists: going forward pushes it, going
        // back discards the top entry, and an empty stack is left alone.
        override fun onNavigate(path: String?, backKey: Boolean) {
            if (currentPath != null) {
                if (backKey) {
                    if (!backStack.isEmpty()) {
                        backStack.pop()
                    }
                } else {
                    backStack.push(currentPath)
                }
            }
            navigateTo(path, true)
        }
    }

    private val defaultPath: String
        get() = DebugFlags.defaultPath()
    /**
     * With refresh false, it lists only while the fragment is visible and has no adapter yet, so
     * repeated visibility calls do not rebuild the list; nothing happens without an activity or
     * storage permission.
     */
    fun navigateTo(path: String?, refresh: Boolean) {
        if (!refresh && (!userVisibleHint || fileAdapter != null)) {
            Log.i(TAG, "Not refreshing adapter")
            return
        }
        val activity = localActivity ?: return
        if (DebugFlags.hasStoragePermission(activity) == false) {
            return
        }
        // currentPath keeps the path exactly as passed, so a null path lists the default folder
        // while currentPath stays null.
        currentPath = path
        val finalPath = path ?: defaultPath
        val file = File(finalPath)
        val hasParent = file.parentFile != null

        // The previous listing is disposed and removed from the activity's disposables, so a
        // slower earlier listing cannot replace the newer one.
        listObserver?.let {
            it.dispose()
            activity.disposables.remove(it)
        }
        val observer = FileListObserver(activity, this, hasParent, path, file)
        listObserver = observer
        // An exception thrown by listDirectory inside create reaches the observer's onError rather
        // than crashing the io thread.
        activity.disposables.add(
            Observable.create { e: ObservableEmitter<List<File>> ->
                if (!e.isDisposed) {
                    e.onNext(listDirectory(hasParent, file))
                    e.onComplete()
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(observer)
        )
    }

    /**
     * The shortcut is shown only if its folder exists when the view is bound; otherwise it is
     * hidden and gets no click handler.
     */
    protected fun bindShortcut(storage0000_0000Shortcut: View, storage00000000Path: String) {
        if (File(storage00000000Path).exists()) {
            storage0000_0000Shortcut.setOnClickListener { navigateTo(storage00000000Path, true) }
            storage0000_0000Shortcut.visibility = View.VISIBLE
        } else {
            storage0000_0000Shortcut.visibility = View.GONE
        }
    }

    /**
     * An unreadable or empty folder yields an empty list, which is sorted by the activity's
     * setting and then filtered by name case-insensitively, so "Mov" keeps "MyMovie.mp4".
     */
    @Throws(IOException::class)
    private fun listDirectory(hasParent: Boolean, file: File): List<File> {
        var newFiles: MutableList<File> = ArrayList()
        if (file.canRead()) {
            val filesInDir = file.listFiles()
            if (filesInDir != null && filesInDir.size > 0) {
                newFiles.addAll(filesInDir.asList())
            }
        }
        val localActivity = localActivity
        if (localActivity != null) {
            val sortBy = localActivity.sortBy
            val ascending = localActivity.isSortAscending
            if (sortBy != null && sortBy != LocalActivity.SortBy.UNSORTED) {
                Collections.sort(newFiles, Comparator { f0: File, f1: File ->
                    compareFiles(
                        sortBy, ascending, f0, f1
                    )
                })
            }
            filterText = localActivity.searchQuery
        }
        if (!filterText.isNullOrBlank()) {
            val filter = filterText!!.lowercase(Locale.getDefault())
            filterText = filter
            newFiles = newFiles.filter { f -> f.name.lowercase(Locale.getDefault()).contains(filter) }
                .toMutableList()
        }
        // The parent entry is inserted after sorting and filtering, so it always stays first; only
        // a folder with no parent that also cannot be read is treated as an error.
        if (hasParent) {
            newFiles.add(0, file.parentFile)
        } else if (!file.canRead()) {
            throw IOException("Cant read folder")
        }
        return newFiles
    }

    /**
     * Each emitted list replaces the fragment's adapter; the constructor captures the path and
     * file so that errors and preferences refer to the listing that produced them.
     */
    private class FileListObserver constructor(
        private val activity: LocalActivity,
        private val fragment: ExplorerFragment,
        private val hasParent: Boolean,
        private val path: String?,
        private val file: File,
    ) :
        DisposableObserver<List<File>>() {
        override fun onNext(files: List<File>) {
            val list = fragment.binding.explorerList
            fragment.fileAdapter =
                ExplorerListAdapter(activity, list, files, hasParent, fragment.listener)
            // Non-premium users get an ad after the first item and then every columnCount ×
            // rowCount items; for example, 1 column and 12 rows give an ad every 12 items.
            if (activity.isPremiumUser == false && !AdsController.isAdsDisabled()) {
                val adPositioning = MoPubNativeAdPositioning.MoPubClientPositioning()
                adPositioning.addFixedPosition(1)
                adPositioning.enableRepeatingPositions(fragment.columnCount * fragment.rowCount)
                // The previous ad adapter is destroyed before a new one wraps the fresh file
                // adapter.
                fragment.destroyAdapter()
                val adAdapter = MoPubRecyclerAdapter(
                    activity, fragment.fileAdapter!!,
                    adPositioning
                )
                fragment.adRecyclerAdapter = adAdapter
                AdsController.registerAdapter(fragment.adRecyclerAdapter)
                fragment.binding.explorerList.adapter = fragment.adRecyclerAdapter
                val nativeGami = activity.app.nativeAdUnitId
                AdLoader.bindNativeAdapter(adAdapter, nativeGami)
            } else {
                fragment.binding.explorerList.adapter = fragment.fileAdapter
            }
            // The path is saved only after a successful listing, and it may be null when the
            // default folder was shown.
            PrefsHelper.putString(activity, "webvideo.explorer.last", path)
        }

        /**
         * A failed listing leaves the old list in place and offers a snackbar whose action lists
         * the default folder.
         */
        override fun onError(e: Throwable) {
            Log.w(TAG, e)
            fragment.showRetrySnackbar(file)
        }

        override fun onComplete() {}
    }

    /**
     * Does nothing when the fragment has no activity; otherwise it shows a long snackbar with
     * white text on the activity's coordinator view.
     */
    private fun showRetrySnackbar(file: File) {
        val activity = this.activity
        val snackbar = if (activity == null) null else Snackbar.make(
            activity.findViewById(R.id.coordinator),
            R.string.unable_to_display_an_error_occurred,
            Snackbar.LENGTH_LONG
        )
            .setAction(
                com.sollano.adsforcast.R.string.Base_V14_Theme_MaterialComponents_Light_Dialog
            ) { v: View? -> navigateTo(defaultPath, true) }
            .setActionTextColor(ContextCompat.getColor(activity, R.color.color_accent))
        if (snackbar != null) {
            val tv = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
            tv.setTextColor(Color.WHITE)
            UiUtils.configureSnackbarText(snackbar, 1)
            snackbar.show()
        }
    }

    /**
     * Queues every non-directory entry of the current list, which skips the parent entry. Media
     * info is built on the main executor and the queue is updated on the UI thread.
     */
    override fun reload() {
        val files = fileAdapter?.files ?: return
        val localActivity = activity ?: return
        WebVideoCasterApplication.mainExecutor.execute {
            val paths = ArrayList<ExtraInfoMediaInfo>()
            for (file in files) {
                if (file.isDirectory) {
                    continue
                }
                // Files for which buildVideoInfo returns null are left out of the queue.
                val webVideo = ExplorerListAdapter.createVideoItem(files, file, null)
                val videoInfo = MediaPlaybackHelper.buildVideoInfo(
                    localActivity, webVideo,
                    file.absolutePath, webVideo.pageUrl, webVideo.referrer
                )
                    ?: continue
                paths.add(videoInfo)
            }
            UiUtils.runOnUiThread {
                val activity = localActivity
                if (activity != null) QueueHelper.addToQueue(
                    activity,
                    *paths.toTypedArray<ExtraInfoMediaInfo>()
                )
            }
        }
    }

    /**
     * Clearing content simply lists the current folder again with the current sort and filter.
     */
    override fun clearContent() {
        navigateTo(currentPath, true)
    }

    /**
     * Acts as back handling: it pops the last folder and lists it, returning true; returning false
     * when the stack is empty, or the popped entry is null, lets the caller handle back itself.
     */
    override fun isReady(): Boolean {
        if (!backStack.isEmpty()) {
            val path = backStack.pop()
            if (path != null) {
                navigateTo(path, true)
                return true
            }
        }
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val margin: Int = UiUtils.dpToPx(8)
        val size: Point = ImageUtils.getScreenSize()
        val width: Int = UiUtils.dpToPx(320) + margin
        Math.floor((size.x / width).toDouble())
        val itemHeight =
            resources.getDimensionPixelSize(com.sollano.adsforcast.R.dimen.m3_card_elevated_elevation)
        // The row count is how many item heights fit in the screen height, using integer division;
        // for example, 1920 px and 160 px items give 12.
        rowCount = (size.y / itemHeight)
        columnCount = 1
        val llm = RecyclerViewLinearLayout(activity)
        binding.explorerList.setLayoutManager(llm)
        binding.homeButton.setOnClickListener { view1: View? -> navigateTo(DebugFlags.defaultPath(), true) }
        val favoritePath = DebugFlags.favoritePath(false)
        // An empty favorite path hides the button, though its click handler is still attached.
        if (TextUtils.isEmpty(favoritePath)) {
            binding.favoriteButton.visibility = View.GONE
        } else {
            binding.favoriteButton.visibility = View.VISIBLE
        }
        binding.favoriteButton.setOnClickListener { navigateTo(favoritePath, true) }
        bindShortcut(binding.storage00000000Shortcut, "/storage/0000-0000/")
        bindShortcut(binding.storageShortcut, "/storage")
        binding.sdcardButton.setOnClickListener { navigateTo("/sdcard", true) }
        binding.mntButton.setOnClickListener { navigateTo("/mnt", true) }
        binding.dataButton.setOnClickListener { navigateTo("/data", true) }

        // refresh false means the first listing waits until the fragment is visible;
        // setUserVisibleHint makes the same call later, so the saved folder is kept as current.
        currentPath = currentPath ?: PrefsHelper.getPrefs(context).getString("webvideo.explorer.last", defaultPath)
        navigateTo(currentPath, false)
    }

    /**
     * The first listing can be triggered here once the fragment becomes visible; the context check
     * skips calls made before it is attached.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && context != null) {
            navigateTo(currentPath, false)
        }
    }

    /**
     * backStack and currentPath are static, so navigation history and the current folder survive
     * when the fragment is recreated in the same process.
     */
    companion object {
        val TAG : String = ExplorerFragment::class.java.simpleName
        private val backStack = Stack<String?>()
        private var currentPath: String? = null
        fun newInstance(): Fragment {
            return ExplorerFragment()
        }

        /**
         * NAME and SIZE place directories before files whatever the direction, and only entries of
         * the same kind are then compared. MOD_DATE compares all entries by timestamp, and
         * descending order swaps the operands.
         */
        private fun compareFiles(
            sortBy: LocalActivity.SortBy,
            ascending: Boolean,
            file: File,
            t1: File,
        ): Int {
            when (sortBy) {
                LocalActivity.SortBy.NAME -> {
                    if (file.isDirectory && !t1.isDirectory) {
                        return -1
                    } else if (!file.isDirectory && t1.isDirectory) {
                        return 1
                    }
                    // For example, ascending compares "apple" with "banana" after lowercasing and
                    // gives a negative result, so "Apple.mp4" sorts before "banana.mp4".
                    return if (ascending) {
                        file.name.lowercase(Locale.getDefault()).compareTo(t1.name.lowercase(Locale.getDefault()))
                    } else {
                        t1.name.lowercase(Locale.getDefault()).compareTo(file.name.lowercase(Locale.getDefault()))
                    }
                }

                LocalActivity.SortBy.SIZE -> {
                    if (file.isDirectory && !t1.isDirectory) {
                        return -1
                    } else if (!file.isDirectory && t1.isDirectory) {
                        return 1
                    }
                    return if (ascending) {
                        java.lang.Long.compare(file.length(), t1.length())
                    } else {
                        java.lang.Long.compare(t1.length(), file.length())
                    }
                }

                LocalActivity.SortBy.MOD_DATE -> return if (ascending) {
                    java.lang.Long.compare(file.lastModified(), t1.lastModified())
                } else {
                    java.lang.Long.compare(t1.lastModified(), file.lastModified())
                }

                LocalActivity.SortBy.UNSORTED -> return 0
                else -> return 0
            }
        }
    }
}
