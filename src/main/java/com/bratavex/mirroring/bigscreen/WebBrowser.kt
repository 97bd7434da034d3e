/*
 * Keeps the browser's tabs in one ordered list plus a current tab; only the current tab's WebView
 * sits in the page container, and selectTab swaps it in and refreshes the address bar, start-page
 * list, video indicator and tab count. The page clients call back into the activity
 * (onPageStarted, updateProgress, onHistoryUpdate and others), and those calls touch the shared
 * views only when they come from the current tab's view. Tabs are written out as marshalled
 * WebView state on each pause and read back in onCreate. The exiting flag keeps removeTab from
 * opening a replacement start tab while everything is being closed.
 */
package com.bratavex.mirroring.bigscreen

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.os.Parcel
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.google.android.material.snackbar.Snackbar
import com.bratavex.mirroring.bigscreen.bookmarks.BookmarksActivity
import com.bratavex.mirroring.bigscreen.history.HistoryActivity
import com.bratavex.mirroring.bigscreen.mostvisited.MostVisitedActivity
import com.bratavex.mirroring.bigscreen.videolist.VideoListActivity
import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.MiniMostVisitedAdapter
import unnamed.MostVisitedItem
import unnamed.TabSwitchDialog
import unnamed.UiUtils
import unnamed.UserAgentDialog
import unnamed.VideoManager
import unnamed.WebVideo
import unnamed.WebViewData
import java.net.URLEncoder

/**
 * The in-app web browser: tabs of WebViewTab (each a ContextMenuWebView), an address bar with
 * suggestions, the found-videos indicator, fullscreen video and the page file chooser. Started
 * with an optional data uri to load; without one it opens the search engine's home.
 */
class WebBrowser : NavDrawerActivity() {

    private val tabs = ArrayList<WebViewTab>()
    private var currentTab: WebViewTab? = null
    private lateinit var addressBar: AutoCompleteTextView
    private lateinit var progressBar: ProgressBar
    private lateinit var webViewContainer: FrameLayout
    private lateinit var fullscreenContainer: FrameLayout
    private lateinit var videoIndicator: ImageButton
    private lateinit var tabsButton: TextView
    private lateinit var mostVisitedList: RecyclerView
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var exiting = false
    private val errorHandler = ErrorHandler()
    /**
     * One listener instance is kept so onDestroy can remove the same object that onCreate added.
     */
    private val videoListener = VideoManager.Listener { refreshVideoState() }

    /** Failures of the page clients: logged, and shown while the screen is up. */
    inner class ErrorHandler {
        fun report(error: Throwable) {
            Log.w(TAG, error)
            AppUtils.logException(error)
            // Reports can come from page-client threads, so the dialog is moved to the UI thread
            // and skipped once the activity is no longer alive.
            UiUtils.runOnUiThread {
                if (UiUtils.isActivityAlive(this@WebBrowser)) {
                    DialogHelper.showErrorDialog(this@WebBrowser, getString(com.connectsdk.R.string.generic_error_dialog_title), error.toString())
                }
            }
        }
    }

    /** The "new tab" row of the tab switcher. */
    class NewTabItem(title: String) : TabSwitchDialog.Tab(null, title, null, false, null, false)

    override fun getBannerLayoutId(): Int = R.id.bannerLinearLayout
    override fun getCastButtonId(): Int = R.id.mediaRouteButton
    override fun getContentLayoutId(): Int = R.layout.activity_web_browser
    override fun getMiniControllerId(): Int = R.id.miniController
    override fun getToolbarId(): Int = R.id.toolbar
    override fun isYoutubeShowing(): Boolean = false
    override fun getDrawerLayoutId(): Int = R.id.drawerLayout
    override fun getNavigationViewId(): Int = R.id.navigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addressBar = findViewById(R.id.address_bar)
        progressBar = findViewById(R.id.page_progress)
        webViewContainer = findViewById(R.id.web_view_container)
        fullscreenContainer = findViewById(R.id.fullscreen_container)
        videoIndicator = findViewById(R.id.found_videos)
        tabsButton = findViewById(R.id.tabs_button)
        mostVisitedList = findViewById(R.id.most_visited_mini)
        mostVisitedList.layoutManager = RecyclerViewLinearLayout(this)
        addressBar.setAdapter(AutoCompleteAdapter(this, object : AutoCompleteAdapter.AutoCompleteListener {
            // A primary click only fills the bar and puts the cursor at the end for editing; a
            // secondary click loads at once.
            override fun onPrimaryClick(url: String?) {
                addressBar.setText(url)
                addressBar.setSelection(addressBar.text.length)
            }

            override fun onSecondaryClick(url: String?) {
                if (url != null) loadAddress(url)
            }
        }))
        addressBar.setOnItemClickListener { parent, _, position, _ -> loadAddress(parent.getItemAtPosition(position) as String) }
        // Loads on the keyboard's Go action or on a hardware Enter key; other actions are left to
        // the default handling.
        addressBar.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                loadAddress(v.text.toString())
                true
            } else false
        }
        videoIndicator.setOnClickListener { openVideoList() }
        tabsButton.setOnClickListener { showTabs() }
        // Registered here and removed in onDestroy, so the indicator follows video finds while the
        // screen exists.
        VideoManager.getInstance().addListener(videoListener)
        // The interceptor lives in the companion and is shared by all browser instances; when the
        // system WebView can't give it, it stays null and the next onCreate tries again.
        if (serviceWorkerInterceptor == null) serviceWorkerInterceptor = try {
            ServiceWorkerInterceptor()
        } catch (e: ExceptionInInitializerError) {
            // The service-worker controller comes from the system WebView, which may be missing
            Log.w(TAG, e)
            null
        }
        val restored = restoreTabs()
        val url = intent?.dataString
        // A start tab opens only when nothing was restored; an address passed in the intent always
        // gets a new tab of its own, next to any restored ones.
        if (url != null || !restored) openUrlInTab(url ?: homeUrl(), false, false)
    }

    override fun onPause() {
        super.onPause()
        // Saved on every pause, so the stored tabs are whatever was open when the screen last left
        // the foreground.
        saveTabs()
    }

    /** The open tabs with their page state, kept for the next start (blobs over 1 MB keep only the url). */
    private fun saveTabs() {
        val rows = ArrayList<WebViewData>()
        for (tab in tabs) {
            // Tabs without a view are left out of the saved rows.
            val view = tab.getWebView() ?: continue
            val state = Bundle()
            view.saveState(state)
            // The state Bundle is flattened to bytes through a Parcel so it can be stored;
            // restoreTabs reverses this.
            val parcel = Parcel.obtain()
            state.writeToParcel(parcel, 0)
            rows.add(WebViewData(view.url, parcel.marshall(), tab == currentTab))
            parcel.recycle()
        }
        AppDatabase.saveWebViews(rows)
    }

    /** Reopens the tabs saved at the last pause; false when there were none. */
    private fun restoreTabs(): Boolean {
        val saved = AppDatabase.getSavedWebViews()
        for (row in saved) {
            val view = newWebView() ?: return false
            // A row is selected if it was the current tab or if nothing is selected yet, so the
            // first row shows until the saved current one comes along.
            val tab = addTab(view, false, false, null, row.selected || currentTab == null, true)
            var state: Bundle? = null
            row.data?.let {
                val parcel = Parcel.obtain()
                parcel.unmarshall(it, 0, it.size)
                // unmarshall leaves the read position at the end, so it is reset to 0 before the
                // Bundle is read.
                parcel.setDataPosition(0)
                state = parcel.readBundle(javaClass.classLoader)
                parcel.recycle()
            }
            // When there is no saved state, or restoreState gives null, the saved url is loaded
            // instead.
            if (state?.let { view.restoreState(it) } == null) row.url?.let { tab.loadUrl(it, null) }
        }
        return saved.isNotEmpty()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.dataString?.let { openUrlInTab(it, false, false) }
    }

    override fun onDestroy() {
        VideoManager.getInstance().removeListener(videoListener)
        // Tabs are closed before super.onDestroy, while the views are still attached to this
        // activity.
        releaseResources()
        super.onDestroy()
    }

    override fun onBackPressed() {
        val view = currentTab?.getWebView()
        when {
            // Back first leaves fullscreen video, then goes back in the page's history, and only
            // then leaves the screen.
            fullscreenContainer.visibility == View.VISIBLE -> currentTab?.getWebChromeClient()?.onHideCustomView()
            view != null && view.canGoBack() -> view.goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.browser, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val tab = currentTab
        when (item.itemId) {
            R.id.browser_new_tab -> openUrlInTab(homeUrl(), false, false)
            R.id.browser_reload -> reloadCurrentPage()
            R.id.browser_forward -> tab?.getWebView()?.let { if (it.canGoForward()) it.goForward() }
            R.id.browser_user_agent -> UserAgentDialog(this).showAgentPicker(object : UserAgentDialog.OnAgentSelectedListener {
                override fun onConfirm() {
                    reloadCurrentPage()
                }
            })
            // The bookmarks screen gets the current page's url and title as extras, both null when
            // there is no tab.
            R.id.browser_add_bookmark -> startActivity(Intent(this, BookmarksActivity::class.java)
                .putExtra("current_url", tab?.getCurrentUrl()).putExtra("current_title", tab?.getTitle(true)))
            R.id.browser_history -> startActivity(Intent(this, HistoryActivity::class.java))
            R.id.browser_most_visited -> startActivity(Intent(this, MostVisitedActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // parseResult gives null on cancel; the callback is answered once and then dropped so
            // a later chooser can start clean.
            fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileChooserCallback = null
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** The start page: the home of the chosen search engine. */
    private fun homeUrl(): String {
        val search = Uri.parse((AppSettings.getSearchEngine() ?: SearchEngine.GOOGLE).searchUrl)
        return search.scheme + "://" + search.host + "/"
    }

    /** A web address loads as it is (https added when it has no scheme); any other text is searched. */
    private fun loadAddress(text: String) {
        val input = text.trim()
        val url = when {
            input.contains("://") -> input
            Patterns.WEB_URL.matcher(input).matches() -> "https://$input"
            else -> String.format((AppSettings.getSearchEngine() ?: SearchEngine.GOOGLE).searchUrl, URLEncoder.encode(input, "UTF-8"))
        }
        UiUtils.hideKeyboardFromActivity(this)
        addressBar.dismissDropDown()
        val tab = currentTab
        // Without a current tab the address opens in a new tab.
        if (tab == null) openUrlInTab(url, false, false) else tab.loadUrl(url, null)
    }

    /**
     * A new page view, or null when the system WebView can not be created (it may be updating):
     * the user is told, and BrowserDismissListener rethrows anything but a missing package.
     */
    private fun newWebView(): WebView? {
        return try {
            ContextMenuWebView(this, false, false)
        } catch (e: Throwable) {
            Log.w(TAG, "WebView could not be created", e)
            // The error dialog is given a BrowserDismissListener that holds the caught error.
            DialogHelper.buildErrorDialog(this, getString(com.connectsdk.R.string.generic_error_dialog_title), e.toString(), BrowserDismissListener(this, e))
            null
        }
    }

    private fun selectTab(tab: WebViewTab) {
        currentTab = tab
        // Only the selected tab's view stays in the container.
        webViewContainer.removeAllViews()
        tab.getWebView()?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            webViewContainer.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Resumed here because removeTab and others may have paused it.
            it.onResume()
        }
        addressBar.setText(tab.getCurrentUrl())
        showMostVisited(tab.getCurrentUrl())
        refreshVideoState()
        updateTabCount()
    }

    private fun updateTabCount() {
        tabsButton.text = tabs.size.toString()
    }

    private fun showTabs() {
        val rows = ArrayList<TabSwitchDialog.Tab>()
        for (tab in tabs) {
            rows.add(TabSwitchDialog.Tab(tab.getTabKey(), tab.getTitle(true), tab.getWebClient()?.getFavicon(), tab.isIncognito(), tab.getCurrentUrl(), tab == currentTab))
        }
        // The new-tab row comes last, so every other row's position equals its tab's index in
        // tabs.
        rows.add(NewTabItem(getString(R.string.browser_new_tab)))
        TabSwitchDialog(this).showTabs(rows, object : TabSwitchDialog.Listener {
            override fun onTabSelected(tab: TabSwitchDialog.Tab, position: Int) {
                if (tab is NewTabItem) openUrlInTab(homeUrl(), false, false) else selectTab(tabs[position])
            }

            override fun onTabRemoved(position: Int) {
                // The check skips the trailing new-tab row, whose position equals tabs.size.
                if (position < tabs.size) removeTab(tabs[position], true)
            }

            override fun onClose() {
                // Closing the switcher closes every tab and the whole screen.
                releaseResources()
                finish()
            }
        })
    }

    /** The start page (the search engine's home) lists the most visited sites over the page. */
    private fun showMostVisited(url: String?) {
        // Only an exact match with homeUrl() counts as the start page.
        val start = url == homeUrl()
        mostVisitedList.visibility = if (start) View.VISIBLE else View.GONE
        // The adapter is rebuilt on each call with the top MOST_VISITED_COUNT (8) sites from the
        // database.
        if (start) mostVisitedList.adapter = MiniMostVisitedAdapter(this, mostVisitedList, AppDatabase.getTopMostVisited(MOST_VISITED_COUNT), mostVisitedListener)
    }

    private val mostVisitedListener = object : MiniMostVisitedAdapter.MostVisitedListener {
        // No ad adapter is given to the list.
        override fun getAdapter(): MoPubRecyclerAdapter? = null
        override fun openUrl(url: String) = loadAddress(url)
        override fun openItem(item: MostVisitedItem) = openUrlInTab(item.url, false, false)
        override fun editItem(item: MostVisitedItem) = addBookmark(item.url, item.title)
        override fun removeItem(item: MostVisitedItem) {
            AppDatabase.deleteMostVisitedById(item.id)
            // The list is rebuilt after the delete; homeUrl() always counts as the start page, so
            // it stays visible.
            showMostVisited(homeUrl())
        }
    }

    private fun openVideoList() {
        // Only a tab whose tag is a VideoManager.VideoTag has a video list; for any other tab
        // nothing happens.
        val tag = currentTab?.getTag() as? VideoManager.VideoTag ?: return
        // The indicator is marked as seen before the list opens; the list is found by the tag's
        // name.
        updateVideoIndicator(true)
        startActivity(Intent(this, VideoListActivity::class.java).putExtra("key.page.tag", tag.name))
    }

    fun addWebView(tab: WebViewTab, popup: Boolean) {
        // A tab already in the list is only selected, not added twice.
        if (!tabs.contains(tab)) tabs.add(tab)
        selectTab(tab)
    }

    fun addTab(view: WebView, popup: Boolean, background: Boolean, key: String?, select: Boolean, notify: Boolean): WebViewTab {
        // Without a key the tab is keyed by the current time in milliseconds, as text.
        val tab = WebViewTab(this, view, popup, background, key ?: System.currentTimeMillis().toString())
        tabs.add(tab)
        if (select) selectTab(tab)
        if (notify) updateTabCount()
        return tab
    }

    fun canCloseTab(tab: WebViewTab): Boolean = tabs.contains(tab)

    fun removeTab(tab: WebViewTab, destroy: Boolean) {
        // The index is read before removal so the tab before the removed one can be chosen next.
        val index = tabs.indexOf(tab)
        tabs.remove(tab)
        val view = tab.getWebView()
        if (destroy && view != null) {
            // The view is paused, then detached and destroyed, before the tab releases its own
            // parts.
            pauseWebView(view)
            destroyWebView(view)
            tab.release()
        }
        if (tab == currentTab) {
            currentTab = null
            webViewContainer.removeAllViews()
            // Removing current tab B from A,B,C (index 1) selects A; removing A (index 0) selects
            // the new first tab, as maxOf(0, -1) is 0. With no tab left a start tab opens unless
            // exiting is set.
            if (tabs.isNotEmpty()) selectTab(tabs[maxOf(0, index - 1)]) else if (!exiting) openUrlInTab(homeUrl(), false, false)
        }
        updateTabCount()
    }

    fun getCurrentTab(): WebViewTab? = currentTab

    val currentVideoManager: VideoWebChromeClient?
        get() = currentTab?.getWebChromeClient()

    /** How a tab treats its page videos when it goes to the back: 1 skip ads, 2 leave, 3 pause unless kept playing, else pause. */
    fun getBackgroundVideosMode(): Int = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_BACKGROUND_VIDEOS, null)?.toIntOrNull() ?: 3

    fun shouldKeepPlaying(): Boolean = AppSettings.isKeepPlayingInBackground()

    fun openUrlInTab(url: String, background: Boolean, popup: Boolean) {
        // When no WebView can be made, the address is dropped; newWebView has already told the
        // user.
        val view = newWebView() ?: return
        // Background tabs are added but not selected, and the start-page list is only updated for
        // a foreground tab.
        addTab(view, popup, background, null, !background, true).loadUrl(url, null)
        if (!background) showMostVisited(url)
    }

    fun openPopup(url: String, headers: Map<String, String>?) {
        val view = newWebView() ?: return
        // Popups always open selected and load with the headers given.
        addTab(view, true, false, null, true, true).loadUrl(url, headers)
    }

    fun hasView(view: WebView): Boolean = tabs.any { it.getWebView() == view }

    fun pauseWebView(view: WebView) {
        view.onPause()
    }

    fun destroyWebView(view: WebView) {
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
    }

    fun reloadCurrentPage() {
        // The tab is told its url changed before the reload starts.
        currentTab?.notifyUrlChanged()
        currentTab?.getWebView()?.reload()
    }

    /**
     * Page clients of all tabs call the methods below; calls from any view but the current tab's
     * are ignored.
     */
    private fun isCurrent(view: WebView?): Boolean = view != null && view == currentTab?.getWebView()

    fun onPageStarted(view: WebView, url: String?) {
        if (!isCurrent(view)) return
        // The url is not written into the address bar while the user is typing in it.
        if (!addressBar.hasFocus()) addressBar.setText(url)
        showMostVisited(url)
        progressBar.visibility = View.VISIBLE
        refreshVideoState()
    }

    fun onPageFinished(view: WebView, url: String?) {
        if (isCurrent(view) && !addressBar.hasFocus()) addressBar.setText(url)
    }

    fun onProgressDone(view: WebView) {
        if (isCurrent(view)) progressBar.visibility = View.GONE
    }

    fun onHistoryUpdate(view: WebView, url: String?) {
        if (!isCurrent(view)) return
        if (!addressBar.hasFocus()) addressBar.setText(url)
        // The options menu is rebuilt after the page history changes.
        invalidateOptionsMenu()
    }

    fun updateProgress(view: WebView, progress: Int) {
        if (!isCurrent(view)) return
        progressBar.visibility = View.VISIBLE
        progressBar.progress = progress
    }

    fun finishProgress(view: WebView) {
        onProgressDone(view)
    }

    /** Ads are a stand-in here: no interstitial is shown. */
    fun triggerInterstitial() {
        if (!isPremiumUser) Log.i(TAG, "Interstitial skipped: ads are not part of this build")
    }

    fun enterFullscreen() {
        // Entering hides the action bar before the fullscreen flag is set; leaving undoes the two
        // steps in reverse order.
        supportActionBar?.hide()
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun exitFullscreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.show()
    }

    fun getFullscreenContainer(): ViewGroup = fullscreenContainer

    fun showFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams?): Boolean? {
        // Without a callback or parameters no chooser opens and false is returned.
        if (callback == null || params == null) return false
        // A chooser still waiting is answered with null first, so each callback gets exactly one
        // answer.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = callback
        return try {
            startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST)
            true
        } catch (e: android.content.ActivityNotFoundException) {
            Log.w(TAG, e)
            // When no app can pick files, the callback is dropped and false is returned, as no
            // chooser is shown.
            fileChooserCallback = null
            false
        }
    }

    fun getErrorHandler(): ErrorHandler = errorHandler

    fun playVideo(video: WebVideo) {
        playOrShowSources(video)
    }

    /** A video with one source is cast at once; one with several opens the video list to choose from. */
    fun playOrShowSources(video: WebVideo) {
        // singleOrNull is null both when there are no otherSources and when there are several, so
        // both cases go to startCastingVideo; exactly one other source is loaded by its sourceUrl
        // with the page url and referrer.
        val source = video.otherSources.singleOrNull()
        if (source == null) MediaPlaybackHelper.startCastingVideo(this, video)
        else MediaPlaybackHelper.loadMediaInfoAndPlay(this, video, source.sourceUrl, false, video.pageUrl, video.referrer)
    }

    /** Shows the indicator when the current page has videos. */
    fun refreshVideoState() {
        val tag = currentTab?.getTag() as? VideoManager.VideoTag
        // The tag may be null when there is no tab or the tag is not a VideoTag; hasVideos is
        // asked either way.
        val found = VideoManager.getInstance().hasVideos(tag)
        videoIndicator.visibility = if (found) View.VISIBLE else View.GONE
        videoIndicator.isSelected = tag?.isSelected ?: false
    }

    /** selected: the user has seen the list of this page's videos. */
    fun updateVideoIndicator(selected: Boolean) {
        (currentTab?.getTag() as? VideoManager.VideoTag)?.isSelected = selected
        // The indicator is redrawn right away from the tag's new selected state.
        refreshVideoState()
    }

    /** The page player is paused (or left) as the tab's background mode says, now the video plays on the device. */
    fun onVideoSentToDevice() {
        // The tab pauses or leaves its page player as its background mode says.
        currentTab?.sendPauseVideo(false)
    }

    fun onQueueUpdated() {
        // The snackbar is attached to the coordinator view of the layout.
        Snackbar.make(findViewById(R.id.coordinator), R.string.browser_queue_updated, Snackbar.LENGTH_SHORT).show()
    }

    /** The app restarts to install an update: tabs closing now are not replaced. */
    fun setInstallingUpdate(installing: Boolean) {
        exiting = installing
    }

    fun onUpdateFlowStarted() {
        Log.i(TAG, "Update flow started")
    }

    fun setExiting(exiting: Boolean) {
        this.exiting = exiting
    }

    fun releaseResources() {
        // exiting is set first so the removeTab calls below don't open a new start tab once the
        // last tab is gone.
        exiting = true
        // Iterates over a copy, because removeTab changes tabs.
        for (tab in ArrayList(tabs)) removeTab(tab, true)
        // A chooser still waiting gets null so the page is not left without an answer.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
    }

    companion object {
        const val TAG = "WebBrowser"
        /** Host part of the addresses the page script is served from (answered by WebInterceptor). */
        const val SCHEME = "ib-functions.local"
        const val ibPathPrefix = "https://$SCHEME/"
        /**
         * Request code that onActivityResult uses to pick out the file chooser's result.
         */
        private const val FILE_CHOOSER_REQUEST = 4521
        private const val PREF_BACKGROUND_VIDEOS = "pref.browser_background_videos"
        private const val MOST_VISITED_COUNT = 8
        /** Service-worker requests of all tabs go through one interceptor. */
        private var serviceWorkerInterceptor: ServiceWorkerInterceptor? = null
    }
}
