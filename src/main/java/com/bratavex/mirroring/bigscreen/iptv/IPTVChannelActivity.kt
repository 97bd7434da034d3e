/*
 * Shows the channels of one stored IPTV playlist and lets the user search them, play them, queue
 * them or open nested lists. onCreate reads a list id from the intent, looks the entry up in
 * AppDatabase and hands its address to openPlaylist, which leads to loadList. loadList runs
 * fetchPlaylist on an io thread: it turns a local path, a content URI or an HTTP download into a
 * file, detects its charset and format, and parses it. The main thread then gets the playlist and
 * setupAdapter puts it in a ChannelListAdapter, wrapped in a MoPub ad adapter unless ads are off.
 * Taps on channels come back through channelEventListener, and search filters a snapshot of the
 * adapter items kept in currentItems.
 */
package com.bratavex.mirroring.bigscreen.iptv

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.NetUtils
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.BaseCastActivity
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.bratavex.utils.iptv.m3uparser.PlaylistFormat
import com.bratavex.utils.iptv.m3uparser.PlaylistLoader
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.nio.charset.UnsupportedCharsetException
import java.util.ArrayList
import java.util.Locale
import java.util.Stack
import java.util.concurrent.TimeUnit

import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import unnamed.AdLoader
import unnamed.AdsController
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.Channel
import unnamed.ChannelEventListener
import unnamed.ChannelListAdapter
import com.ibm.icu.text.CharsetDetector
import io.reactivex.observers.DisposableObserver
import io.reactivex.Emitter
import unnamed.ExtraInfoMediaInfo
import unnamed.ChannelGroup
import unnamed.IptvItem
import unnamed.ListActivityBinding
import unnamed.MediaItem
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import unnamed.IptvPlaylist
import unnamed.PlaylistNetworkException
import unnamed.PlaylistParseException
import unnamed.QueueHelper
import io.reactivex.schedulers.Schedulers
import unnamed.UiUtils
import unnamed.WebVideo

/**
 * Activity for one IPTV list; the overrides just below return fixed resource ids for the layout,
 * toolbar, banner, cast button and mini controller.
 */
class IPTVChannelActivity : BaseCastActivity() {
    /**
     * Progress dialog shown while a source's content type is awaited; playChannel dismisses any
     * earlier one before building a new one, and playVideo dismisses it.
     */
    private var loadingDialog: Dialog? = null
    private var channelAdapter: ChannelListAdapter? = null
    /**
     * Set only while ads are shown, wrapping channelAdapter; destroyAdRecycler releases it before
     * replacement and in onDestroy.
     */
    private var adRecyclerAdapter: MoPubRecyclerAdapter? = null
    private lateinit var binding: ListActivityBinding
    /**
     * Snapshot of the adapter items taken when the search view expands, so each query filters the
     * full list rather than the previous result; cleared on collapse.
     */
    private var currentItems: List<MediaItem>? = null
    override fun getContentLayoutId(): Int = 2131558525
    override fun getToolbarId(): Int = com.mopub.mobileadsadapters.R.id.toolbar
    override fun getBannerLayoutId(): Int = 2131361883
    override fun getCastButtonId(): Int = 2131362045
    override fun getMiniControllerId(): Int = 2131362526
    override fun isYoutubeShowing(): Boolean = false

    override fun getContentView(): View {
        // binding is lateinit and first assigned here; every later use of binding relies on this
        // having run.
        binding = ListActivityBinding.inflate(layoutInflater)
        return binding.root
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
        // -1 is the default when no id was passed; any negative id ends the activity before any
        // view is touched.
        val id = intent.getLongExtra("LIST_ID", -1L)
        if (id < 0L) {
            finish()
            return
        }
        binding.recyclerView.setLayoutManager(RecyclerViewLinearLayout(this))
        binding.titleText.setText(com.sollano.adsforcast.R.string.Widget_Material3_BottomAppBar)
        // The checked state is read again in playVideo and passed to loadMediaInfoAndPlay.
        binding.checkBox.isChecked = AppSettings.isUseDefaultRenderer()
        // Hidden at start; updateEmptyState makes it visible again only when a list turns out
        // empty.
        binding.progressContainer.setVisibility(View.GONE)
        val list = AppDatabase.getIptvById(id)
        if (list != null) {
            openPlaylist(list)
            // The search view stays hidden until updateEmptyState sees a non-empty list.
            binding.searchView.setVisibility(View.GONE)
            // Layout changes stand in for expand and collapse events. The null check keeps only
            // the first snapshot, so later layout passes while typing cannot replace the full list
            // with an already filtered one.
            binding.searchView.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (binding.searchView.isIconified) {
                    findViewById<View>(androidx.media.R.id.title).visibility = View.VISIBLE
                    findViewById<View>(2131362045).visibility = View.VISIBLE
                    currentItems = null
                } else {
                    findViewById<View>(androidx.media.R.id.title).visibility = View.GONE
                    findViewById<View>(2131362045).visibility = View.GONE
                    if (currentItems == null) currentItems = adapterItems
                }
            }
            // Submit and every keystroke both refilter the snapshot, so results follow the query
            // as it is typed.
            binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    filterItems(query, currentItems)
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    filterItems(newText, currentItems)
                    return true
                }
            })
            val frameLp =
                binding.searchView.findViewById<View>(androidx.appcompat.R.id.search_edit_frame).layoutParams as ViewGroup.MarginLayoutParams
            frameLp.rightMargin = UiUtils.dpToPx(4)
            // Leads through showConfirmDialog and onConfirmReload to convertItemsAsync, which adds
            // the shown channels to the queue.
            binding.backButton.setOnClickListener { v: View? ->
                showConfirmDialog()
            }
            AppUtils.logEvent("f_iptvChannelsActivity", null, null)
        } else {
            Log.w(TAG, "List is null  $id")
            finish()
        }
        AppUtils.logEvent("f_loadPage", "iptv", null)
    }

    override fun onPlayDeviceChosen() {}
    /**
     * Order matters: an open search closes first, then the adapter may step back one nested list,
     * and only when goBack returns false does the activity leave.
     */
    override fun onBackPressed() {
        if (!binding.searchView.isIconified()) {
            // Submitting an empty query makes filterItems push the whole snapshot back before
            // collapsing clears it.
            binding.searchView.setQuery("", true)
            binding.searchView.setIconified(true)
        } else if (channelAdapter == null || !channelAdapter!!.goBack()) {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        // The ad adapter is released before the base class tears down.
        destroyAdRecycler()
        super.onDestroy()
    }

    private fun destroyAdRecycler() {
        if (adRecyclerAdapter != null) {
            adRecyclerAdapter!!.destroy()
        }
    }

    /**
     * Passed to every ChannelListAdapter built in setupAdapter; routes its playback, navigation
     * and queue events into this activity.
     */
    private val channelEventListener: ChannelEventListener = object : ChannelEventListener {
        override fun getAdAdapter(): MoPubRecyclerAdapter? {
            return adRecyclerAdapter
        }

        override fun playChannelBusy(rm: WebVideo, url: String) {
            rm.busy = true
            playChannel(rm, url, null)
        }

        override fun playChannel(rm: WebVideo, url: String, itemIcon: ImageView?) {
            // Waiting only happens when a matching source exists but has no content type yet; an
            // unmatched url or a known type plays at once.
            val source = rm.findSource(url)
            if (source != null && TextUtils.isEmpty(source.contentType)) {
                DialogHelper.dismissDialogAsync(loadingDialog)
                loadingDialog = MaterialDialog.Builder(this@IPTVChannelActivity)
                    .title(com.sollano.adsforcast.R.string.Base_Theme_MaterialComponents_Dialog_Bridge)
                    .content(com.sollano.adsforcast.R.string.com_applovin_mediation_MaxDebuggerActivity_Theme)
                    .progress(true, 0)
                    .build()
                // With the dialog up, each waitForContentType attempt sleeps 200 ms and fails, and
                // retry(50) resubscribes. That is up to 51 attempts, about 10.2 s, before the
                // error branch plays anyway.
                DialogHelper.tryShowDialog(loadingDialog, this@IPTVChannelActivity)
                // Waits for the source's mime type, playing anyway once the retries run out
                Observable.generate<Boolean> { emitter -> waitForContentType(source, emitter) }
                    .retry(50L)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ b: Boolean? ->
                        playVideo(
                            rm,
                            url
                        )
                    }) { e: Throwable? -> playVideo(rm, url) }
            } else {
                playVideo(rm, url)
            }
        }

        // One emission per call: an empty type errors to trigger a retry, while a set type emits
        // true and completes, so the subscriber plays exactly once.
        private fun waitForContentType(source: WebVideo.OtherSource, emitter: Emitter<Boolean>) {
            if (TextUtils.isEmpty(source.contentType)) {
                try {
                    Thread.sleep(200L)
                } catch (e: InterruptedException) {
                    Log.w(TAG, e)
                }
                emitter.onError(NullPointerException("mime still null"))
            } else {
                emitter.onNext(true)
                emitter.onComplete()
            }
        }

        override fun openChannelList(channel: Channel, stack: Stack<List<MediaItem>>?) {
            // Trims spaces and control characters; passing the stack lets the new adapter step
            // back to the list it came from.
            loadList(channel.url.trim { it <= ' ' }, stack)
        }

        override fun notifyDataChanged(currentChannels: List<MediaItem>, updateAll: Boolean) {
            // An empty list switches to the empty view; a full update also scrolls back to the
            // top.
            updateEmptyState(currentChannels)
            if (updateAll) {
                binding.recyclerView.scrollToPosition(0)
            }
        }

        override fun loadSourceInfo(rm: WebVideo, source: WebVideo.OtherSource) {
            MediaPlaybackHelper.loadVideoSubtitleInfo(
                this@IPTVChannelActivity,
                rm,
                source
            )
        }

        override fun addToQueue(rm: WebVideo, url: String) {
            QueueHelper.addWebVideoToQueue(this@IPTVChannelActivity, rm, url)
        }

        override fun openInBrowser(item: Channel) {
            DebugFlags.openUrl(this@IPTVChannelActivity, item.url)
        }
    }

    /**
     * Local paths whose extension contains none of m3u, iptv or w3u get a prompt; confirming loads
     * anyway, cancelling closes the activity. A .m3u8 file loads directly, since matchesAny tests
     * substrings.
     */
    private fun openPlaylist(list: IptvItem) {
        val url = list.address
        if (url.startsWith("/")) {
            val extension = FileUtils.getFileExtension(url)
            // A missing extension becomes an empty string, which matches nothing and so raises the
            // prompt.
            val ext = (if (extension == null) "" else extension).lowercase(Locale.getDefault())
            if (!matchesAny(ext, "m3u") && !matchesAny(ext, "iptv") && !matchesAny(ext, "w3u")) {
                val builder = MaterialDialog.Builder(this)
                    .title(com.jirbo.adcolony.R.string.Widget_AppCompat_RatingBar_Indicator)
                    .content(com.jirbo.adcolony.R.string.Widget_AppCompat_RatingBar)
                    .positiveText(com.sollano.adsforcast.R.string.Widget_Material3_Badge)
                    .onPositive { dlg: MaterialDialog, which: DialogAction ->
                        loadList(
                            url,
                            null
                        )
                    }
                    .negativeText(com.connectsdk.R.string.cancel_dialog_button)
                    .onNegative { obj: MaterialDialog, which: DialogAction ->
                        obj.dismiss()
                        finish()
                    }
                // The prompt is skipped for an activity that is no longer alive.
                if (UiUtils.isActivityAlive(this)) builder.show()
            } else {
                loadList(url, null)
            }
        } else {
            // Remote URLs and content URIs are loaded without checking the extension.
            loadList(url, null)
        }
    }

    private fun setCookie(r: Response, c: String?) {
        // Stores the cookie in the WebView CookieManager under the final request URL, which after
        // redirects may differ from the requested one; fetchPlaylist posts this to the UI thread.
        CookieManager.getInstance().setCookie(r.request.url.toString(), c)
    }

    private fun openFiles(activity: IPTVChannelActivity, files: List<ExtraInfoMediaInfo>) {
        QueueHelper.addToQueue(activity, *files.toTypedArray())
    }

    private fun convertItemsAsync(currentItems: List<MediaItem>, adapter: ChannelListAdapter) {
        val activity = this@IPTVChannelActivity
        // Building playback info for each channel runs on the shared cached executor instead of
        // the main thread.
        WebVideoCasterApplication.cachedExecutor.execute { convertItemsWorker(currentItems, adapter, activity) }
    }

    /**
     * Only Channel items are converted and nested groups are not entered; null infos are dropped,
     * and the result is queued on the UI thread.
     */
    private fun convertItemsWorker(currentItems: List<MediaItem>, adapter: ChannelListAdapter, activity: IPTVChannelActivity) {
        val items: ArrayList<ExtraInfoMediaInfo> = ArrayList<ExtraInfoMediaInfo>()
        currentItems.forEach {
            if (it is Channel) {
                val request = ChannelListAdapter.buildRequest(it, -1, adapter.iptvListAddress, null)
                val info = MediaPlaybackHelper.buildVideoInfo(activity, request, it.url, request.pageUrl, request.referrer)
                if (info != null) items.add(info)
            }
        }
        UiUtils.runOnUiThread { openFiles(activity, items) }
    }

    private fun loadList(url: String, history: Stack<List<MediaItem>>?) {
        // Fetching and parsing run on the io scheduler, and the results are handled on the main
        // thread.
        addDisposable(Observable.create<IptvPlaylist> { obj: ObservableEmitter<IptvPlaylist> -> fetchPlaylist(url, obj) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<IptvPlaylist>() {
                override fun onNext(plist: IptvPlaylist) {
                    val plItems = plist.containedItems
                    // A playlist whose only top-level entry is a group is unwrapped, so the user
                    // lands on that group's items instead of a one-row list.
                    if (plItems.size == 1 && plItems[0] is ChannelGroup) {
                        setupAdapter(url, (plItems[0] as ChannelGroup).containedItems, history)
                    } else {
                        setupAdapter(url, plItems, history)
                    }
                }

                // Known failures get specific messages and anything else is logged as unexpected;
                // in every case an empty list is then reported, which shows the empty view.
                override fun onError(e: Throwable) {
                    if (e is OutOfMemoryError) {
                        DialogHelper.showErrorDialogFromResources(
                            this@IPTVChannelActivity,
                            com.connectsdk.R.string.generic_error_dialog_title,
                            com.sollano.adsforcast.R.string.Widget_MaterialComponents_TextInputLayout_FilledBox
                        )
                    } else if (e is PlaylistNetworkException) {
                        // Network failures show the HTTP status, such as 404, after the message.
                        DialogHelper.showErrorDialogAsync(
                            this@IPTVChannelActivity,
                            getString(com.connectsdk.R.string.generic_error_dialog_title),
                            getString(com.sollano.adsforcast.R.string.Widget_MaterialProgressBar_ProgressBar_Small) + " " + e.code, null
                        )
                    } else if (e is SecurityException) {
                        DialogHelper.showErrorDialogFromResources(
                            this@IPTVChannelActivity,
                            com.connectsdk.R.string.generic_error_dialog_title,
                            com.sollano.adsforcast.R.string.Widget_MaterialProgressBar_ProgressBar_Small_NoPadding
                        )
                    } else {
                        AppUtils.logException(e)
                        Log.w(TAG, "Showing unexpected error because of exception", e)
                        DialogHelper.showErrorDialog(
                            this@IPTVChannelActivity,
                            getString(com.connectsdk.R.string.generic_error_dialog_title),
                            getString(com.sollano.adsforcast.R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - " + 1022
                        )
                    }
                    Log.w(TAG, "Unable to parse for $url", e)
                    channelEventListener.notifyDataChanged(ArrayList(), false)
                }

                override fun onComplete() {}
            })
        )
    }

    /**
     * Turns the url into a readable file, parses it and emits the playlist once. A missing stream
     * or body emits nothing and only completes, leaving the screen unchanged.
     */
    private fun fetchPlaylist(url: String, oj: ObservableEmitter<IptvPlaylist>) {
        if (!oj.isDisposed) {
            // -1 and true stay in place for local and content sources, so their parse errors are
            // reported unchanged.
            var code = -1
            var codeValid = true
            var inputFile: File? = null
            // A user's own local file is never deleted; temporary copies are deleted after
            // parsing.
            var removeFile = true
            var contentType: String? = null
            val localFile = url.startsWith("/")
            try {
                if (localFile) {
                    inputFile = File(url)
                    removeFile = false
                } else if (url.startsWith("content://")) {
                    val `in` = contentResolver.openInputStream(Uri.parse(url))
                    if (`in` != null) {
                        removeFile = true
                        // Content URI data is copied into the cache directory so the parser always
                        // works on a File.
                        inputFile = File.createTempFile("iptv", "iptv", cacheDir)
                        val fos = FileOutputStream(inputFile)
                        FileUtils.copyStream(`in`, fos)
                        fos.close()
                        `in`.close()
                    }
                } else {
                    val response = fetchResponse(url)
                    code = response.code
                    codeValid = response.isSuccessful
                    val resp1Cookies = response.header("Set-Cookie")
                    if (!TextUtils.isEmpty(resp1Cookies)) {
                        // The cookie is applied on the UI thread.
                        UiUtils.runOnUiThread { setCookie(response, resp1Cookies) }
                    }
                    Log.i(
                        TAG, "Got response " + code + " and response was from cache " +
                        (response.cacheResponse != null)
                    )
                    // A null body leaves inputFile null, so nothing is parsed or emitted.
                    val `in` = if (response.body == null) null else response.body!!.byteStream()
                    if (`in` != null) {
                        removeFile = true
                        contentType = response.header("Content-Type")
                        inputFile = File.createTempFile("iptv", "iptv", cacheDir)
                        try {
                            // use closes the file stream, and finally closes the response even
                            // when copying fails.
                            FileOutputStream(inputFile).use { fos -> FileUtils.copyStream(`in`, fos) }
                        } finally {
                            response.close()
                        }
                    }
                }
                if (inputFile != null) {
                    // UTF-8 is kept when the detected name is not a supported charset.
                    var fileCharset: Charset = StandardCharsets.UTF_8
                    try {
                        BufferedInputStream(FileInputStream(inputFile)).use { bis ->
                            val encoding: String = detectEncoding(bis)
                            fileCharset = Charset.forName(encoding)
                        }
                    } catch (e: UnsupportedCharsetException) {
                        Log.w(TAG, e)
                        AppUtils.logException(e)
                    }
                    // The format comes from the extension or from Content-Type, tried in the order
                    // M3U, W3U, RSS; with no match, null goes to the parser. For example, list.php
                    // served as application/x-mpegURL lowercases to contain mpegurl and parses as
                    // M3U.
                    var format: PlaylistFormat? = null
                    val extension = FileUtils.getFileExtension(url)
                    val ext = extension?.lowercase(Locale.getDefault())
                    if (matchesAny(ext, "m3u") || containsAnyIgnoreCase(contentType, "mpegurl")) {
                        format = PlaylistFormat.M3U
                    } else if (matchesAny(ext, "w3u") ||
                        containsAnyIgnoreCase(contentType, "json")
                    ) {
                        format = PlaylistFormat.W3U
                    } else if (matchesAny(ext, "rss") ||
                        containsAnyIgnoreCase(contentType, "xml")
                    ) {
                        format = PlaylistFormat.RSS
                    }
                    val now = System.currentTimeMillis()
                    val parser = PlaylistLoader()
                    val p: IptvPlaylist = try {
                        // The url is passed only for remote playlists; local ones get null.
                        parser.parse(inputFile, fileCharset, format, if (localFile) null else url)
                    } finally {
                        // The temporary copy is deleted even when parsing throws.
                        if (removeFile) inputFile.delete()
                    }
                    Log.i(TAG, "IPTV LOAD " + (System.currentTimeMillis() - now))
                    if (!oj.isDisposed) oj.onNext(p)
                }
            } catch (e: PlaylistParseException) {
                Log.w(TAG, e)
                if (!oj.isDisposed) {
                    // A failed HTTP status whose body would not parse is reported as a network
                    // error with the status code, not as a parse error.
                    if (!codeValid) oj.onError(PlaylistNetworkException(
                        "Invalid response code $code",
                        code, e))
                    else oj.onError(e)
                }
            } catch (e: IOException) {
                Log.w(TAG, e)
                if (!oj.isDisposed) oj.onError(e)
            } catch (e: OutOfMemoryError) {
                Log.w(TAG, "File $url", e)
                if (!oj.isDisposed) oj.onError(e)
            }
        }
        // After onError the RxJava create emitter reports itself disposed, so this completes only
        // runs that emitted or found no input.
        if (!oj.isDisposed) oj.onComplete()
    }

    @Throws(IOException::class)
    private fun detectEncoding(stream: BufferedInputStream): String {
        val detector = CharsetDetector()
        detector.setText(stream)
        val match = detector.detect()
        val detected = match.name
        if (!TextUtils.isEmpty(detected)) {
            // Only trust the detected charset when the detector is confident enough
            if (match.confidence > 50) {
                return detected
            }
            Log.w(TAG, "Low confidence for found format")
        }
        return "UTF-8"
    }

    /**
     * Only str is lowercased, so callers must pass subs already in lower case.
     */
    private fun containsAnyIgnoreCase(str: String?, vararg subs: String): Boolean {
        if (str == null) return false
        val lower = str.lowercase(Locale.getDefault())
        for (sub in subs) {
            if (lower.contains(sub)) return true
        }
        return false
    }

    /**
     * The items the adapter currently shows, or null before the first load.
     */
    val adapterItems: List<MediaItem>?
        get() = if (channelAdapter != null) channelAdapter!!.currentItems else null

    fun showConfirmDialog() {
        val adapter: ChannelListAdapter? = channelAdapter
        val list: List<MediaItem>? =
            if (adapter == null) null else adapter.currentItems
        // An empty list returns with no dialog; a null list, when no adapter exists yet, still
        // shows it, but confirming does nothing.
        if (list != null && list.isEmpty()) return
        val activity = this
        val dialog: MaterialDialog = MaterialDialog.Builder(this)
            .title(com.jirbo.adcolony.R.string.Base_TextAppearance_AppCompat_Widget_PopupMenu_Large)
            .content(com.jirbo.adcolony.R.string.Base_TextAppearance_AppCompat_Widget_PopupMenu_Header)
            .positiveText(com.connectsdk.R.string.yes_dialog_button)
            .negativeText(com.connectsdk.R.string.no_dialog_button)
            .onNegative { obj: MaterialDialog, which: DialogAction -> obj.dismiss() }
            .onPositive { obj: MaterialDialog, which: DialogAction ->
                onConfirmReload(
                    list,
                    activity,
                    adapter,
                    obj,
                    which
                )
            }
            .build()
        DialogHelper.tryShowDialog(dialog, this)
    }

    /**
     * Dismisses the dialog and queues the listed channels. adapter is non-null whenever list is,
     * because list was read from that adapter.
     */
    private fun onConfirmReload(
        list: List<MediaItem>?,
        activity: IPTVChannelActivity,
        adapter: ChannelListAdapter?,
        dlg: MaterialDialog,
        which: DialogAction
    ) {
        dlg.dismiss()
        if (list != null) {
            activity.convertItemsAsync(list, adapter!!)
        }
    }

    /**
     * No snapshot means no filtering; an empty query restores the whole snapshot.
     */
    private fun filterItems(filter: String, list: List<MediaItem>?) {
        if (list != null) {
            if (!TextUtils.isEmpty(filter)) {
                pushToAdapter(filterRecursive(filter.trim { it <= ' ' }.lowercase(Locale.getDefault()), list))
            } else {
                pushToAdapter(list)
            }
        }
    }

    /**
     * Flattens matches from every depth, and children are searched whether or not their group
     * matched. With filter "news", a group "News" holding "BBC News" and "Sports" gives [News, BBC
     * News]. The caller lowercases filter and names are lowercased here, so matching ignores case.
     */
    private fun filterRecursive(filter: String, list: List<MediaItem>): List<MediaItem> {
        val ret: MutableList<MediaItem> = ArrayList()
        for (item in list) {
            val name = item.name.lowercase(Locale.getDefault())
            if (matchesAny(name, filter)) ret.add(item)
            if (item is ChannelGroup) {
                val contained = item.containedItems
                if (!contained.isEmpty()) ret.addAll(
                    filterRecursive(
                        filter,
                        contained
                    )
                )
            }
        }
        return ret
    }

    private fun pushToAdapter(list: List<MediaItem>) {
        if (channelAdapter != null) channelAdapter!!.updateItems(list)
    }

    /**
     * Closes any waiting dialog, then plays with the checkbox's renderer choice and the video's
     * page URL and referrer.
     */
    private fun playVideo(rm: WebVideo, url: String) {
        DialogHelper.dismissDialogAsync(loadingDialog)
        MediaPlaybackHelper.loadMediaInfoAndPlay(
            this,
            rm,
            url,
            binding.checkBox.isChecked,
            rm.pageUrl,
            rm.referrer
        )
        AppUtils.logEvent("f_iptvPlayVideo", null, null)
    }

    /**
     * Each load builds a new adapter that carries the history stack used by goBack.
     */
    private fun setupAdapter(url: String, items: List<MediaItem>, history: Stack<List<MediaItem>>?) {
        val adapter = ChannelListAdapter(this, url, items, history, channelEventListener)
        channelAdapter = adapter
        if (!isPremiumUser && !AdsController.areAdsDisabled()) {
            val windowPositioning = MoPubNativeAdPositioning.MoPubClientPositioning()
            // The first ad goes at position 1, then one repeats every screen's worth of rows. With
            // a 1920 px display and 120 px rows, 1920 / 120 + 1 = 17, so an ad appears every 17
            // items.
            windowPositioning.addFixedPosition(1)
            val display = ImageUtils.getDisplay()
            val itemSize = resources
                .getDimensionPixelSize(com.sollano.adsforcast.R.dimen.m3_fab_translation_z_pressed)
            val dm = DisplayMetrics()
            display.getMetrics(dm)
            // One ad per screen height worth of items
            windowPositioning.enableRepeatingPositions(dm.heightPixels / itemSize + 1)
            // An ad adapter left from an earlier load is released before being replaced.
            destroyAdRecycler()
            val recyclerAdapter = MoPubRecyclerAdapter(this, adapter, windowPositioning)
            adRecyclerAdapter = recyclerAdapter
            AdsController.registerAdapter(recyclerAdapter)
            binding.recyclerView.setAdapter(adRecyclerAdapter)
            val placement = app.nativeAdUnitId
            AdLoader.loadNativeAds(recyclerAdapter, placement)
        } else {
            binding.recyclerView.setAdapter(adapter)
        }
        updateEmptyState(items)
    }

    /**
     * An empty list shows the empty view with a changed title and a visible progress container
     * whose bar is hidden; a non-empty list does not restore the title or the container.
     */
    private fun updateEmptyState(items: List<MediaItem>) {
        if (items.isEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
            binding.titleText.setText(com.sollano.adsforcast.R.string.Widget_MaterialComponents_Chip_Filter)
            binding.progressContainer.visibility = View.VISIBLE
            binding.progressBar.visibility = View.GONE
            binding.searchView.visibility = View.GONE
            binding.group.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
            binding.searchView.visibility = View.VISIBLE
            binding.group.visibility = View.VISIBLE
        }
    }

    companion object {
        private val TAG = IPTVChannelActivity::class.java.simpleName
        /**
         * Builds the intent carrying the id that onCreate reads back as LIST_ID.
         */
        fun createIntent(activity: Activity?, list: IptvItem): Intent {
            val intent = Intent(activity, IPTVChannelActivity::class.java)
            intent.putExtra("LIST_ID", list.id)
            return intent
        }

        /**
         * A case-sensitive substring test that is true if any sub occurs; null gives false.
         */
        private fun matchesAny(str: String?, vararg subs: String): Boolean {
            if (str == null) return false
            for (sub in subs) {
                if (str.contains(sub)) return true
            }
            return false
        }

        @Throws(IOException::class)
        fun fetchResponse(url: String): Response {
            val client = OkHttpClient.Builder()
            NetUtils.configureClient(client, "iptv")
            client.connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .authenticator { route, response ->
                    // Credentials embedded in the address are sent as basic auth
                    val u = URL(url)

                    val authInfo = u.userInfo

                    if (authInfo != null && matchesAny(authInfo, ":")) {
                        // Kotlin's limit 0 means no limit, and trailing empty parts are kept.
                        // "user:pass" yields user and pass, "user:" yields an empty password, and
                        // "a:b:c" uses a and b.
                        val info = Regex(":").split(authInfo, 0).toTypedArray()

                        if (info.size >= 2) {
                            val credential = Credentials.basic(info[0], info[1])
                            response.request.newBuilder().header("Authorization", credential).build()
                        } else null
                    } else null
                }
            client.cache(NetUtils.cache)
            val httpClient = client.build()
            httpClient.authenticator
            // OkHttp rejects a malformed URL with IllegalArgumentException, rethrown here as
            // IOException so fetchPlaylist's IOException handler reports it.
            return try {
                httpClient.newCall(
                    Request.Builder().get()
                        .header("UID", "YOUR_UID_HERE")
                        .url(url)
                        .build()
                )
                    .execute()
            } catch (e: IllegalArgumentException) {
                throw IOException("Error creating connection to $url", e)
            }
        }
    }

}
