/*
 * Shows the videos found for one page, picked by the "key.page.tag" intent extra, as a list or, on
 * wide tablets, a grid, and passes play, queue, download and source choices to the playback,
 * download and queue helpers. Each onResume looks up the tag and runs resetAdapter on the main
 * thread. resetAdapter reads bad-video flags and known sizes from the database on the IO
 * dispatcher, sorts the videos, appends the page's proxy videos and installs a new adapter.
 * Per-source rows are then built through the application's mainExecutor and posted via LiveData to
 * updateVideos, which swaps the progress bar for the list. posterView holds the poster of the last
 * tapped video for the transition and is cleared in onResume, onPause, onStop and onDestroy.
 */
package com.bratavex.mirroring.bigscreen.videolist

import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.StringUtils
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.BaseCastActivity
import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper
import com.bratavex.mirroring.bigscreen.R
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.bratavex.mirroring.bigscreen.download.DownloadMediaType
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.mopub.nativeads.MoPubStreamAdPlacer

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AppUtils
import unnamed.AppSettings
import unnamed.GridSpacingItemDecoration
import unnamed.QueueHelper
import unnamed.SubtitleSearchBinding
import unnamed.TransitionViewProvider
import unnamed.VideoActionListener
import unnamed.VideoDownloadHelper
import unnamed.VideoListAdapter
import unnamed.VideoManager
import unnamed.ExtraInfoMediaInfo
import unnamed.UiUtils
import unnamed.WebVideo
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class VideoListActivity : BaseCastActivity(), TransitionViewProvider {
    private val resolvedString: String by lazy { StringUtils.decodeBase64("").trim() }
    /**
     * getBannerLayoutId reports -1 when debug flags are on and R.id.home otherwise.
     */
    private val bannerId = if (!DebugFlags.isDebugEnabled()) R.id.home else -1

    override fun getCastButtonId() = R.id.mediaRouteButton
    override fun getMiniControllerId() = R.id.miniController
    override fun getToolbarId() = R.id.toolbar
    override fun getBannerLayoutId() = bannerId
    override fun getContentLayoutId() = R.layout.subtitle_search

    override fun onPlayDeviceChosen() {
        // Do nothing
    }

    /**
     * Rebuilds the list on the main thread when hasPurchase is false and the application's
     * triggerInterstitial returns true. hasPurchase itself is set from that same call at the end
     * of onCreate.
     */
    override fun handlePurchaseEvent() {
        super.handlePurchaseEvent()
        if (!hasPurchase && app.triggerInterstitial()) {
            CoroutineScope(Dispatchers.Main).launch {
                resetAdapter(pageTagName)
            }
        }
    }

    private var autoPlayEnabled = false

    override fun isYoutubeShowing(): Boolean {
        return autoPlayEnabled
    }

    /**
     * Returns the poster stored by onPlayVideo. It is null after any onResume, onPause, onStop or
     * onDestroy.
     */
    override fun getTransitionView(): View? {
        return posterView
    }

    private lateinit var binding: SubtitleSearchBinding
    /**
     * binding is assigned here, and every later use of binding depends on it, isAutoPlayChecked
     * included.
     */
    override fun getContentView(): View {
        binding = SubtitleSearchBinding.inflate(layoutInflater)
        return binding.root
    }

    /**
     * The value is passed as the autoplay argument to every loadMediaInfoAndPlay call the listener
     * makes.
     */
    fun isAutoPlayChecked(): Boolean {
        return binding.preserveSubtitleCheckbox.isChecked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (DebugFlags.mStatusBarTint) {
            val window = window
            window.statusBarColor = ContextCompat.getColor(this, R.color.color_primary_dark)
        }

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_back_material)
        upArrow?.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        // The list stays hidden behind the progress bar until updateVideos receives the first
        // built rows.
        binding.linearProgressIndicator.visibility = View.VISIBLE
        binding.subSearchList.visibility = View.GONE

        val checked = AppSettings.isAutoPlay()
        binding.preserveSubtitleCheckbox.isChecked = checked
        // The hint only runs when autoplay is off and hints are enabled. It pulses the checkbox
        // one second later, and only if the played-media count from the DAO is below 1.
        if (!checked) {
            if (AppSettings.isShowHints()) {
                CoroutineScope(Dispatchers.Main).async {
                    val playedCount = WebVideoCasterApplication.getDao().countPlayedMedia()
                    if (playedCount < 1) {
                        binding.preserveSubtitleCheckbox.postDelayed(
                                { UiUtils.pulseRipple(binding.preserveSubtitleCheckbox) },
                                1000
                        )
                    }
                }
            }
        }

        // Column count is the screen width divided by one 320dp card plus 8dp of spacing, rounded
        // down. At a density of 2 that is 16 + 640 = 656px, so a 2000px screen gives floor(3.05) =
        // 3 columns. A 1280px screen gives 1, which falls through to the list.
        val spaceWidth = UiUtils.dpToPx(8)
        val overallWidth = spaceWidth + UiUtils.dpToPx(320)
        val screenSize = ImageUtils.getScreenSize()
        val spanCount = Math.floor(screenSize.x.toDouble() / overallWidth).toInt()
        val layoutParams = binding.subSearchHeader.layoutParams as ViewGroup.MarginLayoutParams
        if (UiUtils.isTablet(this) && spanCount >= 2) {
            // Setup as grid
            binding.subSearchList.layoutManager = object : GridLayoutManager(this, spanCount) {
                // An IndexOutOfBoundsException during layout is logged and reported instead of
                // propagating, so that layout pass ends without children being laid out.
                override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
                    try {
                        super.onLayoutChildren(recycler, state)
                    } catch (e: IndexOutOfBoundsException) {
                        Log.e(TAG, "meet a IOOBE in RecyclerView", e)
                        AppUtils.logException(e)
                    }
                }
            }
            binding.subSearchList.addItemDecoration(GridSpacingItemDecoration(spaceWidth))
            val titleLayoutParams = binding.preserveSubtitleText.layoutParams as LinearLayout.LayoutParams
            titleLayoutParams.weight = 0.0f
            // The grid case subtracts the same 8dp that is handed to the grid spacing decoration
            // from the header margin.
            layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.tooltip_vertical_padding) - UiUtils.dpToPx(8)
        } else {
            // Setup as list
            val titleLayoutParams = binding.preserveSubtitleText.layoutParams as LinearLayout.LayoutParams
            // In list mode the title takes the remaining row width. In grid mode a weight of 0
            // keeps it at its own size.
            titleLayoutParams.weight = 1.0f
            binding.subSearchList.layoutManager = RecyclerViewLinearLayout(this)
            layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.tooltip_vertical_padding)
        }
        AppUtils.logEvent("f_videoListShown", null, null)
        hasPurchase = app.triggerInterstitial()
    }

    override fun onDestroy() {
        // The ad placer is destroyed before super.onDestroy, and the poster reference is dropped
        // afterwards.
        destroyAdPlacer()
        super.onDestroy()
        posterView = null
    }

    var posterView: ImageView? = null

    /**
     * The three home and up ids all go back and report the item as handled. Any other id is left
     * to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.home -> onBackPressed()
            R.id.homeAsUp -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // The page listener is removed here and added again in onResume, so it stays registered
        // only while the activity is resumed.
        VideoManager.getInstance().removeListener(pageListener)
        posterView = null
    }

    private var adapter: VideoListAdapter? = null
    private var pageTag: VideoManager.VideoTag? = null
    private var hasPurchase = false

    /**
     * Callbacks handed to VideoListAdapter. Every action runs against this activity, and both play
     * paths pass the current checkbox state as autoplay.
     */
    private val listener = object : VideoActionListener {
        // The extra media info Single is passed into its own observer. On success the observer
        // adds the result to the queue.
        override fun onQueueVideo(webVideo: WebVideo, videoURL: String) {
            val extraMediaInfoObservable = MediaPlaybackHelper.loadExtraInfoMediaInfo(
                    this@VideoListActivity, webVideo, videoURL, webVideo.pageUrl, webVideo.referrer
            )
            extraMediaInfoObservable.subscribe(MediaInfoCallback(extraMediaInfoObservable, this@VideoListActivity))
        }

        override fun onSourceSelected(webVideo: WebVideo, selectedSource: WebVideo.OtherSource) {
            // Pages whose URL contains "youtube.com/" get an error dialog instead of subtitle
            // loading. onDownloadVideo applies the same check.
            if (isYoutubeVideo(webVideo)) {
                DialogHelper.showErrorDialogFromResources(
                        this@VideoListActivity,
                        R.string.error_youtube_not_supported_title,
                        R.string.error_youtube_not_supported
                )
            } else {
                MediaPlaybackHelper.loadVideoSubtitleInfo(this@VideoListActivity, webVideo, selectedSource)
            }
        }

        override fun onDownloadVideo(webVideo: WebVideo, videoURL: String) {
            if (isYoutubeVideo(webVideo)) {
                DialogHelper.showErrorDialogFromResources(
                        this@VideoListActivity,
                        R.string.error_youtube_not_supported_title,
                        R.string.error_youtube_not_supported
                )
            } else {
                Uri.parse(videoURL)
                VideoDownloadHelper.download(this@VideoListActivity, webVideo, videoURL, DownloadMediaType.VIDEO)
            }
        }

        // Only this play path stores the poster for the transition and clears the busy flag.
        // onPlayVideoBusy sets busy to true and keeps no poster.
        override fun onPlayVideo(video: WebVideo, url: String, poster: ImageView) {
            posterView = poster
            video.busy = false
            MediaPlaybackHelper.loadMediaInfoAndPlay(
                    this@VideoListActivity,
                    video,
                    url,
                    isAutoPlayChecked(),
                    video.pageUrl,
                    video.referrer
            )
        }

        override fun onPlayVideoBusy(video: WebVideo, url: String) {
            video.busy = true
            MediaPlaybackHelper.loadMediaInfoAndPlay(
                    this@VideoListActivity,
                    video,
                    url,
                    isAutoPlayChecked(),
                    video.pageUrl,
                    video.referrer
            )
        }

        override fun getMoPubAdapter(): MoPubRecyclerAdapter? {
            return null
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the tag lookup and the list rebuild also repeat after returning
        // from another screen.
        VideoManager.getInstance().addListener(pageListener)

        pageTagName = intent.getStringExtra("key.page.tag")
        // A missing tag is reported and the activity finishes without building a list.
        if (pageTagName == null) {
            AppUtils.logException(Exception("Got null page tag"))
            finish()
        } else {
            pageTag = VideoManager.getInstance().findTagByName(pageTagName)
            pageTag?.setSelected(true)
            CoroutineScope(Dispatchers.Main).launch {
                resetAdapter(pageTagName)
            }
        }
        posterView = null
    }

    private var pageTagName: String? = null
    private var adPlacer: MoPubStreamAdPlacer? = null

    override fun onStop() {
        // Any Throwable from super.onStop is logged and reported but not rethrown.
        try {
            super.onStop()
            posterView = null
        } catch (e: Throwable) {
            Log.w(getTag(), e)
            AppUtils.logException(e)
        }
    }

    /**
     * True only when the first size is not adaptive and the second is. Used to let an adaptive
     * size replace a non-adaptive best size.
     */
    private fun isSmallerSize(videoSize: AppDatabase.VideoSize, oldSize: AppDatabase.VideoSize): Boolean {
        return !videoSize.isAdaptive() && oldSize.isAdaptive()
    }

    /**
     * Works on a copy of the page's videos and of each video's source list, so the loops are not
     * affected by later changes to the VideoManager lists.
     */
    private suspend fun resetAdapter(tag: String?) {
        val thisHandle = pageTag
        if (thisHandle == null) {
            Log.i(getTag(), "Tag is null$tag")
            AppUtils.logException(Exception("Tag is null $tag"))
            finish()
            return
        }
        // The maps are keyed by source object. Every source gets a bad flag, but only sources with
        // a stored size get a size entry.
        val origVideos = ArrayList(VideoManager.getInstance().getPageVideos(thisHandle))
        val badVideoList = HashMap<WebVideo.OtherSource, Boolean>()
        val videoSizes = HashMap<WebVideo.OtherSource, AppDatabase.VideoSize>()
        for (webVideo in origVideos) {
            for (c in ArrayList(webVideo.otherSources)) {
                // Each source's lookups finish before the loop moves on, so the two maps are never
                // written by two lookups at once.
                withContext(Dispatchers.IO) {
                    val bad = AppDatabase.isBadVideo(c.sourceUrl)
                    badVideoList[c] = bad

                    val videoSize = AppDatabase.getVideoSize(c.sourceUrl)
                    if (videoSize != null) {
                        videoSizes[c] = videoSize
                    }
                }
            }
        }
        Collections.sort(origVideos) { w1: WebVideo, w2: WebVideo ->
            compareVideoSizes(badVideoList, videoSizes, w1, w2)
        }
        // Proxy videos are appended after the sorted page videos and take no part in the sort.
        val proxies = VideoManager.getInstance().getProxyVideos(pageTag)
        val videoList = ArrayList(origVideos)
        videoList.addAll(proxies)

        if (videoList.isEmpty()) {
            Log.i(getTag(), "Could not find videos for $tag")
            AppUtils.logException(Exception("Could not videos for $tag"))
            finish()
        } else {
            // When the user is not premium and debug is enabled, a new ad placer with one fixed
            // slot at position 1 (the second row) replaces any earlier placer.
            if (!isPremiumUser && DebugFlags.isDebugEnabled()) {
                val patcher = MoPubNativeAdPositioning.MoPubClientPositioning()
                patcher.addFixedPosition(1)
                destroyAdPlacer()
                adPlacer = MoPubStreamAdPlacer(this, patcher)
            }
            val adapter = VideoListAdapter(
                    this,
                    binding.subSearchList,
                    listener,
                    adPlacer
            )
            // The new adapter replaces the previous one on every call, so rows from an earlier
            // call are not kept.
            this.adapter = adapter
            binding.subSearchList.adapter = adapter
        }

        // Rows arrive asynchronously. updateVideos applies them only if an adapter has been
        // created.
        buildLiveData(videoList).observe(this
        ) { webVideos: List<VideoListAdapter.Video> ->
            updateVideos(webVideos)
        }
    }

    // Videos whose sources are all bad go last, then the best known sizes decide, then the added time
    private fun compareVideoSizes(
            badVideoList: java.util.HashMap<WebVideo.OtherSource, Boolean>,
            videoSizes: java.util.HashMap<WebVideo.OtherSource, AppDatabase.VideoSize>,
            video1: WebVideo,
            video2: WebVideo
    ): Int {
        // A video with no sources counts as all-bad, because both flags start true and nothing
        // clears them.
        val otherSources = video1.otherSources
        val otherSources2 = video2.otherSources
        var expensive = true
        // allExpensive ends true only when every source of video1 is flagged bad. A source missing
        // from the map counts as not bad.
        var allExpensive = true
        var bestSize1: AppDatabase.VideoSize? = null
        for (source in otherSources) {
            val isBad = badVideoList[source]
            if (allExpensive && isBad != true) {
                allExpensive = false
            }
            val videoSize = videoSizes[source]
            if (videoSize != null) {
                // The first known size is taken, then replaced by an adaptive size when the
                // current one is not adaptive, or by any size the current one isLargerThan.
                if (bestSize1 == null || isSmallerSize(bestSize1, videoSize) || bestSize1.isLargerThan(videoSize)) {
                    bestSize1 = videoSize
                }
            }
        }
        var bestSize2: AppDatabase.VideoSize? = null
        for (source in otherSources2) {
            val isBad = badVideoList[source]
            // expensive ends true only when every source of video2 is flagged bad, which mirrors
            // allExpensive for video1.
            expensive = expensive && isBad == true
            val videoSize = videoSizes[source]
            if (videoSize != null) {
                if (bestSize2 == null || isSmallerSize(bestSize2, videoSize) || bestSize2.isLargerThan(videoSize)) {
                    bestSize2 = videoSize
                }
            }
        }

        // A positive result moves video1 after video2. For example, video1 with all sources bad
        // against video2 with one good source returns 1.
        if (allExpensive && !expensive) {
            return 1
        }
        if (expensive && !allExpensive) {
            return -1
        }
        // A video with no known size goes after one that has a size. With both sizes known, the
        // one whose best size isLargerThan the other goes second.
        if (bestSize1 == null && bestSize2 != null) {
            return 1
        }
        if (bestSize2 == null && bestSize1 != null) {
            return -1
        }
        if (bestSize1 != null && bestSize2 != null && (bestSize1.isLargerThan(bestSize2))) {
            return 1
        }
        if (bestSize1 != null && bestSize2 != null && (bestSize2.isLargerThan(bestSize1))) {
            return -1
        }
        // The tie-break sorts by addedTime, newest first. For example, added times 100 for video1
        // and 200 for video2 give a positive result, so the newer video2 comes first.
        return video2.addedTime.compareTo(video1.addedTime)
    }

    private fun updateVideos(webVideos: List<VideoListAdapter.Video>) {
        if (adapter != null) {
            adapter?.setVideos(webVideos)
            binding.linearProgressIndicator.visibility = View.GONE
            binding.subSearchList.visibility = View.VISIBLE
        }
    }

    private fun destroyAdPlacer() {
        adPlacer?.destroy()
    }

    private fun isYoutubeVideo(rm: WebVideo): Boolean {
        // A null pageUrl is never treated as a video from that site.
        return rm.pageUrl != null && rm.pageUrl.contains("youtube.com/")
    }

    /**
     * task is only checked for null. Queuing happens only on success, errors are just logged, and
     * the Disposable passed to onSubscribe is not kept.
     */
    class MediaInfoCallback(private val task: Single<ExtraInfoMediaInfo>?, private val activity: VideoListActivity) : SingleObserver<ExtraInfoMediaInfo> {
        override fun onError(e: Throwable) {
            Log.w(getTag(), "Error getting mediainfo", e)
        }

        override fun onSuccess(mediaInfoFromVideo: ExtraInfoMediaInfo) {
            if (task != null) {
                QueueHelper.addToQueue(activity, mediaInfoFromVideo)
            }
        }

        override fun onSubscribe(d: Disposable) {
        }
    }

    /**
     * The lambda body is empty. It is registered in onResume and removed in onPause.
     */
    private val pageListener = VideoManager.Listener {
    }

    companion object {
        private val TAG = VideoListActivity::class.java.simpleName

        @JvmStatic
        private fun fillVideoList(webVideos: List<WebVideo>, data: MutableLiveData<List<VideoListAdapter.Video>>) {
            val listOfItemData = ArrayList<VideoListAdapter.Video>();
            var index = 0;
            for (vid in webVideos) {
                index++;
                val vidList = ArrayList(vid.otherSources)
                if (vidList.size > 1) {
                    // Sorting is done on a copy of the source list, so the source order stored on
                    // the WebVideo stays unchanged.
                    Collections.sort(vidList, { c1, c2 -> compareByPlaylistAndSize(c1, c2) })
                }
                var subIndex = 0
                for (subVid in vidList) {
                    subIndex++
                    listOfItemData.add(VideoListAdapter.Video(subVid, index, vid, subIndex))

                }

            }
            // postValue hands the rows to LiveData, which delivers them to observers on the main
            // thread.
            data.postValue(listOfItemData)
        }

        // Sources with a known size or a playlist come first, adaptive ones before the others
        private fun compareByPlaylistAndSize(c1: WebVideo.OtherSource, c2: WebVideo.OtherSource): Int {
            // Two database size lookups run for every comparison, so sorting a video with many
            // sources repeats lookups for the same URLs.
            val videoSize1 = AppDatabase.getVideoSize(c1.sourceUrl)
            val videoSize2 = AppDatabase.getVideoSize(c2.sourceUrl)

            val c1name = FileUtils.getFilenameFromString(c1.sourceUrl)
            val c2name = FileUtils.getFilenameFromString(c2.sourceUrl)

            val filename1 = if (c1name != null) {
                c1name.lowercase(Locale.getDefault())
            } else {
                ""
            }
            val filename2 = if (c2name != null) {
                c2name.lowercase(Locale.getDefault())
            } else {
                ""
            }
            // Filenames are lowercased first, so "Master.m3u8" and "PLAYLIST" both count as
            // playlists. A source whose filename cannot be read is compared as an empty name.
            val playList1 = filename1.contains("playlist") || filename1.contains("master")
            val playList2 = filename2.contains("playlist") || filename2.contains("master")
            // A source with a known size or a playlist name sorts before one with neither.
            if ((videoSize1 != null || playList1) && videoSize2 == null && !playList2) {
                return -1;
            } else if ((videoSize2 != null || playList2) && videoSize1 == null && !playList1) {
                return 1;
            } else if ((videoSize2 != null && videoSize1 != null &&
                            (videoSize1.isAdaptive() || playList1) && !videoSize2.isAdaptive() && !playList2)) {
                return -1;
            } else if ((videoSize1 != null && videoSize2 != null && (videoSize2.isAdaptive() || playList2) && !videoSize1.isAdaptive() && !playList1)) {
                return 1;
            } else if ((videoSize1 != null && videoSize2 != null && videoSize1.isLargerThan(videoSize2))) {
                return 1;
            } else if ((videoSize1 != null && videoSize2 != null && videoSize2.isLargerThan(videoSize1))) {
                return -1;
            } else {
                return 0;
            }
        }

        @JvmStatic
        fun getTag() = TAG

    }

    /**
     * Returns an empty LiveData at once. The rows are filled in later by the task queued on the
     * application's mainExecutor.
     */
    private fun buildLiveData(videoList: List<WebVideo>): LiveData<List<VideoListAdapter.Video>> {
        val data = MutableLiveData<List<VideoListAdapter.Video>>()
        WebVideoCasterApplication.mainExecutor.execute {
            fillVideoList(videoList, data)
        }
        return data;

    }

}
