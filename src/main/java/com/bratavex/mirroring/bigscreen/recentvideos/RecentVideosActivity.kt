/*
 * Shows recently played videos in a list or grid, filtered by a search query, and lets each row be
 * renamed, removed, played, replayed or downloaded. onCreate picks the layout manager from the
 * screen width. onResume, a change to premium status and every search-text change call loadVideos.
 * loadVideos builds a fresh RecentVideosAdapter, wraps it in a native-ad adapter when the user is
 * not premium and ads are not disabled, and observes the view model's items for the query. That
 * observer fills the adapter and switches between the empty-state header and the list, while row
 * actions come back through the listener object.
 */
package com.bratavex.mirroring.bigscreen.recentvideos

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper
import com.bratavex.mirroring.bigscreen.NavDrawerActivity
import com.bratavex.mirroring.bigscreen.download.DownloadMediaType
import com.sollano.adsforcast.R
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AdLoader
import unnamed.AdsController
import unnamed.DevicePickerBinding
import unnamed.DeviceSettings
import unnamed.UiUtils
import unnamed.AppUtils
import unnamed.PlaybackProgress
import unnamed.RecentVideosAdapter
import unnamed.DatabaseViewModel
import unnamed.GridSpacingItemDecoration
import unnamed.RecentVideosListener
import unnamed.VideoDownloadHelper
import unnamed.WebVideo

/**
 * Activity to manage recent videos
 */
class RecentVideosActivity : NavDrawerActivity() {

    /**
     * Replaced on every loadVideos call; the permission callback redraws whichever adapter is
     * current at that moment.
     */
    private var videosAdapter: RecentVideosAdapter? = null
    private lateinit var viewModel: DatabaseViewModel

    /**
     * Ad wrapper around videosAdapter; stays null while the user is premium or ads are disabled,
     * and is destroyed before a replacement is made and in onDestroy.
     */
    private var nativeAdapter: MoPubRecyclerAdapter? = null
    /**
     * Last query given to loadVideos, so onResume and a premium change reload with the same
     * filter; null is sent to the view model as an empty string.
     */
    private var searchQuery: String? = null
    /**
     * Kept so its observers can be removed before the next query's result is observed.
     */
    private var playedItems: LiveData<List<PlaybackProgress>>? = null
    /**
     * Set in getContentView; because it is lateinit, any read before that throws.
     */
    private lateinit var binding: DevicePickerBinding

    /**
     * Receives row actions from RecentVideosAdapter; getAdapter returns the ad wrapper, which is
     * null when no ads are shown.
     */
    private val listener = object : RecentVideosListener {
        override fun getAdapter(): MoPubRecyclerAdapter? {
            return nativeAdapter
        }

        // Opens an input dialog prefilled with the current title; a non-empty entry overwrites
        // video.title and is saved through saveItemBatch, while an empty entry leaves the record
        // untouched.
        override fun renameVideo(video: PlaybackProgress, position: Int) {
            val title = video.title
            MaterialDialog.Builder(this@RecentVideosActivity)
                    .title(R.string.Media2_Widget_EmbeddedTransportControlsButton_Pause)
                    .inputType(1)
                    .input(getString(R.string.Media2_Widget_EmbeddedTransportControlsButton_Previous), title) { _: MaterialDialog, input: CharSequence? ->
                        CoroutineScope(Dispatchers.Main).launch {
                            if (!TextUtils.isEmpty(input)) {
                                video.title = input.toString()
                                viewModel.saveItemBatch(video)
                            }
                        }
                    }
                    .show()
        }

        override fun remove(video: PlaybackProgress, position: Int) {
            CoroutineScope(Dispatchers.Main).launch {
                viewModel.saveItem(video)
            }
        }

        // Returns without loading anything when source is null; otherwise loads subtitle info for
        // that source.
        override fun onSourceSelected(webVideo: WebVideo, source: WebVideo.OtherSource?) {
            MediaPlaybackHelper.loadVideoSubtitleInfo(this@RecentVideosActivity, webVideo, source ?: return)
        }

        override fun openUrl(url: String?) {
            if (url != null) DebugFlags.openUrl(this@RecentVideosActivity, url)
        }

        // Reads the contentIntroduction toggle at call time and passes it, with the video's page
        // URL and referrer, to the playback helper.
        override fun play(video: WebVideo, videoURL: String, poster: ImageView) {
            MediaPlaybackHelper.loadMediaInfoAndPlay(this@RecentVideosActivity, video, videoURL, binding.contentIntroduction.isChecked, video.pageUrl, video.referrer)
        }

        // Same call as play, but the video is marked busy first.
        override fun replay(video: WebVideo, videoURL: String) {
            video.busy = true
            MediaPlaybackHelper.loadMediaInfoAndPlay(this@RecentVideosActivity, video, videoURL, binding.contentIntroduction.isChecked, video.pageUrl, video.referrer)
        }

        override fun onDownloadClick(webVideo: WebVideo, videoURL: String) {
            VideoDownloadHelper.showDownloadDialog(this@RecentVideosActivity, webVideo, videoURL)
        }

        // Starts a video download straight away instead of showing the dialog that onDownloadClick
        // opens.
        override fun onQuickDownload(webVideo: WebVideo, videoURL: String) {
            Uri.parse(videoURL)
            VideoDownloadHelper.download(this@RecentVideosActivity, webVideo, videoURL, DownloadMediaType.VIDEO)
        }
    }

    val navMenuItemId: Int = com.bratavex.sdk.R.id.nav_recent

    override fun getNavigationViewId(): Int = 2131362665

    override fun getDrawerLayoutId(): Int = 2131362224

    override fun getBannerLayoutId(): Int = 2131361883

    override fun getCastButtonId(): Int = 2131362045

    override fun getMiniControllerId(): Int = 2131362526

    override fun isYoutubeShowing(): Boolean = false

    override fun getContentLayoutId(): Int = 2131558729

    override fun getToolbarId(): Int = com.mopub.mobileadsadapters.R.id.toolbar

    val searchMenuItemId: Int = R.id.menu_search

    val settingsMenuItemId: Int = R.id.menu_settings

    val searchViewId: Int = R.id.toolbar_search_view

    var lockDrawer: Boolean = false

    /**
     * Inflates and stores the binding, so binding can be read once this has returned.
     */
    override fun getContentView(): View {
            binding = DevicePickerBinding.inflate(layoutInflater)
            return binding.root
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        viewModel = ViewModelProvider(this).get(DatabaseViewModel::class.java)

        // The toggle starts from the stored play-locally setting; play and replay read whatever
        // state it has when tapped.
        binding.contentIntroduction.isChecked = DeviceSettings.isPlayLocally()

        // item spacing(8) + minimum item width(320)
        val spacing = UiUtils.dpToPx(8)
        val screenSize = ImageUtils.getScreenSize()
        val contentMinWidth = UiUtils.dpToPx(320) + spacing
        // Number of whole columns that fit. At a density of 2, spacing is 16px and contentMinWidth
        // is 656px, so a screen 1600px wide gives 1600/656, about 2.4, floored to 2.
        val itemNumPerRow = Math.floor((screenSize.x / contentMinWidth).toDouble()).toInt()
        val margin = binding.footer.layoutParams as MarginLayoutParams

        val logo = findViewById<View>(R.id.app_toolbar)

        // A grid is used only on tablets wide enough for at least two columns; every other case
        // gets a single-column linear list.
        if (UiUtils.isTablet(this) && itemNumPerRow >= 2) {
            binding.list.layoutManager = object : GridLayoutManager(this, itemNumPerRow) {
                // An IndexOutOfBoundsException thrown during layout is logged and reported, so
                // that layout pass ends without crashing the activity.
                override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
                    try {
                        super.onLayoutChildren(recycler, state)
                    } catch (e: IndexOutOfBoundsException) {
                        Log.e(TAG, "meet a IOOBE in RecyclerView", e)
                        AppUtils.logException(e)
                    }
                }
            }
            binding.list.addItemDecoration(GridSpacingItemDecoration(spacing))

            val layoutParams = logo.layoutParams as LinearLayout.LayoutParams
            // The toolbar view gets weight 0 in grid mode and weight 1 in list mode.
            layoutParams.weight = 0f

            //reset margin
            margin.leftMargin = resources.getDimensionPixelSize(com.sollano.adsforcast.R.dimen.mtrl_textinput_outline_box_expanded_padding)
        } else {
            val layoutParams = logo.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 1f
            binding.list.layoutManager = RecyclerViewLinearLayout(this)

            margin.leftMargin = resources.getDimensionPixelSize(com.sollano.adsforcast.R.dimen.mtrl_textinput_outline_box_expanded_padding)
        }

        // Tapping the logo asks for confirmation before clearing the history.
        binding.logo.setOnClickListener { view -> showClearDialog(view) }

        // Any layout change of the search view, such as expanding or collapsing it, re-syncs which
        // toolbar views are visible.
        binding.searchView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateSearchVisibility()
        }

        binding.searchView.setOnQueryTextListener(ListenerAdapter())

        // Sets the right margin of the search view's inner edit frame to 4dp.
        val contentLayoutParams = binding.searchView.findViewById<View>(com.connectsdk.R.id.search_edit_frame).layoutParams as MarginLayoutParams
        contentLayoutParams.rightMargin = UiUtils.dpToPx(4)
    }

    /**
     * When the user becomes premium, reloads so the list is rebuilt without the ad wrapper; a
     * change to non-premium does not reload here.
     */
    override fun onPremiumStatusChanged() {
        super.onPremiumStatusChanged()
        if (isPremiumUser) {
            loadVideos(searchQuery)
        }
    }

    /**
     * The ad adapter is destroyed before the superclass tears the activity down.
     */
    override fun onDestroy() {
        destroyAdapter()
        super.onDestroy()
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Request code 3 is handled here unless the drawer helper has its own pending request with
        // that code; the result is dispatched and, on success, the list is redrawn. All other
        // codes go to the superclass.
        if (requestCode == 3
                && !navDrawerHelper.isPendingPermissionRequest(requestCode)) {
            DebugFlags.dispatchPermissionResult(this, object : DebugFlags.PermissionCallback {
                override fun onResult(success: Boolean) {
                    if (success) {
                        videosAdapter?.notifyDataSetChanged()
                    }
                }
            }, requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()

        // select current tab
        navDrawerHelper.setSelectedItem(com.bratavex.sdk.R.id.nav_recent)

        // Reloads with the last query, so the adapter chain and the observer are rebuilt each time
        // the screen resumes.
        loadVideos(searchQuery)
    }

    /**
     * While search is collapsed (iconified), the menu button, the logo and one more toolbar view
     * are shown; while it is expanded, all three are hidden.
     */
    private fun updateSearchVisibility() {
        if (binding.searchView.isIconified) {
            findViewById<View>(2131362881).visibility = View.VISIBLE
            binding.menuButton.visibility = View.VISIBLE
            binding.logo.visibility = View.VISIBLE
        } else {
            findViewById<View>(2131362881).visibility = View.GONE
            binding.menuButton.visibility = View.GONE
            binding.logo.visibility = View.GONE
        }
    }

    private inner class ListenerAdapter : SearchView.OnQueryTextListener {

        /**
         * Every keystroke and every submit reloads with the new text, which rebuilds the adapter;
         * returning true marks the event as handled.
         */
        override fun onQueryTextChange(query: String): Boolean {
            loadVideos(query)
            return true
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            loadVideos(query)
            return true
        }
    }

    /**
     * Does nothing when no ad adapter was created.
     */
    private fun destroyAdapter() {
        if (nativeAdapter != null) {
            nativeAdapter!!.destroy()
        }
    }

    /**
     * Rebuilds the adapter chain for query. Non-premium users with ads enabled get the
     * recent-videos adapter wrapped in a native-ad adapter with one ad fixed at position 1, the
     * second row, and the previous wrapper is destroyed first. All other users get the plain
     * adapter.
     */
    fun loadVideos(query: String?) {
        val recentAdapter = RecentVideosAdapter(this, binding.list, listener)
        videosAdapter = recentAdapter
        if (!isPremiumUser && !AdsController.isDisabled()) {
            val positioning = MoPubNativeAdPositioning.MoPubClientPositioning()
            positioning.addFixedPosition(1)
            destroyAdapter()
            val adAdapter = MoPubRecyclerAdapter(this, recentAdapter, positioning)
            nativeAdapter = adAdapter
            AdsController.registerAdapter(adAdapter)
            binding.list.adapter = nativeAdapter
            val nativeGami = app.nativeAdUnitId
            AdLoader.loadNativeAds(adAdapter, nativeGami)
        } else {
            binding.list.adapter = videosAdapter
        }
        // Stored after the adapter swap so later reloads reuse this filter.
        searchQuery = query

        // EmptyState. Only the latest query is observed, so an earlier one can't overwrite its list.
        playedItems?.removeObservers(this)
        playedItems = viewModel.observeItems(query ?: "")
        playedItems!!.observe(this) { items ->
                videosAdapter?.setItems(items)
                // An empty result shows the empty-state header and hides the list, footer and
                // logo. updateSearchVisibility runs after the logo is hidden, so while search is
                // collapsed the logo is shown again.
                if (items.isEmpty()) {
                        binding.connectableDevicesHeader.visibility = View.VISIBLE
                        binding.list.visibility = View.GONE
                        binding.footer.visibility = View.GONE
                        // hide logo
                        binding.logo.visibility = View.GONE
                        updateSearchVisibility()
                } else {
                        updateSearchVisibility()
                        binding.connectableDevicesHeader.visibility = View.GONE
                        binding.list.visibility = View.VISIBLE
                        binding.footer.visibility = View.VISIBLE
                }
        }
    }

    /**
     * Builds a confirmation dialog in which the positive action clears the whole history through
     * the view model and the negative action only dismisses it. tryShowDialog receives the built
     * dialog together with this activity.
     */
    private fun showClearDialog(view: View) {
        DialogHelper.tryShowDialog(MaterialDialog.Builder(this@RecentVideosActivity).title(com.sollano.adsforcast.R.string.Media2_Widget_TitleBarButton).content(com.sollano.adsforcast.R.string.Media2_Widget_TitleBar).positiveText(com.sollano.adsforcast.R.string.MessengerButton_Blue_Small).onPositive { _: MaterialDialog, _: DialogAction ->
                CoroutineScope(Dispatchers.Main).launch {
                        viewModel.clearHistory()
                }
        }.negativeText(com.connectsdk.R.string.cancel_dialog_button).onNegative { dialog: MaterialDialog, _: DialogAction ->
                dialog.dismiss()
        }.build(), this@RecentVideosActivity)
    }

    companion object {
        /**
         * Tag for the log entry written when the grid layout catches an IndexOutOfBoundsException.
         */
        private val TAG: String = RecentVideosActivity::class.java.simpleName
    }
}
