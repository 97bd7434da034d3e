package com.bratavex.mirroring.bigscreen.history

import android.database.Cursor
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.NavDrawerActivity
import com.bratavex.mirroring.bigscreen.R
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import unnamed.AdLoader
import unnamed.AdsController
import unnamed.HistoryAdapter
import unnamed.HistoryItem
import unnamed.SubtitleDialogBinding
import unnamed.UiUtils

class HistoryActivity : NavDrawerActivity() {
    private lateinit var binding: SubtitleDialogBinding

    private var adapter: MoPubRecyclerAdapter? = null
    private var historyAdapter: HistoryAdapter? = null
    private var cursor: Cursor? = null
    private var searchQuery: String? = null
    private var showBack = false

    override fun getBannerLayoutId(): Int {
        return 2131361883
    }

    private fun setEmptyVisibility(count: Int) {
        // A count of zero or less swaps the list for the empty view.
        if (count <= 0) {
            binding.recyclerView.visibility = View.GONE
            findViewById<View>(2131362242).visibility = View.VISIBLE
        } else {
            binding.recyclerView.visibility = View.VISIBLE
            findViewById<View>(2131362242).visibility = View.GONE
        }
    }

    private fun checkEmptyState() {
        // A null cursor counts as empty.
        val count: Int = cursor?.count ?: 0
        setEmptyVisibility(count)
    }

    private fun closeCursor() {
        AppDatabase.closeCursor(cursor)
        // Nulled after closing, so later null checks treat the cursor as gone.
        cursor = null
    }

    private fun destroyAdapter() {
        if (adapter != null) {
            try {
                adapter?.destroy()
            } catch (e: IllegalStateException) {
                Log.w(TAG, e)
            }
        }
    }

    private fun reloadCursorAt(index: Int) {
        // Requeries with the saved search text, so the list keeps its current filter after a
        // delete.
        closeCursor()
        cursor = queryCursor(searchQuery)
        if (cursor != null) {
            historyAdapter?.removeItem(cursor!!, index)
        }
        checkEmptyState()
    }

    private fun showClearHistoryDialog(parent: View) {
        val prompt = MaterialDialog.Builder(this)
            .title(R.string.MessengerButton)
            .content(R.string.Media2_Widget_TitleBarButton_Launch)
            .positiveText(R.string.MessengerButton_Blue_Small)
            .onPositive { _: MaterialDialog, _: DialogAction -> AppDatabase.clearHistory(); loadHistory(null) }
            .negativeText(R.string.cancel_dialog_button)
            .onNegative { dialog: MaterialDialog, _: DialogAction -> dialog.dismiss() }
            .build()

        DialogHelper.tryShowDialog(prompt, this)
    }

    private val itemListener: HistoryAdapter.HistoryListener = object : HistoryAdapter.HistoryListener {
        override val adapter: MoPubRecyclerAdapter?
            get() = this@HistoryActivity.adapter

        override fun onUrlClicked(url: String) {
            openWebBrowser(url)
        }

        override fun onOpenItem(historyItem: HistoryItem) {
            addBookmark(historyItem.url, historyItem.title)
        }

        override fun onDeleteItem(historyItem: HistoryItem) {
            addToHomescreen(historyItem.title ?: historyItem.url, historyItem.url, null)
        }

        override fun onCopyItem(historyItem: HistoryItem, position: Int) {
            // Deletes the row by id, then requeries so the list matches the database.
            AppDatabase.deleteHistoryById(historyItem.id)
            reloadCursorAt(position)
        }
    }

    fun loadHistory(query: String?) {
        // The previous cursor is closed before it is replaced.
        closeCursor()

        cursor = queryCursor(query)

        if (cursor != null) {
            val historyAdapter = HistoryAdapter(this, binding.recyclerView, cursor!!, itemListener)
            this.historyAdapter = historyAdapter

            // Premium users get no controller, so ads are never inserted for them.
            val adsController = AdsController.takeIf { !isPremiumUser }

            if (adsController != null && !adsController.shouldSkipNativeAds()) {
                val positioning = MoPubNativeAdPositioning.MoPubClientPositioning()
                positioning.addFixedPosition(1)

                val display = ImageUtils.getDisplay()
                val size = resources.getDimensionPixelSize(R.dimen.m3_extended_fab_min_height)
                val metrics = DisplayMetrics()
                display.getMetrics(metrics)
                // One ad per screenful of rows plus one, using integer division: a 1920 px display
                // with 120 px rows gives 1920 / 120 + 1 = 17.
                positioning.enableRepeatingPositions(metrics.heightPixels / size + 1)

                // Each load builds a fresh ad wrapper, so the previous one is destroyed first.
                destroyAdapter()

                val adapter = MoPubRecyclerAdapter(this, historyAdapter, positioning)
                this.adapter = adapter
                adsController.registerAdapter(adapter)

                // The RecyclerView gets the ad wrapper, which in turn wraps historyAdapter.
                binding.recyclerView.setAdapter(this.adapter)

                AdLoader.bindNativeAdapter(adapter, app.nativeGami)
            } else {
                binding.recyclerView.setAdapter(historyAdapter)
            }
        }

        // Runs even when the query returned null, so the empty view still shows.
        checkEmptyState()
    }

    protected fun queryCursor(query: String?): Cursor? {
        // The saved query is reused by onResume and after deletes.
        searchQuery = query
        return AppDatabase.searchHistoryCursor(query)
    }

    override fun getContentLayoutId(): Int = R.layout.subtitle_dialog

    override fun getMiniControllerId(): Int = 2131362526

    override fun getToolbarId(): Int = R.id.toolbar

    override fun getCastButtonId(): Int = R.id.btnQueue

    override fun onAdFlowFinished() {
        super.onAdFlowFinished()
        // For premium users the list is rebuilt after the ad flow, and loadHistory then adds no ad
        // slots.
        if (isPremiumUser) {
            loadHistory(null)
        }
    }

    override fun isYoutubeShowing(): Boolean = showBack

    override fun getDrawerLayoutId(): Int = 2131362224

    override fun getContentView(): View {
            // binding is assigned only when this getter runs, and onCreate reads it after
            // super.onCreate returns.
            binding = SubtitleDialogBinding.inflate(layoutInflater)
            return binding.root
        }

    override fun getNavigationViewId(): Int = 2131362665

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.recyclerView.layoutManager = RecyclerViewLinearLayout(this)

        binding.imageView.setOnClickListener { v: View ->
            showClearHistoryDialog(v)
        }

        // Hide the title and action buttons while the search field is expanded
        binding.searchView.addOnLayoutChangeListener { v: View, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int ->
            if (binding.searchView.isIconified()) {
                findViewById<View>(androidx.media.R.id.title).setVisibility(View.VISIBLE)
                findViewById<View>(R.id.btnQueue).setVisibility(View.VISIBLE)
                findViewById<View>(R.id.imageView).setVisibility(View.VISIBLE)
            } else {
                findViewById<View>(androidx.media.R.id.title).setVisibility(View.GONE)
                findViewById<View>(R.id.btnQueue).setVisibility(View.GONE)
                findViewById<View>(R.id.imageView).setVisibility(View.GONE)
            }
        }

        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                loadHistory(query)
                return true
            }

            // Every text change requeries and rebuilds the adapters, not only on submit.
            override fun onQueryTextChange(query: String): Boolean {
                loadHistory(query)
                return true
            }
        })

        val params = binding.searchView
            .findViewById<View>(com.connectsdk.R.id.search_edit_frame)
            .layoutParams as ViewGroup.MarginLayoutParams

        params.rightMargin = UiUtils.dpToPx(4)
    }

    override fun onDestroy() {
        // The ad adapter is destroyed before the base class tears down.
        destroyAdapter()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Closed here and again in onStop; onResume reopens it with the saved query.
        closeCursor()
    }

    override fun onResume() {
        super.onResume()
        navDrawerHelper.setSelectedItem(R.id.nav_history)
        // Restores the last search filter, or all history when it is null.
        loadHistory(searchQuery)
    }

    override fun onStop() {
        super.onStop()
        closeCursor()
    }

    companion object HistoryActivityStatics {
        private val TAG: String = HistoryActivity::class.java.getSimpleName()
    }
}
