/*
 * Lists audio files from MediaStore for the host LocalActivity. The list is filtered by the
 * activity's search query and an optional folder (bucket) id, and ordered by its sort settings.
 * refreshAdapter runs queryAudios on an Rx IO thread. On the main thread it then rebuilds the
 * folder list and a cursor-backed list adapter, wrapping the list in a MoPub ad adapter unless the
 * user is premium or ads are disabled. The fragment owns one open cursor at a time: a new query
 * replaces it and closes the old one, and onStop and onDestroy close it too. The chosen bucket id
 * is stored in preferences so the next onViewCreated restores it before the first query.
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
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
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
import unnamed.FragmentLocalListBinding
import unnamed.ImageListListener
import unnamed.LocalFolderAdapter
import unnamed.MediaBucket
import unnamed.BucketSelectionListener
import unnamed.PrefsHelper
import unnamed.QueueHelper
import unnamed.GridSpacingItemDecoration
import unnamed.UiUtils
import unnamed.VideosListAdapter
import unnamed.WebVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class AudiosFragment : Fragment() {

    private lateinit var binding: FragmentLocalListBinding

    /**
     * Row callbacks handed to every VideosListAdapter built in refreshAdapter; the menu-click and
     * long-click callbacks do nothing.
     */
    private val itemListener = object : ImageListListener {
        override fun getAdAdapter(): MoPubRecyclerAdapter? {
            // Returns the field as it stands, which stays null until an ad adapter has been built.
            return adsAdapter
        }

        override fun onVideoMenuClick(webVideo: WebVideo, videoURL: String) {

        }

        override fun onAddToQueue(item: WebVideo, itemUrl: String) {
            // When the fragment is detached the request is dropped silently.
            val context = activityOrNull()
            context?.let {
                QueueHelper.addWebVideoToQueue(it, item, itemUrl)
            }
        }

        override fun onVideoLongClick(item: WebVideo, itemUrl: String) {
        }

        override fun onSourceSelected(webVideo: WebVideo, source: WebVideo.OtherSource) {
            MediaPlaybackHelper.loadVideoSubtitleInfo(activity as AppCompatActivity, webVideo, source)
        }

        override fun onPlayVideo(item: WebVideo, itemUrl: String, ivPreview: ImageView) {
            val context = activityOrNull()
            // The tapped preview view is parked on the activity for playback; every lifecycle
            // callback below resets it to null so a detached view is not kept.
            context?.previewView = ivPreview
            MediaPlaybackHelper.loadMediaInfoAndPlay(
                activity as AppCompatActivity,
                item,
                itemUrl,
                false,
                item.pageUrl,
                item.referrer
            )
        }
    }

    /**
     * Null means all folders; a null id also removes the saved bucket preference when the next
     * query runs.
     */
    private var bucketId: Int? = null
    /**
     * Set by queryAudios on the IO thread before emission; null means nothing is loaded, which
     * lets onResume and refreshAdapter(false) query again.
     */
    private var cursor: Cursor? = null
    private var cursorAdapter: VideosListAdapter? = null
    private var adsAdapter: MoPubRecyclerAdapter? = null
    /**
     * Search text used by the last query; onResume compares it with the activity's current query.
     */
    private var filter: String? = null
    /**
     * Columns times rows per screen give the repeat interval for native ads.
     */
    private var columnCount = 1
    private var rowCount = 0


    private class BucketSelectedListener(private val fragment: AudiosFragment) :
        BucketSelectionListener {

        /**
         * A folder pick always forces a new query, even when a cursor is already open.
         */
        override fun onBucketSelected(bucket: MediaBucket?) {
            fragment.bucketId = bucket?.id
            fragment.refreshAdapter(true)
        }
    }

    private fun closeCursor() {
        cursor?.let {
            // The reference is captured by the coroutine before the field is cleared, so the close
            // runs off the main thread while later refreshes already see no cursor.
            CoroutineScope(Dispatchers.IO).launch {
                AppDatabase.closeCursor(it)
            }
        }
        cursor = null
    }

    private fun destroyAds() {
        adsAdapter?.destroy()
    }

    private fun activityOrNull() = activity as LocalActivity?

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_local_list, container, false)
        // Replaces the shared layout's empty-state text and icon with audio-specific ones.
        rootView.findViewById<TextView>(R.id.no_media_text).setText(R.string.Widget_MaterialComponents_Chip_Entry)
        rootView.findViewById<ImageView>(R.id.no_media_image)
            .setImageResource(R.drawable.ic_headset_black_vector)
        // binding is lateinit, so the result callbacks in refreshAdapter depend on this having run
        // first.
        binding = FragmentLocalListBinding.bind(rootView)
        return rootView
    }

    override fun onDestroy() {
        activityOrNull()?.previewView = null
        // Ads are torn down before the cursor is released, while the list adapter still holds it.
        destroyAds()
        closeCursor()
        super.onDestroy()
    }

    override fun onPause() {
        val context = activityOrNull()
        context?.previewView = null
        super.onPause()
    }

    override fun onResume() {
        activityOrNull()?.previewView = null
        val query = activityOrNull()?.searchQuery
        // Re-queries when the cursor was closed by onStop or the search text changed since the
        // last query. For example, a change from "a" to "b" with a cursor open forces a refresh.
        // With no cursor, refreshAdapter(false) runs only if the page is visible. A null query
        // never triggers a refresh by itself.
        if (cursor == null || query != null && query != filter) {
            refreshAdapter(cursor != null)
        }
        super.onResume()
    }

    override fun onStop() {
        activityOrNull()?.previewView = null
        // Closing here means the list is reloaded from MediaStore on the next onResume.
        closeCursor()
        super.onStop()
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        val padding = UiUtils.dpToPx(8)
        val screenSize = ImageUtils.getScreenSize()
        val sumWidthImageAndPadding = UiUtils.dpToPx(320) + padding
        // Columns are how many 320dp cells plus 8dp padding fit across the screen; e.g. a 1600 px
        // width with 656 px cells gives 2.
        val numberOfCol = Math.floor((screenSize.x / sumWidthImageAndPadding).toDouble()).toInt()
        val rowHeight =
            resources.getDimensionPixelSize(R.dimen.m3_navigation_item_vertical_padding)
        // Approximate rows visible on one screen; this only feeds the ad repeat interval.
        rowCount = screenSize.y / rowHeight
        // A grid is used only on tablets wide enough for two or more columns; every other case
        // gets a single-column linear list.
        if (UiUtils.isTablet(activity) && numberOfCol >= 2) {
            val layoutManager =
                object : GridLayoutManager(activity, numberOfCol) {
                    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
                        // An IndexOutOfBoundsException during layout is logged and swallowed so it
                        // does not crash the app; that layout pass is simply skipped.
                        try {
                            super.onLayoutChildren(recycler, state)
                        } catch (ioobe: IndexOutOfBoundsException) {
                            Log.e(TAG, "meet a IOOBE in RecyclerView", ioobe)
                            AppUtils.logException(ioobe)
                        }

                    }

                }
            binding.localVideoList.layoutManager = layoutManager
            val spacingItemDecoration = GridSpacingItemDecoration(
                padding
            )
            binding.localVideoList.addItemDecoration(spacingItemDecoration)
            columnCount = numberOfCol
        } else {
            columnCount = 1
            val layoutManager = RecyclerViewLinearLayout(
                activity
            )
            binding.localVideoList.layoutManager = layoutManager
        }
        val lastId = PrefsHelper.getPrefs(context)
            .getString("pref.audios.lastbucket", null)
        // Restores the saved folder: "12" becomes 12, while a blank or non-numeric value falls
        // back to all folders.
        bucketId = if (!lastId.isNullOrBlank()) {
            try {
                lastId.toInt()
            } catch (ignored: NumberFormatException) {
                null
            }
        } else {
            null
        }
        // Not forced, so the first query runs only if the page is visible and no cursor is open.
        refreshAdapter(false)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Loads lazily when a pager makes this page visible; refreshAdapter(false) does nothing if
        // a cursor is already open.
        if (isVisibleToUser && context != null) {
            refreshAdapter(false)
        }
    }

    fun getItemListener(): ImageListListener {
        return itemListener
    }

    fun forceRefresh() {
        refreshAdapter(true)
    }

    fun refreshAdapter(force: Boolean) {
        // Runs when forced, or when visible with nothing loaded; otherwise only logs.
        if (force || userVisibleHint && cursor == null) {
            val c = activityOrNull()
            if (c == null || !UiUtils.isActivityAlive(c)) {
                return
            }
            // Captured now because queryAudios overwrites fragment.cursor on the IO thread before
            // onNext runs.
            val previousCursor = cursor

            // The subscription is owned by the activity's disposables. subscribeOn runs
            // queryAudios on the IO scheduler, and observeOn delivers the cursor on the main
            // thread.
            c.disposables.add(Observable
                .create<Cursor> { oj -> queryAudios(this, c, oj) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(object : DisposableObserver<Cursor>() {
                    override fun onNext(newCursor: Cursor) {
                        if (!this.isDisposed()) {
                            val bucketRecyclerView = binding.root.findViewById<RecyclerView>(R.id.bucket_recycler_view)
                            // The folder list is rebuilt on every result so it reflects the
                            // current filter and selected bucket.
                            bucketRecyclerView?.adapter = LocalFolderAdapter(
                                c,
                                bucketRecyclerView,
                                LocalMediaType.AUDIOS,
                                BucketSelectedListener(this@AudiosFragment),
                                filter,
                                bucketId
                            )
                            cursorAdapter = VideosListAdapter(
                                c, binding.localVideoList,
                                newCursor, itemListener
                            )
                            cursorAdapter?.let {
                                val premiumUser = activityOrNull()?.isPremiumUser
                                // A null premium flag, from a detached activity, counts as not
                                // premium.
                                if (!(premiumUser ?: false) && !AdsController.isAdsDisabled()) {
                                    // One native ad after the first item, then repeated once per screen of items
                                    val adIndexFactory = MoPubNativeAdPositioning.MoPubClientPositioning()
                                    adIndexFactory.addFixedPosition(1)
                                    // For example, 5 rows by 2 columns repeats an ad every 10
                                    // items after the one at position 1.
                                    adIndexFactory.enableRepeatingPositions(rowCount * columnCount)
                                    // Any earlier ad adapter is destroyed before it is replaced.
                                    destroyAds()
                                    val adapter = MoPubRecyclerAdapter(c, it, adIndexFactory)
                                    adsAdapter = adapter
                                    AdsController.registerAdapter(adapter)
                                    binding.localVideoList.adapter = adsAdapter

                                    val requestParameters = c.app.nativeAdUnitId
                                    AdLoader.bindNativeAdapter(adapter, requestParameters)
                                } else {
                                    binding.localVideoList.adapter = cursorAdapter
                                }
                            }
                            // The old cursor is closed only when the provider returned a different
                            // object, so the cursor now shown is never closed here.
                            if (previousCursor != null && previousCursor !== newCursor) {
                                CoroutineScope(Dispatchers.IO).launch { AppDatabase.closeCursor(previousCursor) }
                            }
                            if (newCursor.isClosed || newCursor.count <= 0) {
                                // A non-empty search with no matches shows the no-results view; no
                                // matches without a search shows the generic empty view.
                                if (!TextUtils.isEmpty(filter)) {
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
                    }

                    override fun onComplete() {}

                    // Reached, for example, when the resolver returns a null cursor; it is logged
                    // and reported through the activity.
                    override fun onError(e: Throwable) {
                        AppUtils.logMessage("Got exception on rx onerror $e")
                        activityOrNull()?.showGenericError(e)
                    }
                })
            )
        } else {
            Log.i(TAG, "Not refreshing adapter")
        }
    }

    companion object {

        private val TAG = AudiosFragment::class.java.simpleName

        fun newInstance(): Fragment {
            return AudiosFragment()
        }

        /**
         * Runs on the IO thread. It builds a LIKE match on the file path, adds a bucket condition
         * when a folder is chosen, and saves or clears the folder preference. It then stores the
         * cursor on the fragment before emitting it.
         */
        private fun queryAudios(fragment: AudiosFragment, activity: LocalActivity, oj: ObservableEmitter<Cursor>) {
            if (!oj.isDisposed()) {
                val filter = activity.searchQuery
                // Written from the background thread; onResume and the result handler read it on
                // the main thread.
                fragment.filter = filter
                val audiosUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                val audiosColumns = arrayOf(
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DISPLAY_NAME
                )
                // Without a filter, "%" matches every path; with filter "rock" the pattern becomes
                // "%rock%".
                var selectionArgs: Array<String?> = arrayOf("%")
                if (filter != null) {
                    selectionArgs = arrayOf("%" + fragment.filter + "%")
                }
                val sortColumn = when (activity.sortBy) {
                    LocalActivity.SortBy.MOD_DATE -> MediaStore.Audio.Media.DATE_MODIFIED
                    LocalActivity.SortBy.SIZE -> MediaStore.Audio.Media.SIZE
                    LocalActivity.SortBy.NAME -> MediaStore.Audio.Media.DISPLAY_NAME
                    else -> null
                }
                // An unhandled sort value leaves the order null, which lets the provider use its
                // default order; otherwise e.g. SIZE descending becomes the size column followed
                // by " DESC".
                val sortOrder = if (sortColumn != null) {
                    if (activity.isSortAscending) {
                        sortColumn + " ASC"
                    } else {
                        sortColumn + " DESC"
                    }
                } else {
                    sortColumn
                }
                val selectionClause: String
                if (fragment.bucketId == null) {
                    selectionClause = MediaStore.Audio.Media.DATA + " LIKE ?"
                    // "All folders" forgets the saved folder.
                    PrefsHelper.remove2(activity, "pref.audios.lastbucket")
                } else {
                    val requestBucket = fragment.bucketId!!
                    selectionClause =
                        MediaStore.Audio.Media.DATA + " LIKE ?" + " AND " + MediaStore.Audio.Media.BUCKET_ID + "=?"
                    // Index 0 keeps the LIKE pattern so the two placeholders stay in clause order.
                    selectionArgs = arrayOf(selectionArgs[0], requestBucket.toString())
                    PrefsHelper.putString(
                        activity,
                        "pref.audios.lastbucket",
                        requestBucket.toString()
                    )
                }
                val cursor = activity.contentResolver.query(
                    audiosUri,
                    audiosColumns,
                    selectionClause,
                    selectionArgs,
                    sortOrder
                )
                fragment.cursor = cursor
                // If the fragment was destroyed while the query ran, the cursor is closed and
                // nothing is emitted.
                if (fragment.lifecycle.currentState == Lifecycle.State.DESTROYED) {
                    fragment.closeCursor()
                    return
                }
                if (cursor != null) {
                    oj.onNext(cursor)
                } else if (!oj.isDisposed()) {
                    oj.onError(NullPointerException("Cursor is null"))
                }
            }
        }

    }

}
