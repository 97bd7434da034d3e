/*
 * Shows the device's local videos in a list or grid, queried from MediaStore on a background
 * thread and, for non-premium users with ads enabled, wrapped in a native-ad adapter. reloadVideos
 * is the one path that loads data: lifecycle callbacks, visibility changes, refresh and folder
 * selection all go through it. It builds a LIKE filter from the host's search text plus an
 * optional bucket id, swaps the new cursor into the cursor field, then rebuilds the folder strip
 * and the video adapter on the main thread. A non-null cursor suppresses non-forced reloads, and
 * onStop and onDestroy close it. The host activity must be a LocalActivity, since currentActivity
 * casts to it.
 */
package com.bratavex.mirroring.bigscreen.local

import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.sollano.adsforcast.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AdsController
import unnamed.BucketSelectionListener
import unnamed.AppUtils
import unnamed.GridSpacingItemDecoration
import unnamed.ImageListListener
import unnamed.LocalFolderAdapter
import unnamed.MediaBucket
import unnamed.AdLoader
import unnamed.PrefsHelper
import unnamed.QueueHelper
import unnamed.UiUtils
import unnamed.VideosBinding
import unnamed.VideosListAdapter
import unnamed.WebVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import kotlin.math.floor

class VideosFragment : Fragment() {

    companion object {
        private val TAG: String = VideosFragment::class.java.simpleName

        fun newInstance(): Fragment = VideosFragment()
    }

    /**
     * Selected folder, or null for all folders; restored from preferences in onViewCreated and
     * saved or cleared on each query.
     */
    private var bucketId: Int? = null
    private lateinit var binding: VideosBinding

    private var videoAdapter: VideosListAdapter? = null
    /**
     * Set only when the ad wrapper is built; it stays set when a later load shows the plain
     * adapter.
     */
    private var adsAdapter: MoPubRecyclerAdapter? = null
    private var cursor: Cursor? = null
    /**
     * Screen height divided by the row dimension; multiplied by spanCount it sets the repeat
     * interval between ad slots.
     */
    private var rowsOnScreen = 0

    /**
     * The last search/filter text that was used or null, if none.  This is used to prevent
     * reloading the videos if the search query text has not changed.
     */
    private var filterText: String? = null

    /**
     * Receives item actions from VideosListAdapter; every action that needs the activity is
     * dropped when the fragment is detached.
     */
    private val listener: ImageListListener = object : ImageListListener {
        override fun onAddToQueue(webVideo: WebVideo, videoURL: String) {
            currentActivity()?.let {
                QueueHelper.addWebVideoToQueue(it, webVideo, videoURL)
            }
        }

        override fun onSourceSelected(video: WebVideo, source: WebVideo.OtherSource) {
            MediaPlaybackHelper.loadVideoSubtitleInfo(activity as AppCompatActivity, video, source)
        }

        override fun onVideoMenuClick(video: WebVideo, fileUrl: String) {}

        // The preview view is registered on the activity before playback starts, and the lifecycle
        // callbacks below reset it to null.
        override fun onPlayVideo(video: WebVideo, fileUrl: String, previewView: ImageView) {
            currentActivity()?.let {
                it.setPreviewView(previewView)
                MediaPlaybackHelper.loadMediaInfoAndPlay(
                    it,
                    video,
                    fileUrl,
                    false,
                    video.pageUrl,
                    video.referrer
                )
            }
        }

        override fun onVideoLongClick(video: WebVideo, fileUrl: String) {}
        // Lets list items reach the ad wrapper, which is null when ads are off or not yet built.
        override fun getAdAdapter(): MoPubRecyclerAdapter? {
            return adsAdapter
        }
    }

    /**
     * Column count of the current layout manager: numColumns for the tablet grid, otherwise 1.
     */
    private var spanCount = 1

    // The cursor is closed off the main thread.
    private fun closeCursor() {
        cursor?.let { openCursor ->
            CoroutineScope(Dispatchers.IO).launch {
                AppDatabase.closeCursor(openCursor)
            }
        }
        // Cleared at once, not after the background close, so reloadVideos sees no cursor and
        // treats the next non-forced call as a needed load.
        cursor = null
    }

    private fun destroyAds() {
        adsAdapter?.destroy()
    }

    private fun currentActivity(): LocalActivity? {
        return activity as LocalActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.videos, container, false)
        binding = VideosBinding.bind(view)
        return view
    }

    /**
     * Ads and the cursor are released here, and the DESTROYED check in reloadVideos closes any
     * cursor a query delivers later.
     */
    override fun onDestroy() {
        currentActivity()?.setPreviewView(null)
        destroyAds()
        closeCursor()
        super.onDestroy()
    }

    override fun onPause() {
        currentActivity()?.setPreviewView(null)
        super.onPause()
    }

    override fun onResume() {
        currentActivity()?.setPreviewView(null)

        // Null when detached, which skips the search-change branch below.
        val searchQuery = currentActivity()?.let { it.searchQuery }

        // A missing cursor, for example after onStop closed it, triggers a normal load that still
        // depends on the visibility hint. Otherwise a search text that differs from the last one
        // used forces a reload.
        if (cursor == null) {
            reloadVideos(false)
        } else if (searchQuery != null && searchQuery != filterText) {
            reloadVideos(true)
        }

        super.onResume()
    }

    /**
     * Closing the cursor here makes the next onResume reload, so the list picks up media changes
     * made while stopped.
     */
    override fun onStop() {
        currentActivity()?.setPreviewView(null)
        closeCursor()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val margin: Int
        val EXPECTED_CELL_WIDTH = UiUtils.dpToPx(320)
        val MARGIN = 8
        margin = UiUtils.dpToPx(MARGIN)
        val p = ImageUtils.getScreenSize()
        val availableWidth = p.x
        val availableHeight = p.y
        val expectedGridSize = EXPECTED_CELL_WIDTH + margin
        // Fits whole cells across the screen width. With width 1440 px and a density of 2, a cell
        // is 640 + 16 = 656 px, so 1440 / 656 = 2.19 floors to 2 columns.
        val numColumns = floor(
            (availableWidth.toDouble() / expectedGridSize.toDouble()))
            .toInt()
        // Height of one row in pixels; the screen holds availableHeight / rowHeight rows, which
        // feeds ad spacing.
        val rowHeight = resources.getDimensionPixelSize(R.dimen.m3_navigation_item_vertical_padding)
        rowsOnScreen = availableHeight / rowHeight
        // Set grid layout columns before setting adapter.
        if (UiUtils.isTablet(activity) && numColumns >= 2) {
            // Catches IndexOutOfBoundsException thrown during layout and logs it, so the layout
            // pass is skipped instead of crashing.
            val gridLayoutManager = object : GridLayoutManager(activity, numColumns) {
                override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
                    try {
                        super.onLayoutChildren(recycler, state)
                    } catch (ioobe: IndexOutOfBoundsException) {
                        Log.e(TAG, "meet a IOOBE in RecyclerView", ioobe)
                        AppUtils.logException(ioobe)
                    }
                }
            }
            binding.localVideoList.layoutManager = gridLayoutManager
            binding.localVideoList.addItemDecoration(GridSpacingItemDecoration(margin))
            spanCount = numColumns
        } else {
            // Phones, and tablets too narrow for two cells, get a single-column linear list.
            spanCount = 1
            val linearLayoutManager = RecyclerViewLinearLayout(activity)
            binding.localVideoList.layoutManager = linearLayoutManager
        }
        // The saved folder id is a string; a blank or unparsable value falls back to null, meaning
        // all folders.
        var bucketIdSave = PrefsHelper.getPrefs(
            context
        ).getString("pref.video.lastbucket", null)
        if (!bucketIdSave.isNullOrBlank()) {
            try {
                bucketId = bucketIdSave.toInt()
            } catch (ignored: NumberFormatException) {
                bucketId = null
            }
        } else {
            bucketId = null
        }
        reloadVideos(false)
    }

    /**
     * Loads on becoming visible, but only while attached; the non-forced call is skipped if a
     * cursor already exists.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser || context == null) return
        reloadVideos(false)
    }

    fun refresh() {
        reloadVideos(true)
    }

    /**
     * With force false, nothing happens when the fragment is hidden or already holds a cursor.
     * Forced calls always query, given an attached LocalActivity and storage permission.
     */
    fun reloadVideos(force: Boolean) {
        if (!force) {
            if (!userVisibleHint || cursor != null) {
                Log.i(TAG, "Not refreshing adapter")
                return
            }
        }
        val c = currentActivity() ?: return
        if (!DebugFlags.hasStoragePermission(c)) return
        // The subscription is owned by the activity's disposables, so disposing them stops
        // delivery to this fragment.
        c.disposables.add(
            Observable
                .create<Cursor> { oj ->
                    if (oj.isDisposed()) return@create
                    val query = c.searchQuery
                    // Recorded before querying, so onResume compares later search text against the
                    // text this load used.
                    this.filterText = query
                    val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    val projection = arrayOf(
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.DATE_MODIFIED,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DISPLAY_NAME
                    )
                    // Without a search the pattern is "%", which matches every path. Searching
                    // "cat" gives "%cat%", which matches any file path containing cat.
                    var conditionVal = arrayOf("%")
                    if (query != null) {
                        conditionVal = arrayOf("%" + this.filterText + "%")
                    }
                    val sortBy = c.sortBy
                    // NAME with ascending order yields "_display_name ASC". Any other sort value
                    // leaves sortMode null, so the provider uses its default order.
                    var sortMode = when (sortBy) {
                        LocalActivity.SortBy.MOD_DATE -> MediaStore.Video.Media.DATE_MODIFIED
                        LocalActivity.SortBy.NAME -> MediaStore.Video.Media.DISPLAY_NAME
                        LocalActivity.SortBy.SIZE -> MediaStore.Video.Media.SIZE
                        else -> null
                    }
                    if (sortMode != null) {
                        sortMode += if (c.isSortAscending) " ASC" else " DESC"
                    }
                    // The path filter always applies; the bucket test is added only when a folder
                    // is selected.
                    var condition = MediaStore.Video.Media.DATA + " LIKE ?"
                    val bucketId = this.bucketId
                    if (bucketId == null) {
                        // "All folders" forgets the saved folder.
                        PrefsHelper.remove2(c, "pref.video.lastbucket")
                    } else {
                        // For bucket 42 and search "cat" the selection becomes "_data LIKE ? AND
                        // bucket_id=?" with arguments "%cat%" and "42".
                        condition += " AND bucket_id=?"
                        conditionVal = arrayOf(conditionVal[0], bucketId.toString())
                        PrefsHelper.putString(
                            c,
                            "pref.video.lastbucket",
                            bucketId.toString()
                        )
                    }
                    val mAudioCursor = c.getContentResolver().query(
                        collection, projection, condition, conditionVal, sortMode
                    )
                    // The old cursor is closed before the new one is stored, so at most one cursor
                    // is held at a time.
                    closeCursor()
                    this.cursor = mAudioCursor
                    // A fragment destroyed while the query ran closes the new cursor and emits
                    // nothing, so no adapter is built for a dead view.
                    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                        closeCursor()
                        return@create
                    }
                    // A null result from the provider becomes an error, which the observer reports
                    // through showGenericError.
                    if (mAudioCursor != null) {
                        oj.onNext(mAudioCursor)
                    } else {
                        if (!oj.isDisposed()) oj.onError(NullPointerException("Cursor is null"))
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(object : DisposableObserver<Cursor>() {
                    override fun onComplete() {

                    }

                    override fun onError(throwable: Throwable) {
                        AppUtils.logMessage("Got exception on rx onerror $throwable")
                        c.showGenericError(throwable)
                    }

                    // Runs on the main thread through observeOn; it replaces both adapters on
                    // every load rather than updating the existing ones.
                    override fun onNext(mAudioCursor: Cursor) {
                        if (this.isDisposed()) {
                            return
                        }
                        // The folder strip is looked up by id under the root; if it is absent,
                        // only the video list is rebuilt.
                        val rv = binding.root
                            .findViewById<RecyclerView>(R.id.recyclerViewVertical)
                        if (rv != null) {
                            val localMediaType = LocalMediaType.VIDEOS
                            val query = filterText
                            val selectedBucketId = bucketId
                            // Selecting a folder sets bucketId and forces a reload, which also
                            // saves or clears the folder preference.
                            val onBucketSelectedCallback = BucketSelectionCallback(
                                this@VideosFragment
                            )
                            rv.adapter = LocalFolderAdapter(
                                c,
                                rv,
                                localMediaType,
                                onBucketSelectedCallback,
                                query,
                                selectedBucketId
                            )
                        }

                        val hvla: VideosListAdapter?
                        hvla = VideosListAdapter(
                            c, binding.localVideoList,
                            mAudioCursor,
                            listener
                        )
                        videoAdapter = hvla
                        // Premium users, or a disabled ads state, get the plain adapter with no ad
                        // slots.
                        if (c.isPremiumUser
                            || AdsController.isAdsDisabled()
                        ) {
                            binding.localVideoList.adapter = videoAdapter
                        } else {
                            // Ads take position 1 and then repeat every rowsOnScreen × spanCount
                            // items, so 6 rows in 2 columns give one ad per 12 positions.
                            val adContentPositions =
                                MoPubNativeAdPositioning.MoPubClientPositioning()
                            adContentPositions.addFixedPosition(1)
                            adContentPositions.enableRepeatingPositions(
                                rowsOnScreen * spanCount
                            )
                            // The previous wrapper is destroyed before a new one replaces it, so
                            // repeated reloads do not keep old ad adapters alive.
                            destroyAds()
                            val adapter = MoPubRecyclerAdapter(
                                c,
                                hvla,
                                adContentPositions
                            )
                            adsAdapter = adapter
                            AdsController.registerAdapter(adapter)
                            binding.localVideoList.adapter = adsAdapter

                            // Bind native ads to the adapter.
                            val adUnits = c.app.nativeAdUnitId
                            AdLoader.bindNativeAdapter(adapter, adUnits)
                        }
                        // An empty cursor with search text shows the no-results view; with no
                        // search text it shows the empty-library view. In both cases the list is
                        // hidden.
                        if (mAudioCursor.count <= 0) {
                            if (!TextUtils.isEmpty(filterText)) {
                                binding.noResultsView.visibility = View.VISIBLE
                                binding.emptyView.visibility = View.GONE
                            } else {
                                binding.noResultsView.visibility = View.GONE
                                binding.emptyView.visibility = View.VISIBLE
                            }
                            binding.localVideoList.visibility = View.GONE
                        } else {
                            binding.noResultsView.visibility = View.GONE
                            binding.emptyView.visibility = View.GONE
                            binding.localVideoList.visibility = View.VISIBLE
                        }
                    }
                })
        )
    }

    /**
     * Exposes the same listener instance this fragment passes to VideosListAdapter.
     */
    fun getFragmentListener(): ImageListListener {
        return listener
    }

    /**
     * Holds the fragment directly and reloads it on each folder pick; a null bucket means all
     * folders.
     */
    private class BucketSelectionCallback(private val fragment: VideosFragment) :
        BucketSelectionListener {
        override fun onBucketSelected(bucket: MediaBucket?) {
            fragment.bucketId = if (bucket == null) null else bucket.id
            fragment.reloadVideos(true)
        }
    }
}
