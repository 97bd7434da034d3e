/*
 * Lists the device's images from MediaStore in a grid, filtered by search text and by folder
 * (bucket), and mixes in native ads unless the user is premium or ads are disabled. onViewCreated
 * works out the column and row counts, restores the last folder from preferences and calls
 * loadImages. loadImages queries the content resolver on an IO thread and builds the folder list,
 * image adapter and optional ad adapter on the main thread. The single cursor field is the shared
 * state: it is closed on stop, on destroy and before each new query, and while it is non-null,
 * non-forced reloads are skipped. The host activity's previewView is set when a video plays and
 * cleared in resume, pause, stop and destroy.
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
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.ImageUtils
import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.sollano.adsforcast.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AdLoader
import unnamed.AdsController
import unnamed.AppUtils
import unnamed.MediaBucket
import unnamed.BucketSelectionListener
import unnamed.FragmentImagesBinding
import unnamed.GridSpacingItemDecoration
import unnamed.ImageListListener
import unnamed.ImagesListAdapter
import unnamed.LocalFolderAdapter
import io.reactivex.Observable
import io.reactivex.observers.DisposableObserver
import unnamed.PrefsHelper
import unnamed.QueueHelper
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import com.bratavex.android.utils.StringUtils
import unnamed.UiUtils
import unnamed.WebVideo
import kotlin.math.floor

class ImagesFragment : Fragment() {

    /**
     * Grid column count from onViewCreated; it also sets where ads are placed.
     */
    private var spanCount = 1
    /**
     * Number of rows that fit on the screen height; it sets how far apart repeated ads are.
     */
    private var rowCount = 0
    /**
     * Ad-wrapping adapter, created only when ads are shown; the span lookup and getAdAdapter read
     * it.
     */
    private var adapter: MoPubRecyclerAdapter? = null
    private var imagesAdapter: ImagesListAdapter? = null

    /**
     * Selected folder; null means all folders.
     */
    private var bucketId: Int? = null
    /**
     * Search text used by the last query; onResume compares the activity's current query against
     * it.
     */
    private var query: String? = null
    private var cursor: Cursor? = null

    private lateinit var binding: FragmentImagesBinding

    private fun destroyAdapter() {
        adapter?.destroy()
    }

    /**
     * Closes the captured cursor on the IO dispatcher but clears the field at once, so a null
     * check right after this sees no cursor even before the close finishes.
     */
    private fun closeCursor() {
        cursor?.let {
            CoroutineScope(Dispatchers.IO).launch {
                AppDatabase.closeCursor(it)
            }
        }
        cursor = null
    }

    /**
     * Returns null when detached; the cast throws if the host is some other activity type.
     */
    private fun getLocalActivity(): LocalActivity? {
        return activity as LocalActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_images, container, false)
        binding = FragmentImagesBinding.bind(view)
        return view
    }

    /**
     * Releases the ad adapter and cursor before the base class tears down.
     */
    override fun onDestroy() {
        getLocalActivity()?.previewView = null
        destroyAdapter()
        closeCursor()
        super.onDestroy()
    }

    override fun onPause() {
        getLocalActivity()?.previewView = null
        super.onPause()
    }

    // Reload when no cursor is held or the search query has changed
    override fun onResume() {
        getLocalActivity()?.previewView = null

        val query = getLocalActivity()?.searchQuery

        // A null activity query never forces a reload. Example: last query "cat", now "dog"
        // reloads; now null keeps the current cursor unless the cursor was closed in onStop.
        if (cursor == null || query != null && query != this.query) {
            closeCursor()
            loadImages(false)
        }

        super.onResume()
    }

    override fun onStop() {
        getLocalActivity()?.previewView = null
        // Leaving the cursor null here makes the next onResume run a new query.
        closeCursor()
        super.onStop()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Gap between grid cells, also added to the minimum column width.
        val padding = UiUtils.dpToPx(4)
        val screen = ImageUtils.getScreenSize()
        getLocalActivity()?.let { activity ->
            val minColumnWidth = padding + activity.resources.getDimensionPixelSize(
                R.dimen.m3_navigation_item_shape_inset_bottom
            )
            val screenWidth = screen.x
            // Example: 1080 px width and 270 px minimum column width give 4 columns.
            val columns = floor((screenWidth / minColumnWidth).toDouble())
                .toInt()
            val rowHeight = resources.getDimensionPixelSize(R.dimen.m3_extended_fab_top_padding)
            // Example: 1920 px height and 240 px row height give 8 rows.
            rowCount = screen.y / rowHeight

            val layoutManager: GridLayoutManager = object : GridLayoutManager(activity, columns) {
                override fun onLayoutChildren(
                    recycler: RecyclerView.Recycler,
                    state: RecyclerView.State
                ) {
                    // An IndexOutOfBoundsException during layout is logged and reported instead of
                    // crashing the app.
                    try {
                        super.onLayoutChildren(
                            recycler,
                            state
                        )
                    } catch (ex: IndexOutOfBoundsException) {
                        Log.e(
                            TAG,
                            "meet a IOOBE in RecyclerView",
                            ex
                        )
                        AppUtils.logException(ex)
                    }
                }
            }
            binding.imagesList.layoutManager = layoutManager
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // An ad spans the full row; each image takes one cell.
                    return if ((adapter != null) && (adapter!!.isAd(
                            position
                        ))
                    ) {
                        columns
                    } else 1
                }
            })

            binding.imagesList.addItemDecoration(
                GridSpacingItemDecoration(padding)
            )

            spanCount = columns

            // A blank or non-numeric saved value falls back to null, meaning all folders.
            val id = PrefsHelper.getPrefs(context)
                .getString("pref.images.lastbucket", null)
            bucketId = if (id != null && !StringUtils.isBlank(id)) {
                try {
                    id!!.toInt()
                } catch (ignored: NumberFormatException) {
                    null
                }
            } else {
                null
            }

            loadImages(false)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && context != null) {
            // Reload whenever the fragment becomes visible.
            loadImages(false)
        }
    }

    fun refresh() {
        // Forcing skips the visibility and held-cursor checks, so a new query always runs if the
        // activity is alive.
        loadImages(true)
    }

    fun loadImages(force: Boolean) {
        // Unless forced, reload only while visible and when no cursor is held yet.
        if (!force) {
            if (!userVisibleHint) {
                Log.i(TAG, "Not refreshing adapter")
                return
            }
            if (cursor != null) {
                Log.i(TAG, "Not refreshing adapter")
                return
            }
        }

        val activity = getLocalActivity() ?: return
        if (!UiUtils.isActivityAlive(activity))
            return

        // Emits at most one cursor. The query runs on the io scheduler, results arrive on the main
        // thread, and the subscription goes into the activity's disposables so the activity can
        // cancel it.
        activity.disposables.add(Observable.create<Cursor> { emitter ->
            if (!emitter.isDisposed) {
                // The query text is recorded on the IO thread when the query runs, so onResume
                // compares against what was actually loaded.
                query = activity.searchQuery

                var search = query
                var order: String? = MediaStore.Images.Media.DATE_MODIFIED

                val file = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val columns = arrayOf(
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME
                )

                // "%" matches every path. With search "cat" the argument becomes "%cat%", matched
                // against the file path column.
                var pattern = arrayOf("%")
                if (search != null) {
                    search = "%$query%"
                    pattern =
                        arrayOf(search)
                }

                // An unlisted sort option leaves the order null, so the provider's default order
                // is used.
                when (activity.sortBy) {
                    LocalActivity.SortBy.MOD_DATE -> order =
                        MediaStore.MediaColumns.DATE_MODIFIED

                    LocalActivity.SortBy.SIZE -> order = MediaStore.MediaColumns.SIZE

                    LocalActivity.SortBy.NAME -> order =
                        MediaStore.MediaColumns.DISPLAY_NAME

                    else -> order = null
                }

                if (order != null) {
                    // Example: SIZE with descending order gives the size column followed by "
                    // DESC".
                    order += if (activity.isSortAscending) " ASC" else " DESC"
                }

                var selection = "${MediaStore.MediaColumns.DATA} LIKE ?"
                val id = bucketId
                if (id != null) {
                    // The argument array must follow the order of the ? placeholders: path pattern
                    // first, then bucket id.
                    selection += " AND ${MediaStore.MediaColumns.BUCKET_ID}=?"
                    pattern = arrayOf(pattern[0], "$id")

                    // Saved so that onViewCreated restores this folder next time.
                    PrefsHelper.putString(activity, "pref.images.lastbucket", id.toString())
                } else {
                    // "All folders" forgets the saved folder.
                    PrefsHelper.remove2(activity, "pref.images.lastbucket")
                }

                val cursor =
                    activity.contentResolver.query(
                        file, columns, selection, pattern, order
                    )
                // Releases the earlier cursor before storing the new one; this runs on the IO
                // thread.
                closeCursor()
                this.cursor = cursor
                // If the fragment was destroyed during the query, the new cursor is closed and
                // nothing is emitted, so onNext never touches the binding.
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                    closeCursor()
                    return@create
                }

                if (cursor != null) {
                    emitter.onNext(cursor)
                } else if (!emitter.isDisposed) {
                    // A null cursor goes to onError, which shows the activity's generic error.
                    emitter.onError(NullPointerException("Cursor is null"))
                }
            }
        }

            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<Cursor>() {
                override fun onNext(cursor: Cursor) {
                    if (!isDisposed) {
                        val view = binding.root
                        // The folder list is looked up inside this fragment's layout. Picking a
                        // folder sets bucketId and forces a reload.
                        val drawer =
                            view.findViewById<RecyclerView>(R.id.folder_list)
                        if (drawer != null) {
                            val folderAdapter = LocalFolderAdapter(
                                activity, drawer,
                                LocalMediaType.IMAGES,
                                object : BucketSelectionListener {
                                    override fun onBucketSelected(bucket: MediaBucket?) {
                                        bucketId = bucket?.id
                                        loadImages(true)
                                    }
                                },
                                query, bucketId
                            )
                            drawer.adapter = folderAdapter
                        }

                        // A new adapter is built around the new cursor on each load.
                        imagesAdapter =
                            ImagesListAdapter(
                                activity,
                                binding.imagesList,
                                cursor,
                                imageListener
                            )

                        if (activity.isPremiumUser || AdsController.isAdsDisabled()) {
                            binding.imagesList.adapter = imagesAdapter
                        } else {
                            val settings =
                                MoPubNativeAdPositioning.MoPubClientPositioning()
                            // The first ad goes at position spanCount, which starts the second
                            // row. Repeats come every rowCount*spanCount+1 positions, so about one
                            // screen of images plus the ad slot. Example: 4 columns and 8 rows
                            // give the first ad at 4 and an interval of 33.
                            settings.addFixedPosition(spanCount)
                            settings.enableRepeatingPositions(rowCount * spanCount + 1)

                            // The previous ad adapter is destroyed before it is replaced.
                            destroyAdapter()
                            adapter = MoPubRecyclerAdapter(
                                activity,
                                imagesAdapter!!, settings
                            )
                            AdsController.registerAdapter(adapter)
                            binding.imagesList.adapter = adapter

                            AdLoader.bindNativeAdapter(
                                adapter, activity.app.nativeAdUnitId
                            )
                        }

                        // With no results, the search-specific empty view is shown when a query is
                        // set, otherwise the general one; the grid is hidden either way.
                        if (cursor.count <= 0) {
                            if (!TextUtils.isEmpty(query)) {
                                binding.searchEmptyView.visibility = View.VISIBLE
                                binding.emptyView.visibility = View.GONE
                            } else {
                                binding.searchEmptyView.visibility = View.GONE
                                binding.emptyView.visibility = View.VISIBLE
                            }

                            binding.imagesList.visibility = View.GONE
                        } else {
                            binding.searchEmptyView.visibility = View.GONE
                            binding.emptyView.visibility = View.GONE
                            binding.imagesList.visibility = View.VISIBLE
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    // Also receives exceptions thrown by the content resolver query inside create.
                    AppUtils.logMessage("Got exception on rx onerror $e")
                    activity.showGenericError(e)
                }

                override fun onComplete() {
                }

            })
        )
    }

    /**
     * Callbacks used by ImagesListAdapter for playback, queueing and ad lookup.
     */
    val imageListener: ImageListListener = object : ImageListListener {

        override fun getAdAdapter(): MoPubRecyclerAdapter? {
            return adapter
        }

        override fun onPlayVideo(
            video: WebVideo, videoHash: String,
            previewView: ImageView
        ) {
            getLocalActivity()?.let {
                // Stored on the activity for playback; the lifecycle methods above clear it again.
                it.previewView = previewView
                MediaPlaybackHelper.loadMediaInfoAndPlay(
                    it, video, videoHash,
                    false,
                    video.pageUrl,
                    video.referrer
                )
            }
        }

        // Long click has no action in this list.
        override fun onVideoLongClick(video: WebVideo, videoHash: String) {

        }

        override fun onAddToQueue(webVideo: WebVideo, videoHash: String) {
            getLocalActivity()?.let {
                QueueHelper.addWebVideoToQueue(
                    it,
                    webVideo,
                    videoHash
                )
            }
        }

        // The menu button has no action in this list.
        override fun onVideoMenuClick(webVideo: WebVideo, videoHash: String) {

        }

        override fun onSourceSelected(webVideo: WebVideo, source: WebVideo.OtherSource) {
            // Needs an attached activity, because this cast is not null-safe.
            MediaPlaybackHelper.loadVideoSubtitleInfo(
                activity as AppCompatActivity, webVideo, source
            )
        }

    }

    companion object {

        private val TAG = ImagesFragment::class.java.simpleName

        fun newInstance(): Fragment {
            // Takes no arguments; the folder and query come from preferences and from the
            // activity.
            return ImagesFragment()
        }
    }
}
