/*
 * Shows the items of one playlist, whose id arrives as an intent extra, and lets the user play,
 * reorder, swipe away, rename, download or open each one. onCreate reads the id and observes two
 * streams from PlaylistsListViewModel: the playlist itself, which drives the title and the
 * auto-remove menu check, and its items, which replace the adapter's list on each emission. Edits
 * such as drags, swipes, renames and shuffles go through the view model, and the screen refreshes
 * when the observed data emits again. The pendingScrollToTop flag ties a shuffle to the next items
 * emission. A pulsing doze icon appears while items exist and the app is not exempt from battery
 * optimizations.
 */
package com.bratavex.mirroring.bigscreen.queue

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.BaseCastActivity
import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper
import com.bratavex.mirroring.bigscreen.R
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.download.DownloadMediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppSettings
import unnamed.CastConfig
import unnamed.DozeWarningDialog
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import unnamed.MiniControllerBinding
import unnamed.Playlist
import unnamed.PlaylistItem
import unnamed.PlaylistItemBinding
import unnamed.PlaylistsListViewModel
import unnamed.PremiumDialogs
import unnamed.QueueHelper
import unnamed.ThumbnailServlet
import unnamed.UiUtils
import unnamed.VideoDownloadHelper
import unnamed.WebVideo
import unnamed.PlaybackHelper.createThumbnailUrlSuspend
import unnamed.PlaybackHelper.isContextAlive
import java.net.URL
import java.util.ArrayList
import java.util.Collections

class PlaylistItemsActivity : BaseCastActivity() {

    /**
     * Assigned only in getContentView; onCreate, onPause, onResume and the observers all read it,
     * so they depend on getContentView having run first.
     */
    private lateinit var binding: MiniControllerBinding

    /**
     * Latest value from the getPlaylist observer. It is null until the first emission, and the
     * menu check falls back to unchecked in that case.
     */
    private var playlist: Playlist? = null
    private lateinit var itemTouchHelper: ItemTouchHelper
    private lateinit var viewModel: PlaylistsListViewModel
    /**
     * Stays -1 when the extra is missing; onCreate finishes for any negative id before attaching
     * observers.
     */
    private var playlistId: Long = -1
    private var youtubeShowing = false
    /**
     * Non-null only while the pulsing tint animation exists; stopDozeAnimation clears it.
     */
    private var dozeAnimator: ValueAnimator? = null

    /**
     * Set by shufflePlaylist and consumed once by the next items emission, which scrolls to the
     * top and resets it.
     */
    private var pendingScrollToTop: Boolean = false

    override fun getContentView(): View {
            binding = MiniControllerBinding.inflate(layoutInflater)
            return binding.root
        }

    override fun getBannerLayoutId(): Int {
        return R.id.bannerLinearLayout
    }

    override fun getCastButtonId(): Int = 2131362045

    override fun getMiniControllerId(): Int = 2131362526

    override fun isYoutubeShowing(): Boolean = youtubeShowing

    override fun getToolbarId(): Int = com.mopub.mobileadsadapters.R.id.toolbar

    override fun getContentLayoutId(): Int {
        return 2131558704
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (DebugFlags.mStatusBarTint) {
            window.statusBarColor = ContextCompat.getColor(
                this,
                com.connectsdk.R.color.color_primary_dark
            )
        }

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this)
            .get(PlaylistsListViewModel::class.java)

        val intent = intent
        // A missing extra yields -1, so the activity closes instead of observing a nonexistent
        // list.
        playlistId = intent.getLongExtra(EXTRA_LIST_ID, -1)

        if (playlistId < 0) {
            finish()
            return
        }

        viewModel.getPlaylist(playlistId).observe(
            this,
            Observer { playlist -> updatePlaylist(playlist) })

        // TouchCallback is an inner class of the adapter, so drag and swipe handling work directly
        // on the same items list the adapter binds from.
        val adapter = PlaylistItemListAdapter(this)
        val callback = adapter.TouchCallback()
        // Assigned before the adapter is attached, because each bound drag handle calls
        // itemTouchHelper.startDrag.
        itemTouchHelper = ItemTouchHelper(callback)

        binding.itemsRecycler.layoutManager = RecyclerViewLinearLayout(this)
        binding.itemsRecycler.adapter = adapter
        itemTouchHelper.attachToRecyclerView(binding.itemsRecycler)

        observePlaylistItems(adapter)

        binding.dozeIcon.setOnClickListener { openDozeWarning() }

        binding.closeIcon.setOnClickListener { shufflePlaylist() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(2131623953, menu)
        return true
    }

    /**
     * Syncs the checkbox with playlist.autoRemovePlayed and writes it only when the two differ. A
     * missing playlist counts as unchecked.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val item = menu?.findItem(R.id.menu_auto_remove)
        val checked = playlist?.autoRemovePlayed ?: false

        if (checked != (item?.isChecked ?: false)) {
            if (item != null) {
                item.isChecked = checked
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_auto_remove -> {
                val playlist = playlist
                if (playlist != null) {
                    // Sends the negation of the currently shown state. The checkbox is not toggled
                    // locally; the saved value comes back through invalidateOptionsMenu and
                    // onPrepareOptionsMenu.
                    viewModel.setAutoRemovePlayed(playlist, !item.isChecked)
                        .observe(this, { invalidateOptionsMenu() })
                }
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return false
        }
    }

    /**
     * The icon is hidden here and is shown again only by a later items emission in
     * observePlaylistItems, which checks its visibility.
     */
    override fun onPause() {
        super.onPause()

        stopDozeAnimation()
        UiUtils.setVisibleAll(false, binding.dozeIcon)
    }

    override fun onPlayDeviceChosen() {
    }

    override fun onResume() {
        super.onResume()

        // When the app is exempt from battery optimizations, the warning is hidden again on
        // return, for example after the doze dialog.
        if (DebugFlags.isIgnoringBatteryOptimizations(applicationContext)) {
            stopDozeAnimation()
            UiUtils.setVisibleAll(false, binding.dozeIcon)
        }
    }

    /**
     * Holds its own copy of the items. submitList replaces it wholesale, and TouchCallback
     * reorders it in place during a drag.
     */
    inner class PlaylistItemListAdapter(val context: Context) : RecyclerView.Adapter<PlaylistItemListAdapter.PlaylistItemViewHolder>() {

        private val items = ArrayList<PlaylistItem>()

        /**
         * Pixel size used both for the server thumbnail request and as the side of the square
         * bitmap shown in each row.
         */
        private val thumbnailSize: Int =
            context.resources.getDimensionPixelSize(com.sollano.adsforcast.R.dimen.mtrl_slider_track_height)

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistItemViewHolder {
            val view = LayoutInflater.from(context).inflate(2131558705, parent, false)
            return PlaylistItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: PlaylistItemViewHolder, position: Int) {
            val item = getItem(position)

            val binding = holder.binding
            // The placeholder is set first so a recycled holder does not keep the previous row's
            // thumbnail while the new one loads.
            binding.thumbnail.setImageResource(2131231945)
            // getItem returns null for an out-of-range position; the row is then blanked and no
            // listeners or thumbnail are set.
            if (item == null) {
                binding.titleText.text = ""
                binding.mimeTypeText.text = ""
                binding.hostText.text = ""
                binding.fileNameText.text = ""
                return
            }

            val page = item.videoAddress
            binding.titleText.text = item.title
            binding.mimeTypeText.text = item.mimeType

            var host: String
            if (item.secureURI) {
                host = ""
            } else {
                if (page.startsWith("http://") || page.startsWith("https://")) {
                    val url = URL(page)
                    host = url.host
                } else {
                    host = page
                }
            }

            binding.hostText.text = host
            binding.fileNameText.text = FileUtils.getFilenameFromString(page)

            // Because isLongPressDragEnabled returns false, pressing this handle is the only way
            // to start a drag. Returning true consumes every touch on the handle.
            binding.dragHandle.setOnTouchListener { v: View?, event: MotionEvent ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper.startDrag(holder)
                }
                true
            }

            // Without a poster, a server-side thumbnail URL is built from the video address at
            // thumbnailSize.
            var poster = item.poster
            if (poster == null) {
                poster = buildThumbnailUrl(page, thumbnailSize)
            }

            if (!TextUtils.isEmpty(poster)) {
                var posterFinal: String = poster
                // Runs off the main thread because createThumbnailUrlSuspend suspends. The bound
                // position is captured so ThumbnailTarget can tell whether the holder was recycled
                // in the meantime.
                CoroutineScope(Dispatchers.Default).launch {
                    if (isContextAlive(context) == false) {
                        return@launch
                    }
                    val requestBuilder = Glide.with(context)
                        .asBitmap()
                    val url = createThumbnailUrlSuspend(posterFinal, true)
                    requestBuilder
                        .load(url)
                        .into(ThumbnailTarget(holder, position))
                }
            }
        }

        private fun getItem(position: Int): PlaylistItem? {
            return items.getOrNull(position)
        }

        /**
         * The callback runs synchronously right after notifyDataSetChanged, so the scroll it may
         * trigger sees the new list.
         */
        fun submitList(newItems: List<PlaylistItem>, commitCallback: () -> Unit) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
            commitCallback()
        }

        private fun buildThumbnailUrl(videoUrl: String, posterSize: Int): String {
            return ThumbnailServlet.buildThumbnailUrl(videoUrl, posterSize, true)
        }

        private fun removeItem(item: PlaylistItem, position: Int) {
            viewModel.removeVideo(item)
        }

        /**
         * An empty or whitespace-free blank title falls back to pageTitle for the prefilled text.
         * Empty input is ignored. Otherwise the item is changed in place, saved, and the captured
         * position is rebound once the save emits.
         */
        private fun showRenameDialog(video: PlaylistItem, position: Int) {
            var title: String? = video.title
            if (TextUtils.isEmpty(title)) {
                // fall back to the page title when the item has no title
                title = video.pageTitle
            }

            MaterialDialog.Builder(this@PlaylistItemsActivity)
                .title(com.sollano.adsforcast.R.string.Media2_Widget_EmbeddedTransportControlsButton_Pause)
                .inputType(1)
                .input(getString(com.sollano.adsforcast.R.string.Media2_Widget_EmbeddedTransportControlsButton_Previous), title) { dialog, text ->
                    if (!TextUtils.isEmpty(text)) {
                        video.title = text.toString()

                        viewModel.updateItems(video).observe(this@PlaylistItemsActivity,
                            Observer { this.notifyItemChanged(position) })
                    }
                }
                .show()
        }

        /**
         * Resets the image only if the holder still shows the row the load was started for, so a
         * late failure cannot blank another row.
         */
        private fun setPlaceholder(holder: PlaylistItemViewHolder, position: Int) {
            if (holder.adapterPosition == position) {
                holder.binding.thumbnail.setImageResource(2131231945)
            }
        }

        inner class PlaylistItemViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
            val binding: PlaylistItemBinding = PlaylistItemBinding.bind(view)

            /**
             * Shared by the row frame and the more button, which are told apart by view id. A
             * holder with no valid position finds no item and returns early.
             */
            private val menuClick = View.OnClickListener { v ->

                val playlistItem = getItem(adapterPosition) ?: return@OnClickListener
                var mediaInfo = QueueHelper.createWebVideo(playlistItem)

                when (v.id) {
                    R.id.item_frame -> playVideoAfterPremiumCheck(playlistItem, mediaInfo)
                    R.id.more -> {
                        val popupMenu = PopupMenu(context, v)
                        val menuInflater = popupMenu.menuInflater
                        menuInflater.inflate(2131623956, popupMenu.menu)
                        // The browser entry needs a non-empty web page address, and the download
                        // entry is hidden for the free configuration.
                        popupMenu.menu.findItem(R.id.open_web_browser)
                            .isVisible = !TextUtils.isEmpty(playlistItem.webPageAddress)
                        popupMenu.menu.findItem(R.id.download_video).isVisible =
                            !CastConfig.isFree()

                        popupMenu.setOnMenuItemClickListener { sourceMenuItem ->
                            when (sourceMenuItem.itemId) {
                                R.id.remove_item -> removeItem(playlistItem, adapterPosition)
                                R.id.edit_item -> showRenameDialog(playlistItem, adapterPosition)
                                R.id.download_video -> downloadVideo(mediaInfo, playlistItem.videoAddress)
                                R.id.open_web_browser -> openWebBrowser(playlistItem.webPageAddress)
                                R.id.open_srt_with -> MediaPlaybackHelper.loadVideoSubtitleInfo(this@PlaylistItemsActivity, mediaInfo, mediaInfo.getOther(0)!!)
                                R.id.play_video_with -> startCastPlayback(mediaInfo, playlistItem.videoAddress, mediaInfo.poster)
                                else -> return@setOnMenuItemClickListener false
                            }
                            true
                        }

                        popupMenu.show()
                    }
                }
            }

            init {

                // Returning true consumes the long press, so the row's click listener does not
                // also start playback.
                binding.itemFrame.setOnLongClickListener { v: View? ->
                    UiUtils.enableMarquee(binding.titleText)
                    UiUtils.enableMarquee(binding.fileNameText)
                    UiUtils.enableMarquee(binding.hostText)
                    true
                }

                binding.itemFrame.setOnClickListener(menuClick)
                binding.moreButton.setOnClickListener(menuClick)
            }
        }

        /**
         * Bound to one holder and the position it was bound at, so it can detect recycling before
         * touching the holder's views.
         */
        inner class ThumbnailTarget(private val holder: PlaylistItemViewHolder, private val position: Int) : SimpleTarget<Bitmap>() {
            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)

                setPlaceholder(holder, position)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                super.onLoadCleared(placeholder)

                setPlaceholder(holder, position)
            }

            /**
             * If the holder still shows the same position, the bitmap is scaled to a thumbnailSize
             * square and shown. Otherwise the original position is rebound on the UI thread so
             * whichever holder now shows it starts a fresh load.
             */
            override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                val currPosition = holder.adapterPosition
                // check item at position has not changed due to scrolling
                if (currPosition == position) {
                    val thumbnailBitmap = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, true)
                    holder.binding.thumbnail.setImageBitmap(thumbnailBitmap)
                } else {
                    UiUtils.runOnUiThread { notifyItemChanged(position) }
                }
            }
        }

        /**
         * Rows are dragged up or down and swiped only to the right.
         */
        inner class TouchCallback : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            ItemTouchHelper.RIGHT
        ) {

            /**
             * Shifts the dragged item by adjacent swaps. Moving from 1 to 3 swaps (1,2) then
             * (2,3): the item lands at 3, and the items that were at 2 and 3 move up to 1 and 2.
             * Moving from 3 to 1 swaps (3,2) then (2,1).
             */
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {

                var fromPosition = viewHolder.adapterPosition
                var toPosition = target.adapterPosition

                // Makes item below go up one position.
                if (fromPosition < toPosition) {
                    for (i in fromPosition until toPosition) {
                        Collections.swap(items, i, i + 1)
                    }
                } else {
                    // Makes item above go down one position.
                    for (i in fromPosition downTo toPosition + 1) {
                        Collections.swap(items, i, i - 1)
                    }
                }

                notifyItemMoved(fromPosition, toPosition)
                return true
            }

            /**
             * Runs when a drag or swipe ends. It undoes the icon and alpha changes from
             * onSelectedChanged, renumbers every item's position from 0 in list order, and saves
             * all of them. The list is fully refreshed once the save emits.
             */
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)

                val imageView = viewHolder.itemView.findViewById<AppCompatImageView>(R.id.icon)
                imageView.setImageResource(2131231279)

                viewHolder.itemView.alpha = 1f

                // store each element's list index as its position
                var count = 0
                for (item in items) {
                    item.position = count++
                }

                viewModel.updateItems(*items.toTypedArray())
                    .observe(this@PlaylistItemsActivity, Observer { notifyDataSetChanged() })
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                when (actionState) {
                    ItemTouchHelper.ACTION_STATE_IDLE -> {
                    }
                    // The swipe icon is restored in clearView.
                    ItemTouchHelper.ACTION_STATE_SWIPE -> {
                        viewHolder?.itemView?.findViewById<AppCompatImageView>(R.id.icon)
                            ?.setImageResource(2131231267)
                    }
                    ItemTouchHelper.ACTION_STATE_DRAG -> {
                        // Full opacity is restored in clearView.
                        viewHolder?.itemView?.alpha = 0.5f
                    }
                }
            }

            /**
             * Only asks the view model to delete. The row disappears when the items stream emits
             * without it, not through a local removal.
             */
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                val item = getItem(viewHolder.adapterPosition)
                item?.let { viewModel.deletePlaylistItem(it) }
            }

            override fun isLongPressDragEnabled(): Boolean {
                return false
            }

        }
    }

    /**
     * Plays a single video through MediaPlaybackHelper, passing the page URL and referrer carried
     * by the WebVideo.
     */
    private fun startCastPlayback(mediaInfo: WebVideo, videoUrl: String, title: String?) {
        MediaPlaybackHelper.loadMediaInfoAndPlay(
            this@PlaylistItemsActivity, mediaInfo,
            videoUrl, AppSettings.isKeepPlayingInBackground(), mediaInfo.pageUrl, mediaInfo.referrer
        )
    }

    /**
     * setPlayListToPlay is called before playback is requested, so the queue is set to this item's
     * playlist before the video loads.
     */
    private fun playVideoAndStartQueue(item: PlaylistItem, mediaInfo: WebVideo) {
        viewModel.viewModelScope.launch {
            QueueHelper.setPlayListToPlay(item)
            MediaPlaybackHelper.loadMediaInfoAndPlay(
                this@PlaylistItemsActivity, mediaInfo,
                item.videoAddress, AppSettings.isKeepPlayingInBackground(), item.webPageAddress, item.pageTitle
            )
        }
    }

    /**
     * Premium users play at once. Other users see the premium dialog, where confirming plays only
     * if isBrowserAvailable passes, and dismissing always ends the ad flow.
     */
    private fun playVideoAfterPremiumCheck(item: PlaylistItem, mediaInfo: WebVideo) {
        if (this.isPremiumUser) {
            playVideoAndStartQueue(item, mediaInfo)
            return
        }

        val confirmListener = object : PremiumDialogs.ConfirmListener {
            override fun onConfirm() {
                if (WebVideoCasterApplication.isBrowserAvailable(this@PlaylistItemsActivity)) {
                    playVideoAndStartQueue(item, mediaInfo)
                }
            }
        }

        val dismissListener = DialogInterface.OnDismissListener {
            onAdFlowFinished()
        }

        PremiumDialogs.showPremiumRequired(this, "play_queue", confirmListener, getString(2131887305), dismissListener)
    }

    /**
     * Exactly one of the empty view and the recycler is visible. An empty list shows the empty
     * view.
     */
    private fun updateEmptyState(items: List<PlaylistItem>) {
        UiUtils.setVisibleAll(items.isEmpty(), binding.emptyViewGroup)
        UiUtils.setVisibleAll(items.isNotEmpty(), binding.itemsRecycler)
    }


    /**
     * Fades the icon tint from the accent color to red and back, 1000 ms per direction, repeating
     * until stopped.
     */
    private fun startDozeAnimation() {
        val colorFrom = ContextCompat.getColor(this, com.connectsdk.R.color.color_accent)
        val colorTo = ContextCompat.getColor(this, com.connectsdk.R.color.red_500)
        dozeAnimator = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
        dozeAnimator!!.apply {
            duration = 1000 // milliseconds
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { animator -> DrawableCompat.setTint(binding.dozeIcon.drawable, animator.animatedValue as Int) }
        }.start()
    }

    /**
     * Update listeners are removed before end(), so the jump to the final value does not repaint
     * the icon red.
     */
    private fun stopDozeAnimation() {
        if (dozeAnimator != null) {
            dozeAnimator!!.removeAllUpdateListeners()
            dozeAnimator!!.end()
            dozeAnimator = null
        }
    }

    private fun openDozeWarning() {
        DozeWarningDialog.showDozeWarning(this, false)
    }

    /**
     * The menu is invalidated on every emission so the auto-remove check follows the stored value.
     * A null emission keeps the previous title.
     */
    private fun updatePlaylist(value: Playlist?) {
        playlist = value
        invalidateOptionsMenu()
        if (value != null) {
            binding.title.text = value.title
        }
    }

    /**
     * The flag is set before the shuffle, so the items emission the shuffle produces scrolls the
     * list back to the top.
     */
    private fun shufflePlaylist() {
        CoroutineScope(Dispatchers.Default).launch {
            playlist?.let {
                pendingScrollToTop = true
                viewModel.shufflePlaylistItems(it)
            }
        }
    }

    /**
     * Each emission updates the empty state, replaces the adapter list, and consumes a pending
     * scroll. The GONE check keeps repeated emissions from starting another animator while the
     * icon is already showing.
     */
    private fun observePlaylistItems(adapter: PlaylistItemListAdapter) {
        viewModel.getPlaylistItems(playlistId).observe(this, { items ->
            updateEmptyState(items)

            adapter.submitList(items) {
                if (pendingScrollToTop) {
                    pendingScrollToTop = false
                    binding.itemsRecycler.smoothScrollToPosition(0)
                }
            }

            val count = items.size
            if (count > 0) {
                if (binding.dozeIcon.visibility == View.GONE) {
                    val ignoringBatteryOptimizations =
                        DebugFlags.isIgnoringBatteryOptimizations(applicationContext)

                    if (!ignoringBatteryOptimizations) {
                        UiUtils.setVisibleAll(true, binding.dozeIcon)
                        startDozeAnimation()
                    }
                }
            }
        })
    }

    /**
     * Hands the item's WebVideo and address to VideoDownloadHelper as a video download.
     */
    private fun downloadVideo(mediaInfo: WebVideo, videoUri: String) {
        val source = Uri.parse(videoUri)
        VideoDownloadHelper.download(this, mediaInfo, videoUri, DownloadMediaType.VIDEO)
    }

    companion object {
        private const val EXTRA_LIST_ID = "LIST_ID"

        /**
         * Counterpart of onCreate's read: the playlist id is stored under EXTRA_LIST_ID.
         */
        fun createIntent(activity: Activity, list: Playlist): Intent {
            val intent = Intent(activity, PlaylistItemsActivity::class.java)
            intent.putExtra(EXTRA_LIST_ID, list.id)
            return intent
        }
    }
}
