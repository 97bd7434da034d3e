/*
 * Tracks which stored playlist item should play next on the cast device and which one is confirmed
 * as playing, and moves through the playlist as the receiver reports play-state changes. The
 * shared state is four ids plus a flag, written only by work running on the single "playlist"
 * thread, reached through withContext or its executor. A status from onPlayStateChanged is handled
 * on that thread. A Playing status whose media address matches the pending item promotes it to
 * playing, and an Idle or Finished status while playing loads and casts the following item. The
 * rest of the code is the add-to-playlist picker dialog, which stores media in a chosen or new
 * playlist and, when no queue is active, schedules that playlist to start.
 */
package unnamed

import android.content.DialogInterface
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.UiThread
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.connectsdk.core.ImageInfo
import com.connectsdk.core.MediaInfo
import com.connectsdk.service.capability.MediaControl
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.BaseCastActivity
import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper
import com.bratavex.mirroring.bigscreen.WebBrowser
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.AppDao
import com.bratavex.mirroring.bigscreen.db.QueueItem
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.sollano.adsforcast.R
import io.reactivex.SingleObserver
import unnamed.AppUtils.appUtilsApplication
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Singleton, so one queue state is shared by the whole process, and every WebVideo built by
 * createWebVideo reads it through QueueNextPreviousHandler.
 */
object QueueHelper {

    private val TAG: String = QueueHelper::class.java.simpleName
    /**
     * Single-thread dispatcher. Running every state change on it keeps status handling,
     * next/previous lookups and setItemToPlay in strict order without locks.
     */
    private val queueExecutor = newSingleThreadContext("playlist")
    /**
     * Pending pair: the item chosen to play but not yet confirmed by a matching Playing status;
     * both must be non-null to count.
     */
    private var nextPlaylistId: Long? = null
    private var nextItemId: Long? = null

    //used for playing
    private var playingPlaylistId: Long? = null
    /**
     * Confirmed pair, set only by markQueueItemPlayed once the cast media address matches the
     * pending item; handlePlayStatus advances from it on Idle or Finished.
     */
    private var playingItemId: Long? = null

    /**
     * True when the pending item was queued while nothing from a playlist was active. It lets a
     * single Idle or Finished status start that item, and is then reset.
     */
    private var addedWhileNotPlaying: Boolean = false


    //only access in bg thread
    private fun clearPlaying() {
        Log.i(TAG, "PlayList: clearing playing ")

        // With both pairs null, isPlayingPlaylistOrAboutTo returns false and handlePlayStatus
        // ignores statuses until a new item is set.
        this.nextPlaylistId = null
        this.nextItemId = null
        this.playingPlaylistId = null
        this.playingItemId = null
        this.addedWhileNotPlaying = false
    }

    /**
     * Switches to the playlist thread so this write is ordered with status handling; the caller
     * suspends until the ids are set.
     */
    suspend fun setPlayListToPlay(item: PlaylistItem, addedWhileNotPlaying: Boolean = false) {
        withContext(queueExecutor) {
            this@QueueHelper.setItemToPlay(item, addedWhileNotPlaying)
        }
    }
    //only access in bg thread
    private fun setItemToPlay(
        item: PlaylistItem,
        addedWhileNotPlay: Boolean
    ) {

        Log.i(TAG, "PlayList: setting item to play " + item.id + " - " + item.title)

        // The item becomes pending rather than playing, so it only becomes current once the
        // receiver confirms it through markQueueItemPlayed.
        this.nextPlaylistId = item.playlistID
        this.nextItemId = item.id

        // Clearing the playing pair matters: otherwise an Idle status left over from the previous
        // media would advance from the old item in handlePlayStatus.
        this.playingItemId = null
        this.playingPlaylistId = null

        this.addedWhileNotPlaying = addedWhileNotPlay
    }

    /**
     * Fire-and-forget: the lookup is queued on the playlist thread and the caller does not wait
     * for it.
     */
    private fun setNextPlaylist(l: Long, addedWhileNotPlay: Boolean) {
        queueExecutor.executor.execute {
            setNextPlaylistInBackground(l, addedWhileNotPlay)
        }
    }

    private fun setNextPlaylistInBackground(l: Long, addedWhileNotPlay: Boolean) {
        val db = getDatabase()
        // Passes -1 as the reference item, the same form handlePlayStatus uses to find a list's
        // first item when repeating. With no result, the state is left as it is.
        val item = db.findNextPlaylistItem(l, -1)

        if (item != null) {
            // setPlayListToPlay is a suspend function, so a coroutine is started here; it switches
            // back to the playlist thread for the actual write.
            CoroutineScope(Dispatchers.Main).launch {
                this@QueueHelper.setPlayListToPlay(item, addedWhileNotPlay)
            }
        }
    }

    /**
     * Returns null unless a confirmed item exists and a following one is found. setNext makes the
     * found item pending, and mark deletes the current item when its playlist has
     * autoRemovePlayed. For example, hasNext passes (false, false) and only looks the item up.
     */
    private suspend fun getNextAsync(setNext: Boolean, mark: Boolean): WebVideo? {
        val result = CoroutineScope(Dispatchers.Main).async {
            withContext(queueExecutor) {
                var ret: WebVideo? = null
                val p = this@QueueHelper.playingPlaylistId
                val i = this@QueueHelper.playingItemId
                if (p != null && i != null) {
                    val db = getDatabase()
                    val item = db.getNextPlaylistItem(p, i)

                    if (item != null) {
                        ret = createWebVideo(item)
                        // The current id i was captured before setPlayListToPlay clears the
                        // playing pair, so the deletion still targets the item that just played.
                        if (mark) {
                            val playQueue = db.getPlaylist(p)
                            removeLastPlayed(playQueue!!, i)
                        }
                        if (setNext) {
                            this@QueueHelper.setPlayListToPlay(item)
                        }
                    }
                }
                return@withContext ret
            }
        }.await()
        return result

    }

    /**
     * Mirrors getNextAsync but looks backwards with getPreviousPlaylistItemByOffset and never
     * deletes anything.
     */
    private suspend fun getPreviousAsync(setNext: Boolean): WebVideo? {
        var ret: WebVideo? = null
        val result = CoroutineScope(Dispatchers.Main).async {
            withContext(queueExecutor) {
                val p = this@QueueHelper.playingPlaylistId
                val i = this@QueueHelper.playingItemId

                if (p != null && i != null) {
                    val db = getDatabase()
                    val item = db.getPreviousPlaylistItemByOffset(p, i)

                    if (item != null) {
                        ret = createWebVideo(item)
                        if (setNext) {
                            this@QueueHelper.setPlayListToPlay(item)
                        }

                    }
                }
                return@withContext ret
            }
        }.await()
        return result

    }

    /**
     * Deletes only when the playlist's autoRemovePlayed is set. The item is looked up again first,
     * so an id that is already gone is just logged.
     */
    private fun removeLastPlayed(pQueue: Playlist, pItemId: Long) {
        if (pQueue.autoRemovePlayed) {
            Log.i(TAG, "PlayList: removing last played " + pItemId)
            val item = getDatabase().findPlaylistItem(pQueue.id, pItemId)

            if (item != null) {
                getDatabase().deletePlaylistItem(item)
            } else {
                Log.i(TAG, "PlayList: unable to find item for removal " + pQueue.id)
            }

        } else {
            Log.i(
                TAG,
                "PlayList: not removing last played " + pQueue.id + " : with setting " + pQueue.autoRemovePlayed
            )
        }
    }

    /**
     * Runs on the playlist thread for each status, in the order statuses arrived. The fields are
     * copied into locals first so every branch sees one consistent snapshot.
     */
    private fun handlePlayStatus(count:Int, status: MediaControl.PlayStateStatus) {

        val currentItem = this.playingItemId
        val currentPlaylist = this.playingPlaylistId
        val nextItemId = this.nextItemId
        val nextPlaylistId = this.nextPlaylistId
        // A pending playlist takes precedence: with next = 3 and current = 7 the lookup uses 3.
        // With neither set, -1 is passed, and a null result ends handling here.
        val searchPlaylist = nextPlaylistId ?: currentPlaylist
        val playQueue = getDatabase().getPlaylist(searchPlaylist ?: -1)

        Log.i(TAG, "PlayList: in " + count + ": " + nextItemId + " : " + currentPlaylist + ": " + status)

        //if there isn't a current queue do nothing
        if (playQueue == null) {
            Log.w(TAG, "PlayList: no playlist")
            return
        }

        val castController = CastController.getInstance(null)
        val currentMediaInfo = castController.getCurrentMediaInfo()

        if (currentPlaylist != null && currentItem != null) {
            Log.i(TAG, "PlayList: playing from queue and got status " + status)
            // Only Idle or Finished advances the queue; every other status is logged and ignored.
            if (status !== MediaControl.PlayStateStatus.Idle && status !== MediaControl.PlayStateStatus.Finished) {
                Log.w(TAG, "PlayList: not idle " + status)
            } else {
                //media has ended - we should now play the next in the queue
                Log.i(TAG, "PlayList: playing from queue and is idle")

                // The next item is found before removeLastPlayed deletes the current one, because
                // the current id is the lookup's reference point.
                val nextItem = getDatabase().getNextPlaylistItem(currentPlaylist, currentItem)
                removeLastPlayed(playQueue, currentItem)

                if (nextItem != null) {
                    Log.i(
                        TAG,
                        "PlayList: loading next queue item " + nextItem.id + " : " + nextItem.title
                    )
                    // The next item becomes pending and is cast at once; its later Playing status
                    // confirms it through markQueueItemPlayed.
                    setItemToPlay(nextItem, false)
                    this.playItem(nextItem)
                } else {
                    //no next item
                    val prefs = MirroringPrefs.getPrefs(appUtilsApplication.getApplication())
                    // Repeat is a user preference read from MirroringPrefs, defaulting to false,
                    // so a finished list normally just stops.
                    val repeat = prefs.getBoolean("pref_cast_repeat", false)
                    Log.i(
                        TAG,
                        "PlayList: queue appears to be done, should repeat? " + repeat
                    )
                    if (repeat) {
                        val db = getDatabase()
                        // -1 asks for the first item. If none is returned, nothing plays and the
                        // playing pair stays as it was.
                        val firstItem = db.findNextPlaylistItem(currentPlaylist, -1)
                        if (firstItem != null) {
                            Log.i(
                                TAG,
                                "PlayList: Restarting list - next queue item " + firstItem.id + " : " + firstItem.title
                            )
                            setItemToPlay(firstItem, false)
                            this.playItem(firstItem)
                        }
                    }
                }
            }
        } else if (nextPlaylistId != null && nextItemId != null) {

            // && binds tighter than ||, so this reads: Playing, or (current media is an IMAGE and
            // castController.isPlayingStatus(status) is true). A Paused status for a video fails
            // both parts.
            if (status === MediaControl.PlayStateStatus.Playing
                || (currentMediaInfo?.getType() ?: null) === MediaInfo.MediaType.IMAGE
                && castController.isPlayingStatus(status)
            ) {
                Log.i(TAG, "PlayList: bef " + count + ": " + nextItemId + " : " + currentPlaylist + ": " + status)
                // Promotes the pending pair to playing only if the cast media address matches the
                // stored item.
                this@QueueHelper.markQueueItemPlayed(currentMediaInfo, nextPlaylistId, nextItemId)
                Log.i(TAG, "PlayList: aft " + count + ": " + nextItemId + " : " + currentPlaylist + ": " + status)
            } else if (status === MediaControl.PlayStateStatus.Idle || status === MediaControl.PlayStateStatus.Finished) {
                //is idle and has a next
                val item = getDatabase().findPlaylistItem(nextPlaylistId, nextItemId)

                if (item != null && this.addedWhileNotPlaying) {
                    this.playItem(item)
                    this.addedWhileNotPlaying = false
                    Log.w(TAG, "Playlist: playing because idle but has addedWhileNotPlay " + item + ":" + this.addedWhileNotPlaying)
                } else {
                    Log.w(TAG, "Playlist: idle but doesn't have next or addedWhileNotPlay " + item + ":" + this.addedWhileNotPlaying)

                }
            } else {
                Log.w(TAG, "PlayList: idle " + status)
            }
        } else {
            Log.w(TAG, "PlayList: not playing from queue");
        }

    }

    /**
     * Attached to every WebVideo built by createWebVideo. It keeps no state and delegates to the
     * shared queue ids, so it always follows whatever is currently confirmed as playing.
     */
    class QueueNextPreviousHandler : WebVideo.PlaybackQueue {
        override suspend fun hasNext(): Boolean {
            // Does a full database lookup and builds a WebVideo just to test for non-null; nothing
            // is changed because both flags are false.
            val next = QueueHelper.getNextAsync(false, false)
            val result = next !== null
            return result
        }

        /**
         * The argument is forwarded as mark, so true deletes the current item when
         * autoRemovePlayed is set. The returned item becomes pending either way.
         */
        override suspend fun next(set: Boolean): WebVideo? {
            return QueueHelper.getNextAsync(true, set)
        }

        override suspend fun hasPrevious(): Boolean {
            val previous = QueueHelper.getPreviousAsync(false)
            val result = previous !== null
            return result
        }

        override suspend fun previous(): WebVideo? {
            return QueueHelper.getPreviousAsync(true)
        }

    }

    //marks the tracked queue item as playing when it matches the media currently being cast
    private fun markQueueItemPlayed(
        mediaInfo: MediaInfo?,
        playlistId: Long,
        currentItemId: Long
    ) {
        // With no media info there is nothing to compare, so the pending pair stays pending.
        mediaInfo ?: return
        val currentMediaAddress = mediaInfo.getUrl().toString()
        // trim { it <= ' ' } strips spaces and control characters from both ends before resolving.
        val resolvedCurrentMediaAddress = VideoAddressHelper.resolveUrl(currentMediaAddress.trim { it <= ' ' })
        val currentlyTrackedQueueItem = getDatabase().findPlaylistItem(playlistId, currentItemId)
        if (currentlyTrackedQueueItem == null) {
            Log.w(TAG, "PlayList: Strange scenario where the item was null when queried " + currentItemId)
            return
        }
        val queueMediaAddress = currentlyTrackedQueueItem.videoAddress
        val resolvedQueueMediaAddress = VideoAddressHelper.resolveUrl(queueMediaAddress)

        // The media's original image URL is kept as a second address to compare against when the
        // main URL does not match.
        val originalImageURL = mediaInfo.getOriginalImageURL()

        val resolvedPlayerUrl = originalImageURL?.let { VideoAddressHelper.resolveUrl(it) }

        Log.i(TAG, "PlayList: call to mark queue item as played " + resolvedQueueMediaAddress + " id  " + currentlyTrackedQueueItem.id)

        var matchesPlayingQueueItem = false

        if (resolvedQueueMediaAddress == null) {
            //no queue address to compare against
        } else {
            // The match is a case-insensitive substring test: the cast address must contain the
            // queue address. A cast address equal to the queue address plus extra query text
            // matches; a shorter cast address does not.
            if (resolvedCurrentMediaAddress?.lowercase(Locale.getDefault())?.contains(resolvedQueueMediaAddress.trim { it <= ' ' }.lowercase(Locale.getDefault())) == true) {
                matchesPlayingQueueItem = true
            }
            else if(resolvedPlayerUrl?.lowercase(Locale.getDefault())?.contains(resolvedQueueMediaAddress.trim { it <= ' ' }.lowercase(Locale.getDefault())) == true) {
                matchesPlayingQueueItem = true
            }
        }

        if (matchesPlayingQueueItem) {

            Log.i(TAG, "PlayList: marking queue item as played " + resolvedQueueMediaAddress + " id  " + currentlyTrackedQueueItem.id)
            // Pending becomes playing and the pending pair is cleared, so the next Idle or
            // Finished status takes the advance branch in handlePlayStatus.
            this.playingItemId = currentItemId
            this.playingPlaylistId = playlistId
            this.nextItemId = null
            this.nextPlaylistId = null
            this.addedWhileNotPlaying = false
        } else {
            // The ids stay unchanged, so a later Playing status retries the comparison.
            Log.w(
                TAG,
                "PlayList: Strange scenario where there is a current queue item but it isn't the same as the media info " + resolvedQueueMediaAddress + " compared to " + resolvedCurrentMediaAddress
            )
        }
    }

    private fun isPlayingFromPlaylist(
        p: Long?,
        i: Long?
    ): Boolean {
        // Both ids must be set; a half-set pair counts as not playing.
        val r = p != null && i != null;
        Log.i(TAG, "PlayList: playing from playlist " + r)
        return r
    }
    //only access in bg thread
    private fun isGoingToPlayFromPlaylist(
        p: Long?,
        i: Long?
    ): Boolean {
        val result = p != null && i != null

        val resultData = "PlayList: going to play from playlist " + result
        Log.i(TAG, resultData)
        return result
    }
    //is already playing or is about to play from playlist
    private suspend fun isPlayingPlaylistOrAboutTo(): Boolean {
        // True when either the pending or the confirmed pair is fully set. Reading them on the
        // playlist thread puts this check in order after earlier queued writes.
        val result = withContext(queueExecutor) {
            Log.i(TAG, "aThread3 " + Thread.currentThread())
            return@withContext this@QueueHelper.isGoingToPlayFromPlaylist(
                this@QueueHelper.nextPlaylistId,
                this@QueueHelper.nextItemId
            ) || this@QueueHelper.isPlayingFromPlaylist(
                this@QueueHelper.playingPlaylistId,
                this@QueueHelper.playingItemId
            )
        }
        return result

    }

    /**
     * Starts the check on Main and awaits it, so it returns the same value as
     * isPlayingPlaylistOrAboutTo after the thread hop.
     */
    @UiThread
    suspend fun isPlayingPlaylistOrAboutToOnUiThread(): Boolean {
        Log.i(TAG, "aThread2 " + Thread.currentThread())
        var result: Boolean
        result = CoroutineScope(Dispatchers.Main).async {
            this@QueueHelper.isPlayingPlaylistOrAboutTo()
        }.await()
        Log.i(TAG, "aThread4 " + Thread.currentThread())
        return result
    }

    /**
     * The DAO calls made in this object are synchronous, which is why most of them run on the
     * playlist thread rather than the UI thread.
     */
    fun getDatabase(): AppDao {
        return WebVideoCasterApplication.getDao()
    }

    /**
     * Queued behind any status already waiting on the playlist thread, so those statuses are
     * handled before the state is cleared.
     */
    fun clearPlayingAsync() {
        queueExecutor.executor.execute {
            this.clearPlaying()
        }
    }

    @UiThread
    fun onPlayStateChanged(arg: MediaControl.PlayStateStatus) {
        // Numbers each status on the UI thread before it is queued, so log lines from here and
        // from handlePlayStatus can be paired. The single-thread executor handles them in the same
        // order.
        val count = this.statusCounter + 1
        this.statusCounter = count

        Log.i(TAG, "PlayList: " + count + ": " + this.nextItemId + " : " + this.playingPlaylistId + ": " + arg)
        queueExecutor.executor.execute {
            this.handlePlayStatus(count, arg)
        }
    }

    /**
     * Touched only by onPlayStateChanged, on the UI thread.
     */
    private var statusCounter: Int = 0

    /**
     * Copies each old QueueItem into one new playlist with autoRemovePlayed on. Each item is
     * appended by its own call, in list order. Only non-blank user agent, referrer and origin
     * values become request headers, under the HTTP names User-Agent, Referer and Origin.
     */
    fun migrateQueueList(items: ArrayList<QueueItem>) {
        val playlistName = appUtilsApplication.getApplication().getString(R.string.Widget_MaterialComponents_NavigationRailView)
        val playlist = Playlist(playlistName)
        playlist.autoRemovePlayed = true
        val insertId = getDatabase().insertPlaylist(playlist)

        for (item in items) {
            var old = item.title ?: ""

            val extras:MutableMap<String,String> = HashMap()
            if(!item.userAgent.isNullOrBlank()) {
                extras.put("User-Agent", item.userAgent)
            }
            if(!item.referrer.isNullOrBlank()) {
                extras.put("Referer", item.referrer)
            }
            if(!item.originHeader.isNullOrBlank()) {
                extras.put("Origin", item.originHeader)
            }
            val address = item.address
            val isSecure = item.secureUri
            val poster = item.largeImage
            val headers = item.webPageAddress
            // The argument positions follow the constructor call in addPlaylistItems: the title is
            // passed again where album goes there, and the page address where artist goes. The
            // mime type is null, so createWebVideo guesses it later.
            val itemData = listOf(
                PlaylistItem(
                    insertId, old,
                    -1,
                    address, null,
                    isSecure, poster,
                    extras, old, headers
                )
            )
            getDatabase().appendPlaylistItems(itemData)
        }
    }

    /**
     * Builds a playable WebVideo from a stored item. A missing mime type is guessed from the
     * address, and a missing poster is replaced by a default thumbnail URL built from the address.
     */
    fun createWebVideo(item: PlaylistItem): WebVideo {
        var xx: WebVideo

        var hla = item.videoAddress
        val name = item.title
        val mimetype = item.mimeType ?: MediaTypeUtils.guessMimeType(hla)

        val poster = item.poster ?: ThumbnailServlet.buildDefaultThumbnailUrl(hla, false)

        xx = WebVideo(
            MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(
                mimetype,
                hla
            ), poster, false,
            item.webPageAddress, name, "playlist"
        )

        xx.globoSource = item.secureURI

        // The item's single address is added as a source with the stored headers, and -1 in the
        // third position.
        xx.addSource(
            hla, mimetype, -1, headers = item.headers
        )

        // A fresh handler is attached so the player can ask the queue for next and previous.
        xx.playbackQueue = QueueHelper.QueueNextPreviousHandler()

        return xx
    }
    /**
     * When WebVideoCasterApplication.isBrowserAvailable returns false, the premium dialog is shown
     * instead; its confirm callback checks availability again and re-enters this method with the
     * same data.
     */
    fun addToQueue(activity: FragmentActivity, vararg data: ExtraInfoMediaInfo) {

        if (WebVideoCasterApplication.isBrowserAvailable(activity)) {

            val builder = MaterialDialog.Builder(activity)
                .title(com.jirbo.adcolony.R.string.Base_TextAppearance_Widget_AppCompat_Toolbar_Subtitle)
                .positiveText(com.connectsdk.R.string.close_dialog_button)
                .onPositive { dialog1, _ -> dialog1.dismiss() }
            val recyclerView = RecyclerView(activity)
            recyclerView.layoutManager = RecyclerViewLinearLayout(activity)

            builder.customView(recyclerView, false)
            val dialog = builder.build()
            // The dialog opens before any playlists arrive; the list is filled when the LiveData
            // emits.
            DialogHelper.tryShowDialog(dialog, activity)

            val viewModel = PlaylistsListViewModel(activity.application)

            val playlistsResource = viewModel.playlists

            val dialogListener = QueueHelper.AddToQueueDialogListener(
                activity, dialog,
                viewModel,
                data
            )
            val playlistsObserver = Observer<List<Playlist?>?> { res: List<Playlist?>? ->
                this.setAdapterList(
                    recyclerView,
                    activity,
                    dialogListener,
                    res
                )
            }
            // The observer is tied to the activity lifecycle and removed on dismiss, so later
            // playlist changes stop reaching a closed dialog.
            playlistsResource.observe(activity, playlistsObserver)
            dialog.setOnDismissListener { playlistsResource.removeObserver(playlistsObserver) }
        } else {
            PremiumDialogs.showPremiumRequired(activity, "add_to_queue", object : PremiumDialogs.ConfirmListener{
                override fun onConfirm() {
                    if(WebVideoCasterApplication.isBrowserAvailable(activity)) {
                        this@QueueHelper.addToQueue(activity, *data)
                    }
                }
            }, activity.getString(2131887305), DialogInterface.OnDismissListener {
                (activity as BaseCastActivity).onAdFlowFinished()
            })
        }
    }

    /**
     * Each emission replaces the adapter with a new one built from the latest list. The list must
     * be non-null.
     */
    private fun setAdapterList(
        recyclerView: RecyclerView,
        activity: FragmentActivity,
        dialogListener: QueueItemListener,
        res: List<Playlist?>?
    ) {
        recyclerView.adapter = QueueAdapter(activity, res!!, dialogListener)
    }

    /**
     * Loads media details asynchronously and opens the playlist picker only on success; errors are
     * logged and the user sees nothing.
     */
    fun addWebVideoToQueue(activity: BaseCastActivity, webVideo: WebVideo, videoURL: String) {
        val observable = MediaPlaybackHelper.loadExtraInfoMediaInfo(
            activity,
            webVideo,
            videoURL,
            webVideo.pageUrl,
            webVideo.referrer
        )

        observable.subscribe(object: SingleObserver<ExtraInfoMediaInfo> {
            override fun onSubscribe(d: Disposable) {

            }

            override fun onSuccess(t: ExtraInfoMediaInfo) {
                QueueHelper.addToQueue(
                    activity,
                    t
                )
            }

            override fun onError(e: Throwable) {
                Log.w(TAG, "Error getting mediainfo", e)
            }
        }
        )
    }

    /**
     * Casts a stored item. It is called on the playlist thread by handlePlayStatus, with the first
     * entry of otherSources used as the URL to resolve.
     */
    fun playItem(item: PlaylistItem) {
        var vid = QueueHelper.createWebVideo(item)
        val mInfo =
            MediaPlaybackHelper.loadExtraInfoMediaInfo(appUtilsApplication.getApplication(), vid
                , vid.otherSources[0].sourceUrl, vid.pageUrl, vid.referrer)

        mInfo.subscribe(
            object : SingleObserver<ExtraInfoMediaInfo> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onSuccess(t: ExtraInfoMediaInfo) {
                    Log.i(TAG, "Loading video from queue " + t.getUrl())
                    val app: WebVideoCasterApplication = appUtilsApplication.getApplication() as WebVideoCasterApplication
                    // Playback goes through the application's playInfo. The last argument follows
                    // the keep-playing-in-background setting.
                    app.playInfo(
                        t,
                        0,
                        -1,
                        false,
                        AppSettings.isKeepPlayingInBackground()
                    )
                }

                override fun onError(e: Throwable) {
                    Log.w(TAG, "Error getting mediainfo", e)
                }
            }
        )
    }

    /**
     * Holds the media picked for adding. Either an existing playlist is chosen, or a name is asked
     * for and a playlist is created first; both paths end in addPlaylistItems.
     */
    class AddToQueueDialogListener(
        private val activity: FragmentActivity,
        private val dialog: MaterialDialog,
        private val viewModel: PlaylistsListViewModel,
        private val infos: Array<out ExtraInfoMediaInfo>
    ) : QueueHelper.QueueItemListener {

        override fun onNewPlaylist() {
            // Passing false in the third argument of input() makes the dialog refuse an empty
            // name.
            DialogHelper.tryShowDialog(
                MaterialDialog.Builder(activity)
                    .title(R.string.Base_TextAppearance_MaterialComponents_Badge)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(
                        activity.getString(R.string.TextAppearance_MaterialComponents_Overline),
                        null,
                        false
                    ) { materialDialog: MaterialDialog, charSequence: CharSequence -> this.createPlaylistFromInput(viewModel, activity, materialDialog, charSequence) }
                    .negativeText(com.connectsdk.R.string.cancel_dialog_button)
                    .onNegative { materialDialog: MaterialDialog, dialogAction: DialogAction -> this.dismissNewPlaylistDialog(materialDialog, dialogAction) }
                    .build(), activity
            )

            // The picker closes at once. The media stay in this listener, so the name dialog
            // callback can still add them.
            dialog.dismiss()
        }

        private fun addPlaylistItems(playlistId: Long) {
            val items = ArrayList<PlaylistItem>(infos.size)
            // One PlaylistItem per media info, with no duplicate check, so adding the same media
            // twice stores it twice.
            for (v in infos) {
                var hlaPoster: String? = null
                val images: List<ImageInfo>? = v.images
                if (images!= null && images.isNotEmpty()) {
                    hlaPoster = images[0].url
                }

                // avoid local server thumbnails
                hlaPoster = if (hlaPoster != null && WebVideoCasterApplication.isLocalServerUrl(hlaPoster))
                    null
                else
                    hlaPoster

                // Name fallback: title, then album, then a localized unknown label. A blank title
                // with album "X" gives "X".
                var name: String? = v.title
                if (name.isNullOrBlank()) {
                    name = v.album
                }
                if (name.isNullOrBlank()) {
                    name = activity.getString(R.string.exomedia_error_message_unknown)
                }

                name = name ?: ""
                val player: WebVideo? = v.webVideo

                // A missing webVideo counts as not secure.
                val isSecure = player?.globoSource ?: false
                items.add(
                    PlaylistItem(
                        playlistId,
                        name, -1, v.url, v.mimeType, isSecure, hlaPoster,
                        v.headers, v.album, v.artist
                    )
                )
            }
            val results = viewModel.addPlaylistItemsToEnd(items)

            // onPlaylistAdded runs whatever the Boolean result is.
            results.observe(activity) { res: Boolean? -> this.onPlaylistAdded(playlistId, activity, res) }

            dialog.dismiss()
        }

        override fun onPlaylistSelected(playlist: Playlist) {
            this.addPlaylistItems(playlist.id)
        }

        /**
         * When no queue is playing or pending, the playlist's first item becomes pending with
         * addedWhileNotPlaying set, so the next Idle or Finished status from the receiver starts
         * it.
         */
        private fun onPlaylistAdded(
            playlistId: Long,
            activity: FragmentActivity,
            res: Boolean?
        ) {

            CoroutineScope(Dispatchers.Main).async {

                val isPlayingPlaylist = QueueHelper.isPlayingPlaylistOrAboutToOnUiThread()

                if (!isPlayingPlaylist) {
                    QueueHelper.setNextPlaylist(
                        playlistId,
                        true
                    )
                }
                Toast.makeText(activity, com.jirbo.adcolony.R.string.Base_Theme_AppCompat_Dialog, Toast.LENGTH_LONG)
                    .show()

                // Only a WebBrowser activity is told to refresh its queue view.
                if (activity is WebBrowser) {
                    activity.onQueueUpdated()
                }
            }
        }

        private fun createPlaylistFromInput(
            playlistViewModel: PlaylistsListViewModel,
            activity: FragmentActivity,
            dialog: MaterialDialog,
            charSequence: CharSequence
        ) {
            // The typed text is used unchanged as the playlist title.
            val p = Playlist(charSequence.toString())


            val results = viewModel.addPlaylist(p)

            // The new row id is only known once this LiveData emits; items are added after that.
            results.observe(activity) { res: Long? -> this.onPlaylistCreated(res) }
        }

        private fun onPlaylistCreated(res: Long?) {
            this.addPlaylistItems(res!!)
        }

        private fun dismissNewPlaylistDialog(
            dialog: MaterialDialog,
            dialogAction: DialogAction?
        ) {
            dialog.dismiss()
        }
    }

    /**
     * Row 0 is the "new playlist" entry and each playlist sits one row later. With 2 playlists
     * there are 3 rows, and row 2 shows list[1].
     */
    class QueueAdapter(private val activity: FragmentActivity, private val list: List<Playlist?>, val listener: QueueHelper.QueueItemListener) : RecyclerView.Adapter<QueueHelper.QueueAdapter.QueueViewHolder>() {
        private fun getPlaylistAt(i: Int): Playlist? {
            return list[i]
        }

        override fun onBindViewHolder(viewHolder: QueueHelper.QueueAdapter.QueueViewHolder, i: Int) {
            if (i == 0) {
                viewHolder.binding.titleView.setText(R.string.ShapeAppearanceOverlay_MaterialComponents_MaterialCalendar_Day)
                viewHolder.binding.iconView.setImageResource(R.drawable.ic_add)
            } else {
                viewHolder.binding.iconView.setImageResource(R.drawable.video_file)

                val playlist = getPlaylistAt(i - 1)
                if (playlist == null) {
                    // A null entry is shown with an empty title.
                    viewHolder.binding.titleView.text = ""
                } else {
                    viewHolder.binding.titleView.text = playlist.title
                }
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): QueueHelper.QueueAdapter.QueueViewHolder {
            val view = activity.layoutInflater.inflate(R.layout.queue_item, viewGroup, false)
            return QueueViewHolder(view)
        }

        override fun getItemCount(): Int {
            return this.list.size + 1
        }

        /**
         * An inner class, so the click handler can reach the adapter's listener and list.
         */
        inner class QueueViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
            val binding: QueueItemBinding = QueueItemBinding.bind(view)

            init {
                view.setOnClickListener(View.OnClickListener { view2: View? -> this.onItemClick(this, this@QueueAdapter, view2) })
            }

            private fun onItemClick(viewHolder: QueueHelper.QueueAdapter.QueueViewHolder, adapter: QueueHelper.QueueAdapter, view: View?) {
                // adapterPosition is read at click time, so the row's current position is used,
                // not the one from when it was bound.
                if (viewHolder.adapterPosition == 0) {
                    adapter.listener.onNewPlaylist()
                } else {
                    val p = adapter.getPlaylistAt(viewHolder.adapterPosition - 1)

                    adapter.listener.onPlaylistSelected(p!!)
                }
            }
        }
    }

    /**
     * Callbacks for the two kinds of picker row: the leading "new playlist" row and an existing
     * playlist.
     */
    interface QueueItemListener {
        fun onNewPlaylist()
        fun onPlaylistSelected(playlist: Playlist)
    }

}
