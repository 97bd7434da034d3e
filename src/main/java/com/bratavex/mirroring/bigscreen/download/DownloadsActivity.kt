package com.bratavex.mirroring.bigscreen.download

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.connectsdk.core.MediaInfo
import com.google.android.material.snackbar.Snackbar
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper
import com.bratavex.mirroring.bigscreen.NavDrawerActivity
import com.bratavex.mirroring.bigscreen.R
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import java.io.File
import java.io.FileNotFoundException
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AdLoader
import unnamed.AdsController
import unnamed.AppSettings
import unnamed.TransitionViewProvider
import io.reactivex.disposables.Disposable
import unnamed.DownloadItem
import unnamed.DownloadManager2
import unnamed.DownloadsAdapter
import unnamed.DownloadsViewModel
import unnamed.DrawerBinding
import unnamed.AppUtils
import io.reactivex.subjects.PublishSubject
import unnamed.ExtraInfoMediaInfo
import unnamed.HeaderItem
import unnamed.ListItem
import unnamed.MediaInfoDialogs
import unnamed.MediaTypeUtils
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.ThumbnailServlet
import unnamed.UiUtils
import unnamed.WebVideo

/**
 * Activity or screen for showing current downloads.
 */
class DownloadsActivity : NavDrawerActivity(), TransitionViewProvider {

    private val viewModel: DownloadsViewModel by viewModels()
    /**
     * Only the timing of emissions matters to the debounce in onItemsChanged; the Boolean value
     * itself is ignored.
     */
    private val itemsSubject = PublishSubject.create<Boolean>()

    /**
     * Assigned in getContentView; every later use of binding depends on that call having happened
     * first, or lateinit throws.
     */
    private lateinit var binding: DrawerBinding
    private var downloadsAdapter: DownloadsAdapter? = null
    /**
     * Holds the view last tapped for playback so getTransitionView can hand it out; it is cleared
     * on pause, stop, resume and destroy so a stale view is not reused.
     */
    private var clickedView: View? = null
    /**
     * Set only in the non-premium branch of setupList; the previous instance is destroyed before
     * it is replaced, and again in onDestroy.
     */
    private var adapter: MoPubRecyclerAdapter? = null
    /**
     * Nothing in this class sets this to true, so onItemsChanged passes every list straight to
     * submitItems.
     */
    private var debounceUpdates: Boolean = false
    private var debounceSubscription: Disposable? = null
    private var mediaInfoDisposable: Disposable? = null
    /**
     * The LiveData that is currently observed, kept so that setupList can remove its observer
     * before it attaches a new one.
     */
    private var downloads: LiveData<List<DownloadItem>>? = null
    /**
     * Set in onCreate; multiplied by spanMultiplier, it gives the interval at which ads repeat in
     * setupList.
     */
    private var spanCount = 0
    private var spanMultiplier = 1

    override fun getDrawerLayoutId() = 2131362224
    override fun getNavigationViewId() = 2131362665
    override fun getContentLayoutId() = 2131558493
    override fun getToolbarId() = R.id.toolbar
    override fun getBannerLayoutId() = 2131361883
    override fun getCastButtonId() = 2131362045
    override fun getMiniControllerId() = 2131362526
    override fun isYoutubeShowing() = false

    /**
     * Callbacks that DownloadsAdapter invokes for row actions; each one runs on the main thread
     * and uses the activity's view model and views.
     */
    private val itemListener = object : DownloadItemListener {

        override fun getAdapter(): MoPubRecyclerAdapter? = this@DownloadsActivity.adapter

        override fun removeDownload(item: DownloadItem) {
            // A main-thread coroutine is needed because removeItem suspends; the snackbar is shown
            // only when the view model reports that the entry was removed.
            CoroutineScope(Dispatchers.Main).launch {
                if (removeItem(item)) {
                    val snackbar = Snackbar.make(findViewById<View>(R.id.coordinator),
                            R.string.download_removed, Snackbar.LENGTH_LONG)
                            .setAction(R.string.undo_button) {
                                // Undo adds the same item back. The snackbar then dismisses with
                                // DISMISS_EVENT_ACTION, so the check below keeps the file.
                                viewModel.addDownloadItem(item)
                            }
                            .setActionTextColor(ContextCompat.getColor(this@DownloadsActivity, R.color.color_accent))
                            .setCallback(object : Snackbar.Callback() {
                                override fun onShown(snackbar: Snackbar) {
                                    super.onShown(snackbar)
                                }

                                override fun onDismissed(snackbar: Snackbar, event: Int) {
                                    super.onDismissed(snackbar, event)
                                    // Unless the removal was undone, delete the file and the entry
                                    if (event != DISMISS_EVENT_ACTION) {
                                        deleteLocalFile(item, event)
                                        CoroutineScope(Dispatchers.Main).launch {
                                            viewModel.removeDownload(item)
                                        }
                                    }
                                }
                            })
                    val textView = snackbar.view.findViewById<View>(
                            com.google.android.material.R.id.snackbar_text) as TextView
                    // -1 is the colour int with every bit set, which is opaque white.
                    textView.setTextColor(-1)
                    UiUtils.configureSnackbarText(snackbar, 1)
                    snackbar.show()
                }
            }
        }

        override fun retryDownload(item: DownloadItem) {
            // Acts as a pause/resume toggle. A download that is DOWNLOADING and not paused becomes
            // PAUSED; every other state, such as PAUSED, FAILED or COMPLETE, is set to QUEUED.
            if (item.status == DownloadStatus.DOWNLOADING &&
                    !DownloadManager2.instance.isPaused(item)) {
                item.status = DownloadStatus.PAUSED
            } else {
                item.status = DownloadStatus.QUEUED
            }
            // The change is saved through the view model, and the LiveData observer then refreshes
            // the list.
            viewModel.updateDownloadItem(item)
        }

        override fun showMediaInfo(downloadItem: DownloadItem) {
            val renderModel = createRenderModel(downloadItem)
            val mediaInfoObservable = MediaPlaybackHelper.loadExtraInfoMediaInfo(this@DownloadsActivity,
                    renderModel, downloadItem.url, renderModel.pageUrl, renderModel.referrer)
            mediaInfoObservable.subscribe(object : SingleObserver<ExtraInfoMediaInfo> {
                override fun onSuccess(extraInfoMediaInfo: ExtraInfoMediaInfo) {
                    MediaInfoDialogs.show(this@DownloadsActivity, extraInfoMediaInfo)
                }

                override fun onError(e: Throwable) {
                    Log.w(TAG, "Unable to get media info", e)
                }

                // Disposing the previous request means only the most recent lookup can open a
                // dialog; onDestroy also releases the request that was kept here.
                override fun onSubscribe(d: Disposable) {
                    mediaInfoDisposable?.dispose()
                    mediaInfoDisposable = d
                }
            })
        }

        // Other apps get the file with its media type, through the local server.
        override fun openExternally(downloadItem: DownloadItem) {
            val model = createRenderModel(downloadItem)
            MediaPlaybackHelper.openExternally(this@DownloadsActivity, model, model.getOther(0))
        }

        override fun playVideo(downloadItem: DownloadItem, view: View?) {
            // Kept so that getTransitionView can animate from the tapped row once playback starts.
            clickedView = view
            val model = createRenderModel(downloadItem)
            val sourceUrl = model.getOther(0)?.sourceUrl
            // With no source URL, nothing plays; the problem is only logged and reported.
            if (sourceUrl != null) {
                MediaPlaybackHelper.loadMediaInfoAndPlay(this@DownloadsActivity, model, sourceUrl, false,
                        model.pageUrl, model.referrer)
            } else {
                Log.w(TAG, "Missing video url for $model")
                AppUtils.logException(Exception("Missing url for $model"))
            }
        }

        // Unlike the other two removal paths, dismissing this snackbar does nothing more. Only the
        // entry is removed, the file stays where it is, and undo adds the entry back.
        override fun removeFromApp(item: DownloadItem) {
            CoroutineScope(Dispatchers.Main).launch {
                if (removeItem(item)) {
                    val snackbar = Snackbar.make(findViewById<View>(R.id.coordinator),
                            R.string.download_removed, Snackbar.LENGTH_LONG)
                            .setAction(R.string.undo_button) {
                                viewModel.addDownloadItem(item)
                            }
                            .setActionTextColor(ContextCompat.getColor(this@DownloadsActivity, R.color.color_accent))
                            .setCallback(object : Snackbar.Callback() {
                                override fun onShown(snackbar: Snackbar) {
                                    super.onShown(snackbar)
                                }

                                override fun onDismissed(snackbar: Snackbar, event: Int) {
                                    super.onDismissed(snackbar, event)
                                }
                            })
                    val textView = snackbar.view.findViewById<View>(
                            com.google.android.material.R.id.snackbar_text) as TextView
                    textView.setTextColor(-1)
                    UiUtils.configureSnackbarText(snackbar, 1)
                    snackbar.show()
                }
            }
        }

        // Behaves like removeDownload: the entry is removed at once, and the file is deleted when
        // the snackbar closes for any reason other than its undo action.
        override fun removeFromDisk(item: DownloadItem) {
            CoroutineScope(Dispatchers.Main).launch {
                item.file
                if (removeItem(item)) {
                    val snackbar = Snackbar.make(findViewById<View>(R.id.coordinator),
                            R.string.download_removed, Snackbar.LENGTH_LONG)
                            .setAction(R.string.undo_button) {
                                viewModel.addDownloadItem(item)
                            }
                            .setActionTextColor(ContextCompat.getColor(this@DownloadsActivity, R.color.color_accent))
                            .setCallback(object : Snackbar.Callback() {
                                override fun onShown(snackbar: Snackbar) {
                                    super.onShown(snackbar)
                                }

                                override fun onDismissed(snackbar: Snackbar, event: Int) {
                                    super.onDismissed(snackbar, event)
                                    // Unless the removal was undone, delete the file and the entry
                                    if (event != DISMISS_EVENT_ACTION) {
                                        deleteLocalFile(item, event)
                                        CoroutineScope(Dispatchers.Main).launch {
                                            viewModel.removeDownload(item)
                                        }
                                    }
                                }
                            })
                    val textView = snackbar.view.findViewById<View>(
                            com.google.android.material.R.id.snackbar_text) as TextView
                    textView.setTextColor(-1)
                    UiUtils.configureSnackbarText(snackbar, 1)
                    snackbar.show()
                }
            }
        }
    }

    private fun createRenderModel(downloadItem: DownloadItem): WebVideo {
        val filename: String?
        val url: String
        val mimeType: String?
        var isTemporary = false
        val mediaType: MediaInfo.MediaType
        val thumbnailUrl: String?

        if (downloadItem.file.startsWith("content://")) {
            val uri = Uri.parse(downloadItem.file)
            filename = FileUtils.getFileName(uri)
            url = downloadItem.file
            // When the resolver gives no usable name, the extension is taken from the URI string
            // instead.
            if (filename == null || filename.isBlank()) {
                mimeType = FileUtils.getFileExtension(url)
            } else {
                mimeType = FileUtils.getFileExtension(filename)
            }
            val forcedMimeType = MediaTypeUtils.guessMimeType(mimeType)
            mediaType = MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(forcedMimeType, url)
            thumbnailUrl = ThumbnailServlet.buildThumbnailUrl(url, ThumbnailServlet.getThumbnailSize(), true)
            return WebVideo(mediaType, thumbnailUrl, isTemporary, null,
                    filename, "downloadactivity").apply {
                // -1L stands in for the size when totalBytes is null.
                addSource(url, forcedMimeType, downloadItem.totalBytes ?: -1L)
            }
        }
        // Plain path branch: for example, "/x/clip.mp4" gives the name clip.mp4, and its absolute
        // path serves as the source URL.
        val file = File(downloadItem.file)
        filename = file.name
        url = file.absolutePath
        mimeType = FileUtils.getFileExtension(url)
        val forcedMimeType = MediaTypeUtils.guessMimeType(mimeType)
        mediaType = MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(forcedMimeType, url)
        thumbnailUrl = ThumbnailServlet.buildThumbnailUrl(file.absolutePath, ThumbnailServlet.getThumbnailSize(),
                true)
        return WebVideo(mediaType, thumbnailUrl, isTemporary, null,
                file.name, "downloadactivity").apply {
            // File.length() returns 0 when the file no longer exists, so a missing file yields a
            // zero-size source.
            addSource(url, forcedMimeType, file.length())
        }
    }

    /**
     * Returns true only when the view model removed the entry and an adapter exists. If the
     * adapter shows exactly one row at that moment, the list is rebuilt with setupList so that the
     * emptied state starts from a fresh adapter.
     */
    private suspend fun removeItem(item: DownloadItem): Boolean {
        val adapter = downloadsAdapter
        val removed = viewModel.removeDownload(item)
        if (removed && adapter != null && item != null) {
            if (adapter.itemCount == 1) {
                setupList()
            }
            return true
        }
        return false
    }

    /**
     * The items are sorted with compareItems, and a header is inserted before the first FAILED
     * item and before the first COMPLETE one. For example, A(downloading), C(failed), B(complete),
     * D(complete) gives A, Failed header, C, Completed header, B, D.
     */
    private fun submitItems(items: List<DownloadItem?>, adapter: DownloadsAdapter) {
        val newItems = ArrayList<ListItem>()
        Collections.sort(items, object : Comparator<DownloadItem?> {
            override fun compare(downloadItem: DownloadItem?, downloadItem2: DownloadItem?): Int {
                return compareItems(downloadItem, downloadItem2)
            }
        })
        var addedFailedHeader = false
        var addedCompletedHeader = false
        // Because sorting groups statuses together, each header flag flips at most once and each
        // header appears at most once.
        for (item in items) {
            if (!addedFailedHeader &&
                    item?.status == DownloadStatus.FAILED) {
                newItems.add(ListItem(header = HeaderItem(getString(R.string.failed_download_list_header))))
                addedFailedHeader = true
            }
            if (!addedCompletedHeader &&
                    item?.status == DownloadStatus.COMPLETE) {
                newItems.add(ListItem(header = HeaderItem(getString(R.string.completed_download_list_header))))
                addedCompletedHeader = true
            }
            newItems.add(ListItem(item))
        }
        adapter.updateItems(newItems)
        // The empty-state container is shown only when no rows were built, and the list is shown
        // otherwise.
        if (newItems.isEmpty()) {
            binding.container.visibility = View.VISIBLE
            binding.listView.visibility = View.GONE
        } else {
            binding.container.visibility = View.GONE
            binding.listView.visibility = View.VISIBLE
        }
    }

    /**
     * Both items must be non-null, or the !! operators throw. COMPLETE items sort after everything
     * else, and FAILED items sort after everything except COMPLETE. Items that tie on that rank
     * sort newest first. For example, with added values of 10 and 20 and the same status,
     * 20.compareTo(10) is 1, so the item added at 20 comes first.
     */
    private fun compareItems(downloadItem: DownloadItem?, downloadItem2: DownloadItem?): Int {
        val status = downloadItem!!.status
        val downloadItem2Status = downloadItem2!!.status
        if (status == downloadItem2Status) {
            return downloadItem2.added.compareTo(downloadItem.added)
        }
        if (status == DownloadStatus.COMPLETE &&
                downloadItem2Status != DownloadStatus.COMPLETE) {
            return 1
        }
        if (downloadItem2Status == DownloadStatus.COMPLETE &&
                status != DownloadStatus.COMPLETE) {
            return -1
        }
        if (status == DownloadStatus.FAILED &&
                downloadItem2Status != DownloadStatus.COMPLETE && downloadItem2Status != DownloadStatus.FAILED) {
            return 1
        }
        return if (downloadItem2Status == DownloadStatus.FAILED &&
                status != DownloadStatus.COMPLETE && status != DownloadStatus.FAILED) {
            -1
        } else downloadItem2.added.compareTo(downloadItem.added)
    }

    companion object {
        private val TAG = DownloadsActivity::class.java.simpleName
    }

    /**
     * The deletion runs on the IO dispatcher. Only the three caught exception types are logged and
     * shown to the user in a long toast. The Boolean returned by delete is ignored.
     */
    private fun deleteLocalFile(item: DownloadItem, event: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            Log.i(TAG, "Deleting download $item because of dimiss $event")
            try {
                // A content:// download is deleted through its document, a plain path directly
                withContext(Dispatchers.IO) {
                    if (item.file.startsWith("content://")) {
                        DocumentFile.fromSingleUri(this@DownloadsActivity, Uri.parse(item.file))?.delete()
                    } else {
                        File(item.file).delete()
                    }
                }
            } catch (e: FileNotFoundException) {
                Log.w(TAG, "Can't delete ${item.url}", e)
                Toast.makeText(this@DownloadsActivity,
                        getString(com.sollano.adsforcast.R.string.Widget_MaterialComponents_TimePicker_Display),
                        Toast.LENGTH_LONG).show()
            } catch (e: UnsupportedOperationException) {
                Log.w(TAG, "Can't delete ${item.url}", e)
                Toast.makeText(this@DownloadsActivity,
                        getString(com.sollano.adsforcast.R.string.Widget_MaterialComponents_TimePicker_Display),
                        Toast.LENGTH_LONG).show()
            } catch (e: SecurityException) {
                Log.w(TAG, "Can't delete ${item.url}", e)
                Toast.makeText(this@DownloadsActivity,
                        getString(com.sollano.adsforcast.R.string.Widget_MaterialComponents_TimePicker_Display),
                        Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Destroys the ad adapter but leaves the field set; callers that need it cleared set it to
     * null themselves.
     */
    private fun destroyAdapter() {
        if (adapter != null) {
            adapter!!.destroy()
        }
    }

    /**
     * Runs on every resume and when the list empties, so it always builds a fresh adapter, and
     * observes the downloads for it in place of the previous observer.
     */
    fun setupList() {
        val recyclerView = binding.listView
        val adapter = DownloadsAdapter(this, recyclerView, itemListener)
        downloadsAdapter = adapter
        binding.listView.adapter = adapter
        if (!isPremiumUser) {
            AdsController.prepare()
            // The first ad goes at position 1 and then repeats every spanCount × spanMultiplier
            // rows; for example, a spanCount of 12 with a multiplier of 1 gives ads every 12 rows.
            val settings = MoPubNativeAdPositioning.MoPubClientPositioning()
            settings.addFixedPosition(1)
            settings.enableRepeatingPositions(spanCount * spanMultiplier)
            // Each resume builds a new ad adapter, so the old one is destroyed before it is
            // replaced.
            destroyAdapter()
            val moPubAdapter = MoPubRecyclerAdapter(this, adapter, settings)
            this.adapter = moPubAdapter
            AdsController.register(moPubAdapter)
            // The list shows the ad wrapper, which places ad rows among the download rows.
            binding.listView.adapter = this.adapter
            val adUnitId = app.nativeAdUnitId
            AdLoader.loadAds(moPubAdapter, adUnitId)
        } else {
            binding.listView.adapter = downloadsAdapter
        }
        // One observer at a time: the one of the previous adapter goes.
        downloads?.removeObservers(this)
        // The lambda captures the adapter built in this call, so updates always reach the adapter
        // currently attached to the list.
        downloads = viewModel.getDownloads().also { it.observe(this) { items -> onItemsChanged(adapter, items) } }
    }

    override fun onPremiumStatusChanged() {
        super.onPremiumStatusChanged()
    }

    override fun getTransitionView(): View? = clickedView

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val padding = UiUtils.dpToPx(8)
        val screenSize = ImageUtils.getScreenSize()
        val columnWidth = UiUtils.dpToPx(320) + padding
        // The span count used for ads is the screen height divided by a fixed dimension, in
        // pixels; for example, 1920 / 96 gives 20.
        val spanCount = Math.floor((screenSize.x / columnWidth).toDouble())
        val barHeight = resources.getDimensionPixelSize(com.sollano.adsforcast.R.dimen.m3_badge_horizontal_offset)
        this.spanCount = screenSize.y / barHeight
        UiUtils.adjustScreenBrightness(this)
        // The rows are laid out in a single linear list.
        binding.listView.layoutManager = RecyclerViewLinearLayout(this)
        spanMultiplier = 1
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(2131623938, menu)
        return true
    }

    /**
     * The list is detached from its adapter and the pending media-info request is disposed before
     * the ad adapter is destroyed and the superclass finishes teardown.
     */
    override fun onDestroy() {
        binding.listView.itemAnimator = null
        binding.listView.adapter = null
        downloadsAdapter = null
        mediaInfoDisposable?.dispose()
        mediaInfoDisposable = null
        destroyAdapter()
        adapter = null
        super.onDestroy()
        clickedView = null
    }

    /**
     * Toggles the checkable item, saves the new state, and invalidates the menu so
     * onPrepareOptionsMenu applies the saved value again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 2131362209) {
            item.isChecked = !item.isChecked
            AppSettings.setDownloadsMenuChecked(this, item.isChecked)
            invalidateOptionsMenu()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        clickedView = null
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Restores the check mark from settings every time the menu is prepared.
        menu?.findItem(2131362209)?.setChecked(AppSettings.isDownloadsMenuChecked())
        return super.onPrepareOptionsMenu(menu)
    }

    @RequiresApi(api = 23)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Request code 3 is handled here unless the drawer helper is waiting on it. When
        // permission is granted, all rows are redrawn so they can load their content again.
        if (requestCode == 3 && !navDrawerHelper.isPendingPermissionRequest(requestCode)) {
            DebugFlags.dispatchPermissionResult(this, object : DebugFlags.PermissionCallback {
                override fun onResult(granted: Boolean) {
                    if (granted && downloadsAdapter != null) {
                        downloadsAdapter?.notifyDataSetChanged()
                    }
                }
            }, requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        navDrawerHelper.setSelectedItem(2131362663)
        // The list is rebuilt on every resume, which also swaps the LiveData observer to the new
        // adapter.
        setupList()
        clickedView = null
    }

    override fun onStop() {
        super.onStop()
        clickedView = null
    }

    fun setClickedOnView(view: View?) {
        clickedView = view
    }

    override fun getContentView(): DrawerLayout {
        val b = DrawerBinding.inflate(layoutInflater)
        binding = b
        return binding.root
    }

    /**
     * When debounceUpdates is off, each list is submitted at once. When it is on, the first call
     * creates a single subscription, and every change sends a tick; submitItems then runs on the
     * main thread 1000 ms after the most recent tick.
     */
    private fun onItemsChanged(downloadsAdapter: DownloadsAdapter, list: List<DownloadItem>) {
        if (!debounceUpdates) {
            submitItems(list, downloadsAdapter)
            return
        }
        if (debounceSubscription == null) {
            debounceSubscription = itemsSubject.debounce(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe {
                        submitItems(list, downloadsAdapter)
                    }
        }
        itemsSubject.onNext(true)
    }

    /**
     * Grid layout manager that reports and swallows index errors thrown while laying out children.
     */
    class SafeGridLayoutManager : GridLayoutManager(null, 1) {
        /**
         * An IndexOutOfBoundsException during layout is logged and reported instead of crashing,
         * and that layout pass is abandoned. The superclass constructor gives a span count of 1
         * and no context.
         */
        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            try {
                super.onLayoutChildren(recycler, state)
            } catch (e: IndexOutOfBoundsException) {
                Log.e(TAG, "meet a IOOBE in RecyclerView", e)
                AppUtils.logException(e)
            }
        }
    }

    /**
     * Implemented by itemListener and handed to DownloadsAdapter, which calls these methods when
     * the user acts on a row.
     */
    interface DownloadItemListener {
        fun getAdapter(): MoPubRecyclerAdapter?

        fun removeFromDisk(item: DownloadItem)

        fun retryDownload(item: DownloadItem)

        fun showMediaInfo(downloadItem: DownloadItem)

        fun openExternally(downloadItem: DownloadItem)

        fun removeDownload(item: DownloadItem)

        fun removeFromApp(item: DownloadItem)

        fun playVideo(downloadItem: DownloadItem, view: View?)
    }
}
