package com.bratavex.mirroring.bigscreen.mostvisited

import android.database.Cursor
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.NavDrawerActivity
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import map_pro.bigscreen.R
import unnamed.AdLoader
import unnamed.AdsController
import unnamed.MostVisitedAdapter
import unnamed.MostVisitedItem
import unnamed.SecondaryDrawerBinding
import unnamed.UiUtils

/** Activity to display a list of most visited items.  */
class MostVisitedActivity : NavDrawerActivity() {

    private var adapter: MoPubRecyclerAdapter? = null
    private var mostVisitedAdapter: MostVisitedAdapter? = null
    private var cursor: Cursor? = null

    private val contentId = R.id.drawerLayout
    private val bottomBarId = R.id.navigationView
    private val layoutResId = R.layout.blur_secondary_drawer
    private val toolbarId = com.mopub.mobileadsadapters.R.id.toolbar
    private val drawerMenuId = R.id.bottom_list
    private val navItemId = R.id.drawer_lock
    private val menuResId = R.id.miniController
    private lateinit var binding: SecondaryDrawerBinding
    private var navEnabled = false
    private val listener = object : MostVisitedAdapter.MostVisitedListener {

        override val adapter: MoPubRecyclerAdapter? get() {
            return this@MostVisitedActivity.adapter
        }

        override fun onUrlOpen(url: String) {
            openWebBrowser(url)
        }

        override fun onOpen(item: MostVisitedItem) {
            addBookmark(item.url, item.title)
        }

        override fun onRemove(item: MostVisitedItem) {
            addToHomescreen(item.title ?: item.url, item.url, null)
        }

        override fun onBookmark(item: MostVisitedItem) {
            // The list is reloaded after the delete so the removed row disappears.
            AppDatabase.deleteMostVisitedById(item.id)
            loadItems()
        }
    }

    override fun getDrawerLayoutId(): Int {
        return contentId
    }

    override fun getNavigationViewId(): Int {
        return bottomBarId
    }

    override fun getContentLayoutId(): Int {
        return layoutResId
    }

    override fun getToolbarId(): Int {
        return toolbarId
    }

    override fun getBannerLayoutId(): Int {
        return drawerMenuId
    }

    override fun isYoutubeShowing(): Boolean {
        return navEnabled
    }

    override fun getCastButtonId(): Int {
        return navItemId
    }

    override fun getMiniControllerId(): Int {
        return menuResId
    }

    override fun getContentView(): View {
        // The lateinit binding must be assigned here before onCreate reads it after
        // super.onCreate. Otherwise an UninitializedPropertyAccessException is thrown.
        binding = SecondaryDrawerBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.list.layoutManager = RecyclerViewLinearLayout(this)
        binding.closeButton.setOnClickListener { v -> showClearDialog(this@MostVisitedActivity, v) }
    }

    override fun onDestroy() {
        // The ad adapter is destroyed before the superclass tears down the activity.
        destroyAdapter()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The cursor is released whenever the screen leaves the foreground. onResume queries it
        // again.
        closeCursor()
    }

    override fun onResume() {
        super.onResume()
        navDrawerHelper.setSelectedItem(R.id.nav_most_visited)
        loadItems()
    }

    override fun onStop() {
        super.onStop()
        closeCursor()
    }

    /**
     * Closes cursor.
     */
    private fun closeCursor() {
        AppDatabase.closeCursor(cursor)
        cursor = null
    }

    /**
     * Destroys adapter.
     */
    private fun destroyAdapter() {
        adapter?.destroy()
    }

    /**
     * Returns a cursor for most visited items.
     */
    protected fun getCursor(): Cursor? {
        return AppDatabase.queryMostVisitedCursor()
    }

    /**
     * Loads all items into adapter.
     */
    fun loadItems() {
        // The previous cursor is closed before it is replaced, so repeated reloads from onResume,
        // a delete or a clear never leave an old cursor open.
        closeCursor()

        cursor = getCursor()
        if (cursor != null) {
            mostVisitedAdapter = MostVisitedAdapter(
                this,
                binding.list,
                cursor!!,
                listener
            )

            // Premium users, or users with ads disabled, get the plain adapter with no ad
            // positions.
            if (isPremiumUser || AdsController.areAdsDisabled()) {
                binding.list.adapter = mostVisitedAdapter
            } else {
                val positioning = MoPubNativeAdPositioning.MoPubClientPositioning()
                // The first ad goes at position 1, then repeats every maxCount items.
                positioning.addFixedPosition(1)
                val display = ImageUtils.getDisplay()
                val expectedHeight = resources.getDimensionPixelSize(com.sollano.adsforcast.R.dimen.material_divider_thickness)
                val size = DisplayMetrics()
                display.getMetrics(size)
                // One ad slot per screen height of rows, plus one. For example, 1920 px / 96 px +
                // 1 = 21. A zero dimension would throw ArithmeticException.
                val maxCount = (size.heightPixels / expectedHeight) + 1
                positioning.enableRepeatingPositions(maxCount)
                // Any earlier ad adapter is destroyed before the field is overwritten below.
                destroyAdapter()
                val recyclerAdapter = MoPubRecyclerAdapter(this, mostVisitedAdapter, positioning)
                adapter = recyclerAdapter
                AdsController.registerAdapter(recyclerAdapter)
                binding.list.adapter = adapter
                val opTag = app.nativeGami
                AdLoader.bindNativeAdapter(recyclerAdapter, opTag)
            }
        }

        // This also runs when the query returned null, so the empty text is shown instead of a
        // stale list.
        updateEmptyState()
    }

    /**
     * Updates empty state.
     */
    private fun updateEmptyState() {
        // A null cursor counts as empty.
        val count = cursor?.count
        if (count != null && count > 0) {
            binding.list.visibility = View.VISIBLE
            findViewById<View>(R.id.empty_text).visibility = View.GONE
        } else {
            binding.list.visibility = View.GONE
            findViewById<View>(R.id.empty_text).visibility = View.VISIBLE
        }
    }

    override fun onAdFlowFinished() {
        super.onAdFlowFinished()
        // If the user became premium, the list is rebuilt without ad slots.
        if (isPremiumUser) {
            loadItems()
        }
    }

    companion object {

        /**
         * Shows clear dialog.
         */
        private fun showClearDialog(activity: MostVisitedActivity, v: View) {
            val dialog = MaterialDialog.Builder(activity)
                .title(com.sollano.adsforcast.R.string.MessengerButton_Blue_Large)
                .content(com.sollano.adsforcast.R.string.MessengerButton_Blue)
                .positiveText(com.sollano.adsforcast.R.string.MessengerButton_Blue_Small)
                .onPositive { dialog, which -> onClearConfirmed(activity, dialog, which) }
                .negativeText(com.connectsdk.R.string.cancel_dialog_button)
                .onNegative { dialog, which -> onClearCancelled(dialog, which) }

            // The dialog is only shown while ActivityUtils reports the activity alive.
            if (UiUtils.isActivityAlive(activity)) {
                dialog.show()
            }
        }

        /**
         * Called when confirmed dialog.
         */
        private fun onClearConfirmed(activity: MostVisitedActivity, dialog: MaterialDialog, which: DialogAction) {
            // Every row is deleted, then the list reloads so the empty state appears.
            AppDatabase.clearMostVisited()
            activity.loadItems()
        }

        /**
         * Called when cancelled dialog.
         */
        private fun onClearCancelled(dialog: MaterialDialog, which: DialogAction) {
            dialog.dismiss()
        }
    }
}
