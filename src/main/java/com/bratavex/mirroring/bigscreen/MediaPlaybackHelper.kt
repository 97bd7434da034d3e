/*
 * Sends a chosen web or local video to the connected cast device through a chain of suspend steps,
 * each of which either passes straight on or shows a dialog whose buttons resume the chain further
 * down. loadExtraInfoMediaInfo builds an ExtraInfoMediaInfo on an IO thread. The connect, queue,
 * resume, media type, subtitle, TS conversion, route-through-phone, live stream and ad checks then
 * run in that order before startPlaybackWithExtras hands the media to the application. The shared
 * state is one dialog field per prompt kind, cleared by dismiss listeners, plus lastErrorMessage,
 * which mutes the playback timeout prompt. Positions and history are saved through the DAO on the
 * application's executors.
 */
package com.bratavex.mirroring.bigscreen

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.connectsdk.core.ImageInfo
import com.connectsdk.core.MediaInfo
import com.connectsdk.service.AbstractReceiverService
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.NetUtils
import com.bratavex.android.utils.StreamIssue
import com.bratavex.mirroring.bigscreen.download.DownloadMediaType
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.BreadcrumbException
import unnamed.CheckBoxDialog
import io.reactivex.exceptions.CompositeException
import unnamed.ConnectPendingAction
import unnamed.ConvertPreferences
import io.reactivex.disposables.Disposable
import unnamed.ExtraInfoMediaInfo
import unnamed.BugReportDialog
import unnamed.HlsProxyServlet
import unnamed.HlsPlaylistProxy
import unnamed.MediaTypeUtils
import unnamed.MediaProxy
import io.reactivex.Observable
import unnamed.PlaybackProgress
import unnamed.ProviderPolicy
import unnamed.QueueHelper
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single
import io.reactivex.SingleObserver
import unnamed.MirroringPrefs
import unnamed.SubtitleRegistry
import unnamed.SubtitleUrlAndTime
import unnamed.SubtitlesManager
import unnamed.SubtitleServlet
import unnamed.ThumbnailServlet
import unnamed.TimeFormatter
import unnamed.UiUtils
import unnamed.VideoAddressHelper
import unnamed.VideoDownloadHelper
import unnamed.VideoListHelper
import unnamed.WebVideo
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.Arrays
import java.util.Locale
import java.util.MissingResourceException
import java.util.Objects
import java.util.regex.Pattern

/**
 * All state lives in object fields, so every activity shares one set of tracked dialogs. The
 * dialog code expects the main thread, while buildVideoInfo, resolveLocalVideoDuration and the
 * save tasks run on worker threads.
 */
object MediaPlaybackHelper {
    private val TAG = MediaPlaybackHelper::class.java.simpleName

    /**
     * Created on first access. Most steps read connection, capability and play state from it at
     * the moment they run, so a device change partway through the chain changes the later
     * decisions.
     */
    val mediaHelper: CastController by lazy {
        CastController.getInstance(null)
    }

    // address of the video for which an error message was already shown
    @JvmStatic
    var lastErrorMessage: String? = null

    /**
     * Set only by showVideoErrorDialog and cleared by its dismiss listener or by a failed show;
     * while it is showing, new error requests return at once.
     */
    private var errorDialog: Dialog? = null
    /**
     * Progress dialog shown while HlsAnalysisTask inspects a playlist; its dismiss listener clears
     * it, and the task or dismissTrackedDialogs closes it.
     */
    private var tsConvertDialog: MaterialDialog? = null
    /**
     * Queue-or-play prompt from playVideoAfterQueueCheck; its dismiss listener resets the field.
     */
    private var queueCheckDialog: Dialog? = null
    /**
     * Not-connected prompt from playVideoWithConnectCheck; no second one is shown while this one
     * reports showing.
     */
    private var connectCheckDialog: Dialog? = null
    /**
     * Indeterminate progress dialog from showMessageDialog; closed by dismissMessageDialog or by
     * the 15 second timer.
     */
    private var messageDialog: MaterialDialog? = null
    /**
     * Resume prompt from playVideoCheckingForResume; while it shows, a second resume request
     * returns without any dialog.
     */
    private var lastPlayedDialog: Dialog? = null
    /**
     * Prompt raised by WaitForVideoToPlayOrShowError; dismissTimeoutDialog closes it from outside.
     */
    private var timeoutDialog: Dialog? = null

    /**
     * Runs some time after the video was sent to the device and asks the user
     * whether the video is playing when the device does not report it.
     */
    private class WaitForVideoToPlayOrShowError(
        private val info: MediaInfo?,
        activity: AppCompatActivity,
        private val forceProxy: Boolean
    ) : Runnable {
        /**
         * Held weakly so the delayed check, posted up to 60 seconds ahead, does not keep a
         * finished activity alive; if the activity has been collected, run quits silently.
         */
        private val activityRef = WeakReference(activity)

        /**
         * Runs on the main handler after the delay chosen in startPlaybackWithExtras. Any of these
         * ends it without a prompt, checked in order: the device reports loaded media with a known
         * state, the media is an image, the activity is gone, or an error was already shown for
         * this address.
         */
        override fun run() {
            CoroutineScope(Dispatchers.Main).launch {
                // A device that can report state and reports loaded media with a status other than
                // Unknown is treated as playing.
                if (mediaHelper.hasPlayStateCapability() && mediaHelper.isMediaLoaded() &&
                    mediaHelper.getPlayStatus() != MediaControl.PlayStateStatus.Unknown
                ) {
                    return@launch
                }
                // Image media returns here, so images get no prompt.
                if (info != null && info.type == MediaInfo.MediaType.IMAGE) {
                    return@launch
                }
                val activity = activityRef.get() ?: return@launch
                val realAddress = if (info == null) null else VideoAddressHelper.resolveAddress(info.url)
                val errorUrl = lastErrorMessage
                if (realAddress != null && errorUrl != null && realAddress.contains(errorUrl)) {
                    Log.i(TAG, "Ignoring timer because error message was shown")
                    return@launch
                }
                // The loading dialog may still be up; it is closed so the question is not hidden
                // behind it.
                dismissMessageDialogOnUiThread()
                val builder = com.afollestad.materialdialogs.AlertDialogWrapper.Builder(activity)
                builder.setTitle(com.jirbo.adcolony.R.string.TextAppearance_AppCompat_Menu)
                    .setMessage(com.jirbo.adcolony.R.string.TextAppearance_AppCompat_Medium_Inverse)
                    .setNegativeButton(com.connectsdk.R.string.no_dialog_button) { _, _ ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // "No" opens the error dialog with no error code and count -1. That
                            // passes the count < 4 test there, so unless the format check matches
                            // first, a non-local video is offered the route-through-phone retry.
                            showVideoErrorDialog(activity, null, info, -1, forceProxy, mediaHelper.getMediaPlayer())
                        }
                    }
                    .setPositiveButton(com.connectsdk.R.string.yes_dialog_button) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setOnDismissListener { timeoutDialog = null }
                // Stored before showing so dismissTimeoutDialog can reach it; the dismiss listener
                // clears it again.
                timeoutDialog = builder.create()
                // A dialog that could not be shown gets no dismiss callback, so the field is reset
                // here.
                if (!DialogHelper.tryShowDialog(timeoutDialog, activity)) {
                    timeoutDialog = null
                }
            }
        }
    }

    /**
     * Lets worker-thread callers close the message dialog, since dismissMessageDialog asserts the
     * UI thread; the call is routed through UiUtils.runOnUiThreadOrNow.
     */
    @JvmStatic
    fun dismissMessageDialogOnUiThread() {
        UiUtils.runOnUiThreadOrNow {
            dismissMessageDialog()
        }
    }

    /**
     * A single video goes through the same path as many: it is wrapped in a one-element list for
     * VideoListHelper.castVideos.
     */
    @JvmStatic
    fun startCastingVideo(activity: Activity, video: WebVideo) {
        val itemList: List<WebVideo> = Arrays.asList(video)
        castVideoList(activity, itemList)
    }

    /**
     * Analyses the HLS playlist off the main thread and then continues starting the video.
     */
    private class HlsAnalysisTask(
        private val info: ExtraInfoMediaInfo,
        private val activity: AppCompatActivity,
        private val startPosition: Long,
        private val duration: Long,
        private val forceProxy: Boolean
    ) : Runnable {
        /**
         * Runs on mainExecutor. A failed inspection is logged and leaves hlsAnalysis null. The
         * chain then resumes at the ad check, not at startVideoCheckingIfLiveStream, so a failing
         * playlist is not inspected again in a loop.
         */
        override fun run() {
            try {
                info.hlsAnalysis = HlsPlaylistProxy.inspectPlaylist(info.url, info.headers)
            } catch (e: IOException) {
                Log.w(TAG, "Unable to inspect playlist " + info.url, e)
            }
            // Back on the main dispatcher because the rest of the chain shows dialogs.
            CoroutineScope(Dispatchers.Main).launch {
                DialogHelper.dismissDialogAsyncIfNonNull(tsConvertDialog)
                startVideoFirstWarningAboutAds(activity, info, startPosition, duration, forceProxy)
            }
        }
    }

    /**
     * Passed to SubtitlesManager.downloadSubtitle. Both outcomes continue to the TS conversion
     * check: a failure goes on without subtitles, and a selection goes through
     * startVideoWithSubtitle, which attaches the subtitle first.
     */
    private class SubtitleCallback(
        private val activity: AppCompatActivity,
        private val info: ExtraInfoMediaInfo,
        private val startPosition: Long,
        private val duration: Long,
        private val forceProxy: Boolean
    ) : SubtitlesManager.Callback {
        override fun onError(e: Throwable) {
            CoroutineScope(Dispatchers.Main).launch {
                startVideoCheckingIfTSConvertNeeded(activity, info, startPosition, duration, forceProxy)
            }
        }

        override fun onSubtitleSelected(url: String, language: String?, isLocalFile: Boolean) {
            CoroutineScope(Dispatchers.Main).launch {
                startVideoWithSubtitle(activity, url, language, isLocalFile, info, startPosition, duration, forceProxy)
            }
        }

        override fun getMediaInfo(): MediaInfo {
            return info
        }
    }

    private fun castVideoList(activity: Activity, itemList: List<WebVideo>) {
        VideoListHelper.castVideos(activity, itemList)
    }

    /**
     * Dismiss listener target; once the reference is cleared, the next showMessageDialog or timer
     * starts from no dialog.
     */
    private fun clearMessageDialogOnDismiss(di: DialogInterface?) {
        messageDialog = null
    }

    /**
     * Closes the connect, resume and HLS progress dialogs asynchronously, and their own dismiss
     * listeners later reset the fields. The queue, error and timeout dialogs are left alone.
     */
    private fun dismissTrackedDialogs() {
        DialogHelper.dismissDialogAsyncIfNonNull(connectCheckDialog)
        DialogHelper.dismissDialogAsyncIfNonNull(lastPlayedDialog)
        DialogHelper.dismissDialogAsyncIfNonNull(tsConvertDialog)
    }

    private fun isTransportStream(url: String?, mime: String?): Boolean {
        if (url != null) {
            val lowerUrl = url.lowercase(Locale.getDefault())
            if ("ts" == FileUtils.getFileExtension(lowerUrl)) {
                return true
            }
        }
        return mime != null && "video/mp2t" == mime
    }

    /**
     * Used by the 15 second timer from showMessageDialog, so a dialog that is already closed is
     * not touched again.
     */
    private fun dismissMessageDialogIfShowing() {
        if (messageDialog?.isShowing == true) {
            dismissMessageDialogOnUiThread()
        }
    }

    /**
     * Looks for a subtitle file next to a local video and returns the size of the video.
     */
    @WorkerThread
    fun resolveLocalVideoDuration(video: WebVideo, videoURL: String, size: Long): Long {
        // Marks the video local in every case. For a content URI, when DebugFlags allows them, it
        // returns -1 whether or not a subtitle is found. For a plain path it replaces a negative
        // size with the file length and attaches a subtitle only when exactly one candidate
        // exists. Names are lowercased with spaces, underscores and hyphens removed, so
        // "My_Movie.mp4" and "my movie.srt" both start with "mymovie".
        var fileSize = size
        video.isLocalFile = true
        // Without DebugFlags.contentUrisSupported, a content URI falls through to the File branch
        // below, does not exist as a file, and gets the size back unchanged.
        if (videoURL.startsWith("content://") && DebugFlags.contentUrisSupported) {
            try {
                val application = AppUtils.appUtilsApplication.getApplication()
                val videoFile = DocumentFile.fromSingleUri(application, Uri.parse(videoURL))
                // A missing document name leaves fileName null, which skips the search but still
                // returns -1.
                val fileName: String? = if (videoFile != null) {
                    FileUtils.getBaseName(FileUtils.getDocumentFileName(videoFile))
                        ?.lowercase(Locale.getDefault())
                        ?.replace(" ", "")
                        ?.replace("_", "")
                        ?.replace("-", "")
                } else {
                    null
                }
                val contentResolver = application.contentResolver
                // The parent folder is looked up through the content resolver; without a parent,
                // no subtitle search takes place.
                val parentUrl = FileUtils.getParentUri(contentResolver, videoURL)
                if (parentUrl != null && fileName != null) {
                    val parentFile = DocumentFile.fromSingleUri(application, Uri.parse(parentUrl))
                    if (parentFile != null) {
                        val safFiles = FileUtils.listDocuments(application, parentFile, null, null)
                        if (safFiles != null) {
                            var found: Uri? = null
                            // The first sibling whose normalised name starts with the video's base
                            // name and whose extension ends in vtt or srt wins; later entries are
                            // not examined.
                            for (safFile in safFiles) {
                                val nameLower = safFile.name
                                    .lowercase(Locale.getDefault())
                                    .replace(" ", "")
                                    .replace("_", "")
                                    .replace("-", "")
                                val captionExt = FileUtils.getFileExtension(nameLower)
                                if (nameLower.startsWith(fileName) && captionExt != null &&
                                    (captionExt.endsWith("vtt") || captionExt.endsWith("srt"))
                                ) {
                                    found = safFile.uri
                                    break
                                }
                            }
                            if (found != null) {
                                video.putSubtitle(found.toString(), null)
                            }
                            // Reached whether or not a subtitle was found; content sizes are not
                            // measured here.
                            return -1L
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                // A missing document is logged and handled like finding no subtitle.
                Log.w(TAG, e)
            }
            return -1L
        }
        val file = File(videoURL)
        if (file.exists()) {
            // Only a negative size is replaced by the file length; a size of zero or more passed
            // in by the caller is kept.
            fileSize = if (fileSize < 0L) file.length() else fileSize
            val fileName = FileUtils.getBaseName(file.name)
                ?.lowercase(Locale.getDefault())
                ?.replace(" ", "")
                ?.replace("_", "")
                ?.replace("-", "")
            val parentDir: File? = file.parentFile
            // An unreadable or missing parent folder, or a null base name, skips the subtitle
            // search.
            if (parentDir != null && parentDir.canRead() && fileName != null) {
                val subtitles = parentDir.listFiles { dir, childFile -> matchesSubtitleFile(fileName, dir, childFile) }
                // Exactly one match is required. With two candidates, say an .srt and a .vtt,
                // neither is attached.
                if (subtitles != null && subtitles.size == 1) {
                    video.putSubtitle(subtitles[0].absolutePath, null)
                }
            }
        }
        // Still negative when the file does not exist and no size was passed in.
        return fileSize
    }

    /**
     * Filter for File.listFiles. The child name gets the same normalisation as the video name,
     * must then start with it, and must have an extension ending in vtt or srt.
     */
    private fun matchesSubtitleFile(fileName: String, dir: File, childFile: String): Boolean {
        val normalized = childFile
            .lowercase(Locale.getDefault())
            .replace(" ", "")
            .replace("_", "")
            .replace("-", "")
        val subExt = FileUtils.getFileExtension(normalized)
        return normalized.startsWith(fileName) && subExt != null && (subExt.endsWith("vtt") || subExt.endsWith("srt"))
    }

    private fun clearLastPlayedDialogOnDismiss(di: DialogInterface?) {
        lastPlayedDialog = null
    }

    /**
     * Must run on the UI thread, since dismissMessageDialog asserts it. The message dialog closes
     * at once; the tracked ones close asynchronously.
     */
    @JvmStatic
    fun dismissAllDialogs() {
        dismissMessageDialog()
        dismissTrackedDialogs()
    }

    /**
     * Asserts the UI thread, then closes and forgets the message dialog; any Throwable raised
     * along the way is only logged.
     */
    @JvmStatic
    fun dismissMessageDialog() {
        UiUtils.assertUiThread()
        try {
            if (messageDialog?.isShowing == true) {
                messageDialog?.dismiss()
            }
            messageDialog = null
        } catch (e: Throwable) {
            Log.w(TAG, "Error closing dialog", e)
        }
    }

    /**
     * Closes the timeout prompt asynchronously and drops the reference right away, so a second
     * call does nothing even before the dismiss listener runs.
     */
    @JvmStatic
    fun dismissTimeoutDialog() {
        val dialog = timeoutDialog
        if (dialog != null) {
            DialogHelper.dismissDialogAsyncIfNonNull(dialog)
            timeoutDialog = null
        }
    }

    /**
     * Starts an HLS inspection only when all of these hold: no analysis exists yet, the live
     * stream check is enabled, the media is HLS, and the device is a cast device or the URL is
     * already on the HLS proxy. It then shows a progress dialog, hands HlsAnalysisTask to
     * mainExecutor and returns; the task resumes the chain. Every other case goes straight to the
     * ad check. buildVideoInfo presets hlsAnalysis for live streams, so those skip the inspection.
     */
    internal suspend fun startVideoCheckingIfLiveStream(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        startPosition: Long,
        duration: Long,
        forceProxy: Boolean
    ) {
        if (info.hlsAnalysis != null || !AppSettings.isLiveStreamCheckEnabled()) {
            startVideoFirstWarningAboutAds(activity, info, startPosition, duration, forceProxy)
            return
        }
        if (isM3U8Mime(info)) {
            if (mediaHelper.isCastDevice() || info.url.startsWith(HlsProxyServlet.getServerPlusPrefix())) {
                // Any earlier progress dialog is closed before a new one is built.
                DialogHelper.dismissDialogAsyncIfNonNull(tsConvertDialog)
                val dialog = MaterialDialog.Builder(activity)
                    .title(com.sollano.adsforcast.R.string.Base_Theme_MaterialComponents_Dialog_Bridge)
                    .content(com.sollano.adsforcast.R.string.com_applovin_mediation_MaxDebuggerActivity_Theme)
                    .progress(true, 0)
                    .dismissListener { clearTsConvertDialogOnDismiss(it) }
                    .build()
                // The field is set only when the dialog actually showed; the analysis runs either
                // way.
                if (DialogHelper.tryShowDialog(dialog, activity)) {
                    tsConvertDialog = dialog
                }
                WebVideoCasterApplication.mainExecutor.execute(
                    HlsAnalysisTask(info, activity, startPosition, duration, forceProxy)
                )
                return
            }
        }
        startVideoFirstWarningAboutAds(activity, info, startPosition, duration, forceProxy)
    }

    private fun clearTsConvertDialogOnDismiss(di: DialogInterface?) {
        tsConvertDialog = null
    }

    /**
     * Opens the indeterminate message dialog with a fixed string through showMessageDialog, routed
     * through UiUtils.runOnUiThreadOrNow.
     */
    fun showLoadingToast(activity: Activity) {
        val msg = activity.getString(com.sollano.adsforcast.R.string.Widget_Material3_BottomNavigationView)
        UiUtils.runOnUiThreadOrNow { showMessageDialog(activity, msg) }
    }

    private suspend fun startVideoFirstWarningAboutAds(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        startPosition: Long,
        duration: Long,
        forceProxy: Boolean
    ) {
        // The activity must be a BaseCastActivity, or this cast throws. A non-ad goes on. An ad
        // with a stored answer goes on, unless the stored choice is never to cast ads, which ends
        // with a toast. An ad with no stored answer raises a question.
        if ((activity as BaseCastActivity).isVideoAd(info)) {
            if (AppSettings.isAdWarningAnswered()) {
                if (!AppSettings.isNeverCastAds()) {
                    startVideoWithAdWarning(activity, info, startPosition, duration, forceProxy)
                } else {
                    Toast.makeText(activity, 2131887458, Toast.LENGTH_LONG).show()
                    Log.w(TAG, "Not casting video ad because user chose to never do that")
                }
            } else {
                // As wired, the negative button calls onFirstWarningPositive, which saves true and
                // stops. The positive button calls onAdWarningRememberNo, which saves false and
                // plays. The checkbox value is passed to both as dontAsk.
                val builder = CheckBoxDialog.Builder(activity)
                    .setTitleRes(2131887827)
                    .setMessageRes(2131887825)
                    .setNegativeButton(2131887826) { di, whichButton, dontAsk ->
                        onFirstWarningPositive(activity, di, whichButton, dontAsk)
                    }
                    .setPositiveButton(2131887828) { di, whichButton, dontAsk ->
                        onAdWarningRememberNo(activity, info, startPosition, duration, forceProxy, di, whichButton, dontAsk)
                    }
                // With a dead activity no dialog appears and the chain stops here.
                if (UiUtils.isActivityAlive(activity)) {
                    builder.show()
                }
            }
        } else {
            startVideoWithAdWarning(activity, info, startPosition, duration, forceProxy)
        }
    }

    // asks users in Mexico how the video should be sent before loading it
    private fun startVideoWithAdWarning(
        activity: AppCompatActivity,
        info: MediaInfo,
        startPosition: Long,
        duration: Long,
        forceProxy: Boolean
    ) {
        // A locale without an ISO3 code yields "", so the region test below cannot match.
        val iso3Country = try {
            activity.resources.configuration.locale.getISO3Country()
        } catch (e: MissingResourceException) {
            Log.w(TAG, e)
            ""
        }
        val url = info.url
        if (url != null) {
            // The region prompt needs all four conditions: the URL is not already on the local
            // MediaProxy server, no region answer is stored, the device is flagged as region
            // restricted, and the country code equals MEX ignoring case. Both buttons end in
            // startPlaybackWithExtras; they differ only in the answer they store.
            if (!url.startsWith(MediaProxy.serverUrl) && !AppSettings.isRegionAnswered() &&
                mediaHelper.isRegionRestrictedDevice() && "MEX".equals(iso3Country, ignoreCase = true)
            ) {
                val builder = CheckBoxDialog.Builder(activity)
                    .setTitleRes(2131887367)
                    .setMessageRes(2131887368)
                    .setPositiveButton(com.connectsdk.R.string.yes_dialog_button) { di, whichButton, dontAsk ->
                        onAdWarningYes(activity, info, startPosition, duration, forceProxy, di, whichButton, dontAsk)
                    }
                    .setNegativeButton(com.connectsdk.R.string.no_dialog_button) { di, whichButton, dontAsk ->
                        onAdWarningNo(activity, info, startPosition, duration, forceProxy, di, whichButton, dontAsk)
                    }
                // An ended activity drops the request without playing.
                if (UiUtils.isActivityAlive(activity)) {
                    builder.show()
                }
                return
            }
        }
        // Reached for every URL that did not trigger the prompt, including a null one.
        startPlaybackWithExtras(activity, info, startPosition, duration, forceProxy)
    }

    /**
     * The route prompt is skipped when forceProxy is already set, when the URL is local or on the
     * local proxy, or when either of the two AppSettings flags is on. Yes continues with
     * forceProxy true; No keeps the caller's value. With the checkbox ticked, both store their
     * choice through saveRouteThroughPhonePreference with dontAskAgain true.
     */
    internal suspend fun startVideoCheckingIfRouteThroughPhoneIsNeeded(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        startPosition: Long,
        duration: Long,
        forceProxy: Boolean
    ) {
        val isProtectedVideo = info.webVideo?.isProtected == true
        // && binds tighter than ||, so the middle term reads: the device recommends routing, OR
        // (the video is protected AND the device needs a proxy for protected content). Example: an
        // unprotected video on a device that does not recommend routing gives false and no prompt.
        val shouldPrompt = !forceProxy &&
            (mediaHelper.isRouteThroughPhoneRecommended() || isProtectedVideo && mediaHelper.isProxyNeededForProtected()) &&
            !isLocalOrContentUrl(info) && !AppSettings.isVibrateOnEnd() && !AppSettings.isRoutingDisabled()
        if (shouldPrompt) {
            val builder = CheckBoxDialog.Builder(activity)
            builder.setTitleRes(2131887373)
                .setMessageText(activity.getString(2131887372, mediaHelper.getDeviceName()))
                .setPositiveButton(com.connectsdk.R.string.yes_dialog_button) { di, ok, rem ->
                    if (rem) saveRouteThroughPhonePreference(activity, true, true)
                    CoroutineScope(Dispatchers.Main).launch {
                        startVideoCheckingIfLiveStream(activity, info, startPosition, duration, true)
                    }
                }
                .setNegativeButton(com.connectsdk.R.string.no_dialog_button) { di, ok, rem ->
                    if (rem) saveRouteThroughPhonePreference(activity, false, true)
                    CoroutineScope(Dispatchers.Main).launch {
                        startVideoCheckingIfLiveStream(activity, info, startPosition, duration, forceProxy)
                    }
                }
            // With a dead activity no dialog appears and the chain stops.
            if (UiUtils.isActivityAlive(activity)) {
                builder.show()
            }
        } else {
            // The Deferred is not awaited; the next step runs as its own coroutine on the main
            // dispatcher.
            CoroutineScope(Dispatchers.Main).async {
                startVideoCheckingIfLiveStream(activity, info, startPosition, duration, forceProxy)
            }
        }
    }

    /**
     * Gates the chain on what the device can play. An image on a device without image casting gets
     * an error dialog and stops. A transport stream on a cast device, or media whose capability
     * the device lacks, gets a yes/no prompt: yes continues to the subtitle step, no only closes
     * it. Everything else continues directly.
     */
    suspend fun loadCheckingIfDeviceSupportsMediaType(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        startPosition: Long,
        forceProxy: Boolean,
        duration: Long
    ) {
        if (mediaHelper.isImageCastingUnsupported() && info.type == MediaInfo.MediaType.IMAGE) {
            DialogHelper.showErrorDialogFromResources(
                activity,
                com.sollano.adsforcast.R.string.Widget_MaterialComponents_MaterialCalendar_HeaderSelection_Fullscreen,
                com.jirbo.adcolony.R.string.Widget_AppCompat_Light_ActionBar
            )
        } else if (isTransportStream(info.url, info.mimeType) && mediaHelper.isCastDevice()) {
            val builder = MaterialDialog.Builder(activity)
                .title(com.sollano.adsforcast.R.string.Widget_Material3_ExtendedFloatingActionButton_Primary)
                .content(activity.getString(com.sollano.adsforcast.R.string.Media2_Widget_TimeText_End))
                .positiveText(com.connectsdk.R.string.yes_dialog_button)
                .negativeText(com.connectsdk.R.string.no_dialog_button)
                .onPositive { dialog, which ->
                    onMediaTypeYes(activity, info, startPosition, forceProxy, duration, dialog, which)
                }
                .onNegative { dialog, which ->
                    onMediaTypeNo(dialog, which)
                }
            DialogHelper.tryShowDialog(builder.build(), activity)
        } else {
            // The capability to check is derived from the whole info by
            // MediaInfo.MediaType.convertTypeToCapability.
            val capability = MediaInfo.MediaType.convertTypeToCapability(info)
            if (mediaHelper.hasDeviceCapability(capability)) {
                CoroutineScope(Dispatchers.Main).async {
                    loadVideoCheckingSubtitles(activity, info, startPosition, forceProxy, duration)
                }
            } else {
                // Same yes/no prompt as the transport stream case, with the device name in the
                // text.
                val builder = MaterialDialog.Builder(activity)
                    .title(com.sollano.adsforcast.R.string.Widget_Material3_ExtendedFloatingActionButton_Primary)
                    .content(
                        activity.getString(
                            com.sollano.adsforcast.R.string.Widget_Material3_ExtendedFloatingActionButton_Icon_Tertiary,
                            mediaHelper.getDeviceName()
                        )
                    )
                    .positiveText(com.connectsdk.R.string.yes_dialog_button)
                    .negativeText(com.connectsdk.R.string.no_dialog_button)
                    .onPositive { dialog, which ->
                        onMediaTypeYes(activity, info, startPosition, forceProxy, duration, dialog, which)
                    }
                    .onNegative { dialog, which ->
                        onMediaTypeNo(dialog, which)
                    }
                DialogHelper.tryShowDialog(builder.build(), activity)
            }
        }
    }

    /**
     * Dismisses first, then starts the subtitle step in a new main-dispatcher coroutine, which
     * runs after this click handler returns.
     */
    private fun onMediaTypeYes(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        startPosition: Long,
        forceProxy: Boolean,
        duration: Long,
        dialog: MaterialDialog,
        which: DialogAction
    ) {
        dialog.dismiss()
        CoroutineScope(Dispatchers.Main).launch {
            loadVideoCheckingSubtitles(activity, info, startPosition, forceProxy, duration)
        }
    }

    private fun onMediaTypeNo(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }

    /**
     * Only a BaseCastActivity collects the disposable; from other activities the subscription is
     * not tracked.
     */
    private fun addSubscription(subscription: Disposable, activity: AppCompatActivity) {
        if (activity is BaseCastActivity) {
            activity.addDisposable(subscription)
        }
    }

    /**
     * Entry point for Java callers: builds the media info off the main thread, then continues with
     * the connect check on the main dispatcher. The Disposable from onSubscribe is not kept, so
     * leaving the activity does not cancel the request.
     */
    @JvmStatic
    fun loadMediaInfoAndPlay(
        activity: AppCompatActivity,
        video: WebVideo,
        url: String,
        forceProxy: Boolean,
        urlFromTab: String?,
        titleFromTab: String?
    ) {
        loadExtraInfoMediaInfo(activity, video, url, urlFromTab, titleFromTab).subscribe(object : SingleObserver<ExtraInfoMediaInfo> {
            override fun onSuccess(info: ExtraInfoMediaInfo) {
                // A null URL ends the request without a message.
                if (info.url == null) {
                    return
                }
                CoroutineScope(Dispatchers.Main).launch {
                    playVideoWithConnectCheck(activity, url, info, forceProxy)
                }
            }

            // Failures are already logged and shown by loadExtraInfoMediaInfo's doOnError; this
            // only logs again.
            override fun onError(e: Throwable) {
                Log.w(TAG, "Error getting mediainfo", e)
            }

            override fun onSubscribe(d: Disposable) {
            }
        })
    }

    /**
     * findSource can find no entry; copyVideoAddress then receives null as the source.
     */
    private fun onCopyUrlClick(
        dialog: MaterialDialog,
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        url: String,
        view: View?
    ) {
        DialogHelper.dismissDialogAsyncIfNonNull(dialog)
        val video = info.webVideo
        copyVideoAddress(activity, video, info.webVideo?.findSource(url))
    }

    private fun onDownloadClick(
        info: ExtraInfoMediaInfo,
        activity: AppCompatActivity,
        dialog: MaterialDialog,
        url: String,
        view: View?
    ) {
        val videoItem = info.webVideo
        // A page address containing the host string checked here gets an error dialog instead of a
        // download, and the connect dialog stays open.
        val isYoutubeVideo = videoItem?.pageUrl?.contains("youtube.com/") == true

        if (isYoutubeVideo) {
            DialogHelper.showErrorDialogFromResources(activity, 2131887909, 2131887908)
        } else {
            DialogHelper.dismissDialogAsyncIfNonNull(dialog)
            // Without a web video the dialog closes and nothing downloads.
            if (videoItem != null) {
                VideoDownloadHelper.download(activity, videoItem, url, DownloadMediaType.VIDEO)
            }
        }
    }

    /**
     * Closes the dialog and restarts casting of the same web video. When the activity is a
     * WebBrowser, it also asks the current tab to attach its video events; any Throwable there is
     * logged and reported but not shown.
     */
    private fun onSearchVideosClick(
        dialog: MaterialDialog,
        info: ExtraInfoMediaInfo,
        activity: AppCompatActivity,
        view: View?
    ) {
        DialogHelper.dismissDialogAsyncIfNonNull(dialog)
        val videoItem = info.webVideo
        if (videoItem != null) {
            startCastingVideo(activity, videoItem)
        }
        try {
            if (activity is WebBrowser) {
                val currentTab = activity.getCurrentTab()
                currentTab?.attachVideoEvents()
            }
        } catch (ex: Throwable) {
            Log.w(TAG, "Error searching for videos", ex)
            AppUtils.logException(ex)
        }
    }

    private fun isLocalOrContentUrl(info: MediaInfo): Boolean {
        if (info.url.startsWith(MediaProxy.serverUrl)) return true
        if (info.url.startsWith("/")) return true
        if (info.url.startsWith("content://")) return true
        return false
    }

    /**
     * Hands the download to SubtitlesManager; SubtitleCallback resumes the chain whether the
     * download fails or succeeds.
     */
    private fun downloadSubtitleAndPlayVideo(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        startPosition: Long,
        forceProxy: Boolean,
        duration: Long,
        subtitleUrl: String
    ) {
        SubtitlesManager.getInstance().downloadSubtitle(
            activity,
            subtitleUrl,
            info,
            SubtitleCallback(activity, info, startPosition, duration, forceProxy)
        )
    }

    /**
     * Last step of the chain. It shows the loading dialog and clears lastErrorMessage, so an error
     * from an earlier video does not mute this video's timeout prompt. It then passes the info to
     * the application's playInfo and, when the playback check is enabled, schedules
     * WaitForVideoToPlayOrShowError. The delay is 60 s for a cast device that reports play state,
     * 30 s for any other device that reports it, and 10 s when no state is reported.
     */
    private fun startPlaybackWithExtras(
        activity: AppCompatActivity,
        info: MediaInfo,
        startPosition: Long,
        duration: Long,
        forceProxy: Boolean
    ) {
        showLoadingToast(activity)
        lastErrorMessage = null
        getApplicationCast(activity).playInfo(info, startPosition, duration, false, forceProxy)
        System.currentTimeMillis()
        info.url
        if (activity is WebBrowser) {
            // Tells the browser activity that the media has been handed over.
            activity.onVideoSentToDevice()
        }
        if (AppSettings.isPlaybackCheckEnabled()) {
            val delay = if (mediaHelper.hasPlayStateCapability()) {
                if (mediaHelper.isCastDevice()) 60000L else 30000L
            } else {
                10000L
            }
            // Posted on the main handler, not tied to the activity's lifecycle; the runnable holds
            // the activity only weakly.
            UiUtils.getMainHandler().postDelayed(WaitForVideoToPlayOrShowError(info, activity, forceProxy), delay)
        }
    }

    /**
     * Builds a PlaybackProgress with id 0 and three timestamps from the current time, then inserts
     * it with the DAO's synchronous insert. saveVideoToHistory runs it on mainExecutor.
     */
    private fun saveToDatabaseTask(
        info: MediaInfo,
        newURL: String,
        headers: Map<String, String>?,
        fromWebPage: Boolean,
        imageUrl: String?,
        pageTitle: String?,
        pageUrl: String?,
        position: Long,
        duration: Long,
        subtitlePath: String?
    ) {
        val dao = WebVideoCasterApplication.getDao()
        val newItem = PlaybackProgress(
            0,
            info.title,
            newURL,
            info.mimeType,
            headers,
            fromWebPage,
            imageUrl,
            pageTitle,
            pageUrl,
            position,
            duration,
            System.currentTimeMillis(),
            subtitlePath,
            System.currentTimeMillis(),
            System.currentTimeMillis()
        )
        dao.insertPlayedMediaSync(newItem)
    }

    /**
     * Runs on positionExecutor. Looks the video up by resolved URL. A new video goes to
     * saveVideoToHistory; a known one has its position, a positive duration and a changed local
     * subtitle path written back.
     */
    private fun savePositionTask(
        info: MediaInfo,
        status: MediaControl.PlayStateStatus?,
        position: Long,
        duration: Long,
        application: WebVideoCasterApplication
    ) {
        val url = info.url
        val finalAddress = VideoAddressHelper.resolveUrl(url)
        val dao = WebVideoCasterApplication.getDao()
        val savedVideo = dao.getPlayedMediaByAddress(finalAddress)
        // When the device reports Finished or Idle, a position lower than the stored one is
        // ignored. Example: with 600000 stored, a report of 0 while Idle writes nothing; the same
        // report while Playing would overwrite it.
        if (savedVideo != null &&
            (status == MediaControl.PlayStateStatus.Finished || status == MediaControl.PlayStateStatus.Idle)
        ) {
            val lastSaved = savedVideo.lastPosition
            if (lastSaved > position) {
                Log.w(
                    TAG,
                    "Ignoring saving position because state is " + status + " and positon is " + position +
                        " and last saved is " + lastSaved
                )
                return
            }
        }
        if (savedVideo == null) {
            saveVideoToHistory(info, position, duration, application)
        } else {
            savedVideo.lastPosition = position
            // A non-positive duration keeps the stored one.
            if (duration > 0L) {
                savedVideo.duration = duration
            }
            val subtitleUrl = info.subtitleInfo?.url
            if (subtitleUrl != null) {
                val subtitlePath = application.getLocalSubtitlePath(subtitleUrl)
                // Subtitle paths starting with http are not stored; only a local path that differs
                // from the saved one replaces it.
                if (subtitlePath != null && !subtitlePath.startsWith("http") &&
                    (savedVideo.subtitleFile == null || savedVideo.subtitleFile != subtitlePath)
                ) {
                    savedVideo.subtitleFile = subtitlePath
                }
            }
            WebVideoCasterApplication.getDao().insertPlayedMediaSync(savedVideo)
        }
        // The first position past 5000 ms in this process triggers DebugFlags.onFirstVideoPlayed
        // once; the flag lives on the application class.
        if (!WebVideoCasterApplication.firstPositionSaved && position > 5000L) {
            DebugFlags.onFirstVideoPlayed()
            WebVideoCasterApplication.firstPositionSaved = true
        }
    }

    /**
     * Entry into the chain for an info that is already built. When not connected, it shows a
     * dialog whose custom view wires each clickable view to one handler (play through the device
     * picker, download, queue, copy the address, search videos), then returns. When connected, it
     * goes on to the queue check.
     */
    @JvmStatic
    suspend fun playVideoWithConnectCheck(
        activity: AppCompatActivity,
        url: String,
        info: ExtraInfoMediaInfo,
        forceProxy: Boolean
    ) {
        if (!mediaHelper.isConnected()) {
            // The layout resource decides which view carries each id looked up below.
            val warningDialogView = activity.layoutInflater.inflate(2131558678, null)

            val warningDialogBuilder = MaterialDialog.Builder(activity)
                .title(com.sollano.adsforcast.R.string.Widget_MaterialComponents_MaterialCalendar_Fullscreen)

            val warningDialog = warningDialogBuilder
                .cancelable(true)
                .customView(warningDialogView, true)
                .onPositive { dialog, which ->
                    dialog.dismiss()
                }
                .positiveText(com.connectsdk.R.string.close_dialog_button)
                .dismissListener { clearConnectDialogOnDismiss(it) }
                .build()

            warningDialogView.findViewById<View>(2131362117).setOnClickListener { view ->
                onPlayWithConnectCheckClick(warningDialog, activity, url, info, forceProxy, view)
            }

            // The download entry is hidden when ProviderPolicy blocks downloads.
            warningDialogView.findViewById<View>(2131362197).visibility =
                if (ProviderPolicy.isDownloadBlocked()) View.GONE else View.VISIBLE
            warningDialogView.findViewById<View>(2131362197).setOnClickListener { view ->
                onDownloadClick(info, activity, warningDialog, url, view)
            }

            warningDialogView.findViewById<View>(2131361889).setOnClickListener { view ->
                onExtraInfoClick(warningDialog, info, activity, url, view)
            }

            warningDialogView.findViewById<View>(2131362716).setOnClickListener { view ->
                onCopyUrlClick(warningDialog, activity, info, url, view)
            }

            warningDialogView.findViewById<View>(2131362547).setOnClickListener { view ->
                onSearchVideosClick(warningDialog, info, activity, view)
            }

            // A connect dialog that is already showing blocks a second one; a failed show clears
            // the field, because no dismiss listener will fire.
            if (UiUtils.isActivityAlive(activity)) {
                if (connectCheckDialog?.isShowing != true) {
                    Objects.requireNonNull(warningDialog, "Dialog is null")
                    if (DialogHelper.tryShowDialog(warningDialog, activity)) {
                        connectCheckDialog = warningDialog
                    } else {
                        connectCheckDialog = null
                    }
                }
            }
            return
        }
        playVideoAfterQueueCheck(activity, url, info, forceProxy)
    }

    private fun clearConnectDialogOnDismiss(di: DialogInterface?) {
        connectCheckDialog = null
    }

    /**
     * Without a connection it only shows the not-connected toast. It asks play-now, add-to-queue
     * or cancel, then returns, when the device supports a queue, reports a valid play status, the
     * queue prompt is enabled and the web video is not an image. Otherwise it goes straight to the
     * resume check.
     */
    @JvmStatic
    suspend fun playVideoAfterQueueCheck(
        activity: AppCompatActivity,
        url: String,
        info: ExtraInfoMediaInfo,
        forceProxy: Boolean
    ) {
        if (mediaHelper.isConnected()) {
            val stateStatus = mediaHelper.getPlayStatus()
            if (mediaHelper.supportsQueue() && mediaHelper.isValidPlayStatus(stateStatus) && !AppSettings.isQueuePromptDisabled()) {
                // A missing web video gives a null type, which is not IMAGE, so the prompt still
                // appears.
                if (info.webVideo?.mediaType != MediaInfo.MediaType.IMAGE) {
                    // Dismissal is asynchronous. If the previous prompt still reports showing, no
                    // new one is built and the request ends at the return below.
                    DialogHelper.dismissDialogAsyncIfNonNull(queueCheckDialog)
                    if (queueCheckDialog?.isShowing != true) {
                        val builder = com.afollestad.materialdialogs.AlertDialogWrapper.Builder(activity)
                            .setCancelable(true)
                            .setTitle(com.sollano.adsforcast.R.string.Base_Theme_Material3_Light_BottomSheetDialog)
                            .setMessage(2131887829)
                            .setNegativeButton(com.connectsdk.R.string.cancel_dialog_button) { dialog, whichButton ->
                                dismissQueueDialog(dialog, whichButton)
                            }
                            .setPositiveButton(2131887485) { dialog, which ->
                                onQueueCheckPlay(activity, url, info, forceProxy, dialog, which)
                            }
                            .setNeutralButton(com.jirbo.adcolony.R.string.Base_TextAppearance_Widget_AppCompat_Toolbar_Title) { dialog, which ->
                                onQueueCheckOpenInfo(activity, info, dialog, which)
                            }
                            .setOnDismissListener { clearQueueDialogOnDismiss(it) }

                        // Errors from creating or showing the dialog are logged and reported; the
                        // request then ends without playback.
                        try {
                            if (UiUtils.isActivityAlive(activity)) {
                                val dialog = builder.create()
                                queueCheckDialog = dialog
                                dialog.show()
                            }
                        } catch (e: Throwable) {
                            Log.w(TAG, "Error showing dialog", e)
                            AppUtils.logException(e)
                        }
                    }
                    return
                }
            }
            playVideoCheckingForResume(activity, url, info, forceProxy)
            return
        }
        showNotConnectedToast(activity)
    }

    /**
     * Returns a cold Single, so nothing runs until it is subscribed. buildVideoInfo then runs on
     * the IO scheduler and the result arrives on the main thread. An error is logged, reported and
     * shown as a generic dialog before the subscriber's onError receives it.
     */
    @UiThread
    @JvmStatic
    fun loadExtraInfoMediaInfo(
        context: Context,
        video: WebVideo,
        videoURL: String,
        urlFromTab: String?,
        titleFromTab: String?
    ): Single<ExtraInfoMediaInfo> {
        return Single.fromCallable {
            buildVideoInfo(context, video, videoURL, urlFromTab, titleFromTab)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { e ->
                logAndSendException(context, e)
            }
    }

    private fun logAndSendException(context: Context, e: Throwable) {
        Log.w(TAG, e)
        AppUtils.logException(e)
        UiUtils.runOnUiThreadOrNow {
            showGenericErrorDialog(context)
        }
    }

    private fun showGenericErrorDialog(context: Context) {
        DialogHelper.showErrorDialog(
            context,
            context.getString(com.connectsdk.R.string.generic_error_dialog_title),
            context.getString(com.sollano.adsforcast.R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - 1100"
        )
    }

    /**
     * IMAGE maps to image/jpeg, AUDIO to audio/mp3, and every other type, null included, to
     * video/mp4.
     */
    fun getMimeTypeForMediaType(mediaType: MediaInfo.MediaType?): String {
        val mimeType = when (mediaType) {
            MediaInfo.MediaType.IMAGE -> "image/jpeg"
            MediaInfo.MediaType.AUDIO -> "audio/mp3"
            else -> "video/mp4"
        }
        return mimeType
    }

    private fun addVideoPosterImage(posterUrl: String?, images: MutableList<ImageInfo>) {
        if (!posterUrl.isNullOrBlank() && !posterUrl.startsWith("http://127.0.0.1")) {
            val posterImage = ImageInfo(posterUrl)
            posterImage.setType(ImageInfo.ImageType.Video_Poster)
            images.add(posterImage)
        }
    }

    /**
     * Resume option for the web page source: closes the resume dialog and continues with the
     * source's start and end times as position and duration.
     */
    private fun onWebPageClick(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        position: Long,
        forceProxy: Boolean,
        duration: Long,
        view: View?
    ) {
        DialogHelper.dismissDialogAsyncIfNonNull(lastPlayedDialog)
        CoroutineScope(Dispatchers.Main).launch {
            loadCheckingIfDeviceSupportsMediaType(activity, info, position, forceProxy, duration)
        }
    }

    /**
     * Queue option. It closes the dialog, rebuilds the media info with the web video's page URL
     * and referrer in the urlFromTab and titleFromTab slots, and adds the result to the queue.
     * Without a web video, nothing is built or queued.
     */
    private fun onExtraInfoClick(
        dialog: MaterialDialog,
        info: ExtraInfoMediaInfo,
        activity: AppCompatActivity,
        url: String,
        view: View?
    ) {
        DialogHelper.dismissDialogAsyncIfNonNull(dialog)
        val mediaItem = info.webVideo

        val extractTask = if (mediaItem == null) null else loadExtraInfoMediaInfo(
            activity,
            mediaItem,
            url,
            mediaItem.pageUrl,
            mediaItem.referrer
        )

        extractTask?.subscribe(object : SingleObserver<ExtraInfoMediaInfo> {
            override fun onSuccess(extraInfoMediaInfo: ExtraInfoMediaInfo) {
                QueueHelper.addToQueue(activity, extraInfoMediaInfo)
            }

            override fun onError(e: Throwable) {
                Log.w(TAG, "Error getting mediainfo", e)
            }

            override fun onSubscribe(d: Disposable) {
            }
        })
    }

    /**
     * Runs convertToTsCoroutine on the IO dispatcher, then points the info at the converted
     * address with type video/MP2T. It resumes at the route check, past the conversion check, so
     * the conversion question is not asked again.
     */
    internal suspend fun convertToTSAndPlay(
        info: ExtraInfoMediaInfo,
        url: String,
        activity: AppCompatActivity,
        startPosition: Long,
        duration: Long,
        forceProxy: Boolean
    ) {
        val converted = withContext(Dispatchers.IO) {
            convertToTsCoroutine(url, info)
        }

        info.setUrl(converted)
        info.setMimeType("video/MP2T")
        if (DebugFlags.isDebugEnabled()) {
            Log.i(TAG, "Sending new m3u8 to ts address " + info.url)
        }
        startVideoCheckingIfRouteThroughPhoneIsNeeded(activity, info, startPosition, duration, forceProxy)
    }

    /**
     * Play option of the connect dialog. With no connection it opens the device picker with a
     * ConnectPendingAction holding url, info and forceProxy; when connected, it continues to the
     * queue check.
     */
    private fun onPlayWithConnectCheckClick(
        dialog: MaterialDialog,
        activity: AppCompatActivity,
        url: String,
        info: ExtraInfoMediaInfo,
        forceProxy: Boolean,
        view: View?
    ) {
        DialogHelper.dismissDialogAsyncIfNonNull(dialog)
        if (!mediaHelper.isConnected()) {
            mediaHelper.showDevicePickerOrDisconnect(
                activity,
                true,
                ConnectPendingAction(url, info, forceProxy)
            )
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            playVideoAfterQueueCheck(activity, url, info, forceProxy)
        }
    }

    /**
     * launch only queues the coroutine on the main dispatcher, so the dismiss below runs before
     * the resume check starts.
     */
    private fun onQueueCheckPlay(
        activity: AppCompatActivity,
        url: String,
        info: ExtraInfoMediaInfo,
        forceProxy: Boolean,
        dialog: DialogInterface,
        which: Int
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            playVideoCheckingForResume(activity, url, info, forceProxy)
        }
        dialog.dismiss()
    }

    /**
     * Adds the video to the queue instead of playing it now.
     */
    private fun onQueueCheckOpenInfo(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        dialog: DialogInterface,
        which: Int
    ) {
        dialog.dismiss()
        QueueHelper.addToQueue(activity, info)
    }

    private fun dismissQueueDialog(di: DialogInterface, which: Int) {
        di.dismiss()
    }

    private fun clearQueueDialogOnDismiss(di: DialogInterface?) {
        queueCheckDialog = null
    }

    /**
     * Each of the three report handlers closes the error dialog and opens the FAQ for one
     * StreamIssue: FORMAT, VIDEO_FAILED or ERROR_500.
     */
    private fun onFormatReportClick(activity: AppCompatActivity, view: View?) {
        DialogHelper.dismissDialogAsyncIfNonNull(errorDialog)
        WebVideoCasterApplication.openFaq(
            activity,
            StreamIssue.FORMAT
        )
    }

    private fun onVideoFailedReportClick(activity: AppCompatActivity, view: View?) {
        DialogHelper.dismissDialogAsyncIfNonNull(errorDialog)
        WebVideoCasterApplication.openFaq(
            activity,
            StreamIssue.VIDEO_FAILED
        )
    }

    private fun onErrorReportClick(activity: AppCompatActivity, view: View?) {
        DialogHelper.dismissDialogAsyncIfNonNull(errorDialog)
        WebVideoCasterApplication.openFaq(
            activity,
            StreamIssue.ERROR_500
        )
    }

    /**
     * Restarts from the connect check with forceProxy true, which also skips the route prompt; a
     * plain MediaInfo is first wrapped in ExtraInfoMediaInfo.
     */
    private fun onTryProxyClick(info: MediaInfo, activity: AppCompatActivity, url: String, view: View?) {
        DialogHelper.dismissDialogAsyncIfNonNull(errorDialog)
        val extraInfo = when (info) {
            is ExtraInfoMediaInfo -> info
            else -> ExtraInfoMediaInfo(info)
        }
        CoroutineScope(Dispatchers.Main).async {
            playVideoWithConnectCheck(activity, url, extraInfo, true)
        }
    }

    /**
     * Builds the bug report preamble, with a "\n \n" separator before each part. The parts are:
     * the resolved address, the page URL from album, the device description and each service name,
     * the receiver's device info, the Android release, the MIME type, the Wi-Fi state, the IP
     * address, messageType, the proxy status, count, the network mode and forceProxy. The report
     * dialog has a fixed subject and does not expect an email.
     */
    private fun onErrorDialogShareClick(
        realAddress: String,
        info: MediaInfo?,
        mediaPlayer: MediaPlayer?,
        mimeType: String?,
        activity: AppCompatActivity,
        messageType: Int,
        proxyStatus: String?,
        count: Int,
        forceProxy: Boolean,
        routeVideoThroughPhoneString: String,
        view: View?
    ) {
        var message = realAddress
        if (info is ExtraInfoMediaInfo) {
            val pageUrl = info.album
            message = message + "\n \n" + pageUrl
        }
        if (mediaHelper.isConnected()) {
            message = message + "\n \n" + mediaHelper.getDeviceDescription()
            val connectedDevice = mediaHelper.getConnectedDevice()
            if (connectedDevice != null) {
                val services = connectedDevice.services
                if (services != null) {
                    for (deviceService in services) {
                        message = message + "\n \n" + deviceService.serviceName
                    }
                }
            }
        }
        // Only a media player that is an AbstractReceiverService adds a TV line.
        if (mediaPlayer != null && mediaPlayer is AbstractReceiverService) {
            val deviceInfo = mediaPlayer.deviceInfo
            message = "$message\n \nTV: $deviceInfo"
        }
        val summary = message + "\n \n" + Build.VERSION.RELEASE + "\n \n" + mimeType +
            "\n \nW:" + DebugFlags.getWifiState(activity) + "\n \nIP:" + NetUtils.getIpAddress(true) +
            "\n \nM:" + messageType + "\n \nP:" + proxyStatus + "\n \nT:" + count +
            "\n \nNR:" + AppSettings.getNetworkMode() + "\n \nFP:" + forceProxy
        BugReportDialog.Builder(
            activity,
            object : BugReportDialog.Options {
                override fun expectsEmail(): Boolean = false
                override fun onSent() {}
            }
        )
            .setMessage(
                activity.getString(
                    com.sollano.adsforcast.R.string.ShapeAppearance_MaterialComponents_SmallComponent,
                    routeVideoThroughPhoneString
                )
            )
            .setSubject("Video failed for")
            .setPreamble(summary)
            .title(com.sollano.adsforcast.R.string.ShapeAppearance_MaterialComponents_MediumComponent)
            .positiveText(com.sollano.adsforcast.R.string.ShapeAppearance_MaterialComponents_Test)
            .show()
    }

    /**
     * Saves true and stops: the video is not cast and only a toast appears.
     */
    private fun onFirstWarningPositive(activity: AppCompatActivity, di: DialogInterface, which: Int, dontAsk: Boolean) {
        AppSettings.saveAdWarningChoice(activity, true, dontAsk)
        di.dismiss()
        Toast.makeText(activity, 2131887458, Toast.LENGTH_LONG).show()
    }

    /**
     * Saves false and goes on to the region check and playback.
     */
    private fun onAdWarningRememberNo(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        startPosition: Long,
        duration: Long,
        forceProxy: Boolean,
        di: DialogInterface,
        which: Int,
        dontAsk: Boolean
    ) {
        AppSettings.saveAdWarningChoice(activity, false, dontAsk)
        startVideoWithAdWarning(activity, info, startPosition, duration, forceProxy)
    }

    /**
     * A ticked checkbox stores the region answer persistently, otherwise only for the session.
     * Both region handlers then play, so only the stored answer differs.
     */
    private fun onAdWarningYes(
        activity: AppCompatActivity,
        info: MediaInfo,
        startPosition: Long,
        duration: Long,
        forceProxy: Boolean,
        di: DialogInterface,
        which: Int,
        dontAsk: Boolean
    ) {
        if (dontAsk) {
            AppSettings.saveRegionAnswer(activity, true)
        } else {
            AppSettings.setRegionAnswerForSession(true)
        }
        startPlaybackWithExtras(activity, info, startPosition, duration, forceProxy)
    }

    /**
     * Stores false, persistently or for the session, then plays exactly as the yes handler does.
     */
    private fun onAdWarningNo(
        activity: AppCompatActivity,
        info: MediaInfo,
        startPosition: Long,
        duration: Long,
        forceProxy: Boolean,
        di: DialogInterface,
        which: Int,
        dontAsk: Boolean
    ) {
        if (dontAsk) {
            AppSettings.saveRegionAnswer(activity, false)
        } else {
            AppSettings.setRegionAnswerForSession(false)
        }
        startPlaybackWithExtras(activity, info, startPosition, duration, forceProxy)
    }

    /**
     * Resume option for the history entry: continues with the saved position and duration.
     */
    private fun onLastPlayedClick(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        position: Long,
        forceProxy: Boolean,
        duration: Long,
        view: View?
    ) {
        DialogHelper.dismissDialogAsyncIfNonNull(lastPlayedDialog)
        CoroutineScope(Dispatchers.Main).launch {
            loadCheckingIfDeviceSupportsMediaType(activity, info, position, forceProxy, duration)
        }
    }

    /**
     * Runs the clipboard copy as a main-dispatcher coroutine; the source may be null.
     */
    fun copyVideoAddress(
        activity: AppCompatActivity,
        video: WebVideo?,
        address: WebVideo.OtherSource?
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            VideoAddressHelper.copyToClipboard(activity, video, address)
        }
    }

    /**
     * True for two minutes after the subtitle's time. Example: a time of 1,000,000 ms stays recent
     * until the clock passes 1,120,000.
     */
    fun isSubtitleRecent(secondSub: SubtitleUrlAndTime): Boolean {
        return secondSub.time + 120000 >= System.currentTimeMillis()
    }

    /**
     * Skips null or empty values; otherwise it puts the header in the map and appends key then
     * value to the flat list, so the list holds pairs.
     */
    private fun addHeaderIfNotEmpty(
        headers: HashMap<String, String?>,
        headerEntries: ArrayList<String?>,
        key: String,
        value: String?
    ) {
        if (!TextUtils.isEmpty(value)) {
            headers[key] = value
            headerEntries.add(key)
            headerEntries.add(value)
        }
    }

    /**
     * Runs on the IO scheduler from loadVideoCheckingSubtitles, and acts only when exactly one
     * subtitle exists and subtitles are allowed. A remote or content subtitle starts a download
     * and returns false, so the caller stops and the download callback carries the chain on. Every
     * other case returns true, after attaching a local file with language "na" when conversion
     * gave a path.
     */
    private fun checkSingleSubtitle(
        subtitles: Map<String, *>?,
        dontUseSubtitles: Boolean,
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        startPosition: Long,
        forceProxy: Boolean,
        duration: Long
    ): Boolean {
        if (subtitles != null && subtitles.size == 1 && !dontUseSubtitles) {
            val subtitle = subtitles.keys.iterator().next()
            if (subtitle.lowercase(Locale.getDefault()).startsWith("http") || subtitle.startsWith("content://")) {
                downloadSubtitleAndPlayVideo(activity, info, startPosition, forceProxy, duration, subtitle)
                return false
            }
            // a local subtitle file is copied and converted before being served
            val newPath = SubtitlesManager.getInstance().copySubtitleAndConvert(File(subtitle), true)
            if (newPath != null) {
                val subtitlePath = SubtitleServlet.buildSubtitleUrl(newPath, null)
                mediaHelper.attachSubtitles(activity, info, subtitlePath, "na")
            }
        }
        return true
    }

    /**
     * Replaces the field with a new cancelable progress dialog. When it shows, a 15 s timer later
     * closes whichever message dialog is showing at that moment. A failed show clears the field,
     * and any RuntimeException is only logged.
     */
    fun showMessageDialog(activity: Activity, message: String) {
        try {
            messageDialog = MaterialDialog.Builder(activity)
                .title(com.sollano.adsforcast.R.string.com_applovin_mediation_MaxDebuggerActivity_Theme_Live)
                .content(message)
                .progress(true, 0)
                .dismissListener { clearMessageDialogOnDismiss(it) }
                .cancelable(true)
                .build()
            val shown = DialogHelper.tryShowDialog(messageDialog, activity)
            if (shown) {
                UiUtils.getMainHandler().postDelayed({
                    dismissMessageDialogIfShowing()
                }, 15000L)
            } else {
                messageDialog = null
            }
        } catch (ex: RuntimeException) {
            Log.w(TAG, ex)
        }
    }

    fun showNotConnectedToast(context: Context) {
        Toast.makeText(context, com.sollano.adsforcast.R.string.Widget_Material3_TextInputLayout_FilledBox, Toast.LENGTH_LONG).show()
    }

    /**
     * HLS when the MIME type says so or the resolved address looks like HLS; MediaTypeUtils.isHls
     * receives the resolved address in both arguments.
     */
    suspend fun isM3U8Mime(info: ExtraInfoMediaInfo): Boolean {
        val mimeType = info.mimeType
        val realAddress = VideoAddressHelper.resolveAddress(info.url)
        return MediaTypeUtils.isHlsMime(mimeType) || MediaTypeUtils.isHls(realAddress, realAddress)
    }

    /**
     * Decides whether to offer converting HLS. The format checked is "m3u8" for HLS whose
     * extension is missing or different, and the extension otherwise; an HLS address whose
     * extension FileUtils reports as null is checked as "m3u8". ConvertDecisionCallback receives
     * the choice from the dialog; otherwise the chain moves on to the route check.
     */
    suspend fun startVideoCheckingIfTSConvertNeeded(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        startPosition: Long,
        duration: Long,
        forceProxy: Boolean
    ) {
        val isM3u8 = isM3U8Mime(info)
        val realAddress = VideoAddressHelper.resolveAddress(info.url)
        val extension = FileUtils.getFileExtension(realAddress)
        val format = if (isM3u8 && (extension == null || "m3u8" != extension)) "m3u8" else extension
        // The dialog needs HLS, an unsupported format and a device that is not a cast device, plus
        // either no native and no proxy HLS support, or no always-convert preference.
        if (isM3u8 && !mediaHelper.isServiceSupported(format) && !mediaHelper.isCastDevice() &&
            (!mediaHelper.supportsHlsNatively() && !mediaHelper.supportsHlsWithProxy() || !ConvertPreferences.isAlwaysConvertSet(activity))
        ) {
            ConvertPreferences.showConvertDialog(activity, ConvertDecisionCallback(info, realAddress, activity, startPosition, duration, forceProxy))
            return
        }
        startVideoCheckingIfRouteThroughPhoneIsNeeded(activity, info, startPosition, duration, forceProxy)
    }

    /**
     * Entry to the subtitle step. blob: URLs are rejected with the error dialog at count 0. For
     * other URLs, checkSingleSubtitle runs on IO. If it returns true, the main thread takes one of
     * three paths: auto-download a recent page subtitle, show the subtitle picker, or go straight
     * to the TS check.
     */
    suspend fun loadVideoCheckingSubtitles(
        activity: AppCompatActivity,
        info: ExtraInfoMediaInfo,
        startPosition: Long,
        forceProxy: Boolean,
        duration: Long
    ) {
        val url = info.url
        if (url.lowercase(Locale.getDefault()).startsWith("blob:")) {
            showVideoErrorDialog(activity, activity.getString(2131887791, url), info, 0, forceProxy, mediaHelper.getMediaPlayer())
            return
        }
        val subtitlesFromPage = SubtitleRegistry.unmodifiableSubtitles
        // secondSub must be recent, have an http address and come from the same page as
        // AppSettings' last page URL, compared ignoring case.
        val lastPageUrl = AppSettings.getLastPageUrl()
        // a recent subtitle found on the page the video comes from
        val secondSub = subtitlesFromPage.firstOrNull { subtitle ->
            isSubtitleRecent(subtitle) &&
                subtitle.url.orEmpty().lowercase(Locale.getDefault()).startsWith("http") &&
                lastPageUrl.equals(subtitle.pageUrl, ignoreCase = true)
        }
        val subtitles = info.webVideo?.subtitles
        val dontUseSubtitles = MirroringPrefs.isDontUseSubtitles(activity)
        val observable = Observable.fromCallable {
            checkSingleSubtitle(subtitles, dontUseSubtitles, activity, info, startPosition, forceProxy, duration)
        }
        // Created here on the calling thread. An error from the IO work is rethrown as a
        // CompositeException that carries it along with this breadcrumb. The subscriber has no
        // error callback, so such an error goes to RxJava's global handler.
        val breadcrumb = BreadcrumbException()
        val subscribe = observable
            .onErrorResumeNext { error: Throwable ->
                throw CompositeException(error, breadcrumb)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe { cont ->
                if (cont) {
                    // A recent page subtitle is downloaded without asking, provided the media is
                    // not an image, subtitles are allowed and the device supports them.
                    if (info.type != MediaInfo.MediaType.IMAGE && !dontUseSubtitles &&
                        mediaHelper.isSubtitleSupported() && secondSub != null
                    ) {
                        downloadSubtitleAndPlayVideo(activity, info, startPosition, forceProxy, duration, secondSub.url.orEmpty())
                    } else if (info.type != MediaInfo.MediaType.IMAGE &&
                        (AppSettings.isAlwaysAskSubtitles() || subtitlesFromPage.isNotEmpty() && !dontUseSubtitles) &&
                        mediaHelper.isSubtitleSupported() && info.subtitleInfo == null
                    ) {
                        // The picker appears when the device supports subtitles, none is attached
                        // yet and the media is not an image. It also needs either the always-ask
                        // setting on, or subtitles found on the page with subtitles allowed. Both
                        // callback outcomes continue to the TS check.
                        UiUtils.runOnUiThreadOrNow {
                            SubtitlesManager.getInstance().showSubtitlesDialog(activity, object : SubtitlesManager.Callback {
                                override fun onError(e: Throwable) {
                                    CoroutineScope(Dispatchers.Main).launch {
                                        startVideoCheckingIfTSConvertNeeded(activity, info, startPosition, duration, forceProxy)
                                    }
                                }

                                override fun onSubtitleSelected(url: String, language: String?, isLocalFile: Boolean) {
                                    CoroutineScope(Dispatchers.Main).launch {
                                        startVideoWithSubtitle(
                                            activity, url, language, isLocalFile, info, startPosition, duration, forceProxy
                                        )
                                    }
                                }

                                override fun getMediaInfo(): MediaInfo {
                                    return info
                                }
                            }, info)
                        }
                    } else {
                        // Nothing to ask: straight to the TS check, without awaiting it.
                        CoroutineScope(Dispatchers.Main).async {
                            startVideoCheckingIfTSConvertNeeded(activity, info, startPosition, duration, forceProxy)
                        }
                    }
                }
            }
        // Tracked only when the activity is a BaseCastActivity.
        addSubscription(subscribe, activity)
    }

    /**
     * Runs on the main dispatcher. A local file is first turned into a SubtitleServlet address,
     * the subtitle is attached, and the chain continues at the TS check.
     */
    suspend fun startVideoWithSubtitle(
        activity: AppCompatActivity,
        subtitleUrl: String,
        language: String?,
        isLocalFile: Boolean,
        info: ExtraInfoMediaInfo,
        startPosition: Long,
        duration: Long,
        forceProxy: Boolean
    ) {
        withContext(Dispatchers.Main) {
            val subtitlePath = if (isLocalFile) SubtitleServlet.buildSubtitleUrl(subtitleUrl, null) else subtitleUrl
            mediaHelper.attachSubtitles(activity, info, subtitlePath, language)
            startVideoCheckingIfTSConvertNeeded(activity, info, startPosition, duration, forceProxy)
        }
    }

    /**
     * Looks up history by resolved address, falling back to the page URL only when that page has
     * exactly one entry. If no subtitle is attached, it restores a saved local one. It shows the
     * resume dialog when prompting is enabled, the media is not an image, the device can seek, and
     * a history or page position exists. Otherwise it continues from the start.
     */
    suspend fun playVideoCheckingForResume(
        activity: AppCompatActivity,
        url: String,
        info: ExtraInfoMediaInfo,
        forceProxy: Boolean
    ) {
        val realAddress = VideoAddressHelper.resolveAddress(info.url)
        info.webVideo?.pageUrl
        var lastPlayed: PlaybackProgress? = WebVideoCasterApplication.getDao().getPlayedMediaByAddressAsync(realAddress)
        if (Objects.isNull(lastPlayed)) {
            val pageUrl = info.album
            val playedFromPage = if (pageUrl == null) null else WebVideoCasterApplication.getDao().getPlayedMediaByWebPage(pageUrl)
            // Two or more history entries for the page leave lastPlayed null.
            if (playedFromPage != null && playedFromPage.size == 1) {
                lastPlayed = playedFromPage[0]
            }
        }
        var webPageDuration = -1L
        val lastPlayedPosition: Long
        val lastPlayedDuration: Long
        if (lastPlayed != null) {
            lastPlayedPosition = lastPlayed.lastPosition
            lastPlayedDuration = lastPlayed.duration
        } else {
            lastPlayedPosition = -1L
            lastPlayedDuration = -1L
        }
        val webPagePosition: Long
        val address = info.webVideo?.findSource(url)
        if (address != null) {
            webPagePosition = address.startMs
            webPageDuration = address.endMs
        } else {
            webPagePosition = -1L
        }
        // History needs a positive position and duration. The page source needs a positive end
        // time and a start past 15000 ms: startMs 10000 is not offered, while startMs 20000 with
        // endMs 600000 is.
        val hasLastPlayed = lastPlayedPosition > 0L && lastPlayedDuration > 0L
        val hasWebPagePosition = webPageDuration > 0L && webPagePosition > 15000L
        val dontUseSubtitles = MirroringPrefs.isDontUseSubtitles(activity)
        if (info.subtitleInfo == null && lastPlayed != null && !dontUseSubtitles) {
            val savedSubtitle = lastPlayed.subtitleFile
            // The saved subtitle file is copied and converted again, then attached with language
            // "na".
            if (savedSubtitle != null && FileUtils.fileStillExists(savedSubtitle)) {
                val newPath = SubtitlesManager.getInstance().copySubtitleAndConvertSuspend(File(savedSubtitle), true)
                if (newPath != null) {
                    val subtitlePath = SubtitleServlet.buildSubtitleUrl(newPath, null)
                    mediaHelper.attachSubtitles(activity, info, subtitlePath, "na")
                }
            }
        }
        if (!AppSettings.isResumePromptDisabled() && info.type != MediaInfo.MediaType.IMAGE &&
            mediaHelper.canSeek() && (hasLastPlayed || hasWebPagePosition)
        ) {
            val builder = MaterialDialog.Builder(activity)
                .cancelable(true)
                .title(2131887353)
                .positiveText(2131887479)
                .onPositive { dialog, which ->
                    dialog.dismiss()
                    CoroutineScope(Dispatchers.Main).launch {
                        // The positive button starts from 0 with duration -1 and ignores both
                        // stored positions.
                        loadCheckingIfDeviceSupportsMediaType(activity, info, 0L, forceProxy, -1L)
                    }
                }
                .negativeText(com.connectsdk.R.string.cancel_dialog_button)
                .onNegative { dialog, which ->
                    dialog.dismiss()
                }
            val view = activity.layoutInflater.inflate(2131558699, null)
            builder.customView(view, false)
            val lastPlayedButton = view.findViewById<View>(2131362440)
            val webPageButton = view.findViewById<View>(2131363519)
            val lastPlayedInfo = view.findViewById<View>(2131362441)
            val webPageInfo = view.findViewById<View>(2131363520)
            val lastPlayedText = view.findViewById<TextView>(2131362443)
            val webPageText = view.findViewById<TextView>(2131363522)
            val lastPlayedProgressBar: ProgressBar = view.findViewById<MaterialProgressBar>(2131362442)
            val webPageProgressBar: ProgressBar = view.findViewById<MaterialProgressBar>(2131363521)
            val lastPlayedLayout = view.findViewById<View>(2131362863)
            val webPageLayout = view.findViewById<View>(2131362864)
            if (hasLastPlayed) {
                lastPlayedLayout.visibility = View.VISIBLE
                // Percent computed in Long arithmetic. Example: 300000 of 1200000 ms gives 25.
                lastPlayedProgressBar.progress = (100 * lastPlayedPosition / lastPlayedDuration).toInt()
                lastPlayedText.text = activity.getString(
                    com.sollano.adsforcast.R.string.Widget_MaterialProgressBar_ProgressBar_Large_NoPadding,
                    TimeFormatter.format(lastPlayedPosition),
                    TimeFormatter.format(lastPlayedDuration)
                )
            } else {
                lastPlayedLayout.visibility = View.GONE
            }
            if (hasWebPagePosition) {
                webPageLayout.visibility = View.VISIBLE
                // The source's endMs serves as the duration, so startMs 60000 with endMs 600000
                // shows 10.
                webPageProgressBar.progress = (100 * webPagePosition / webPageDuration).toInt()
                webPageText.text = activity.getString(
                    com.sollano.adsforcast.R.string.Widget_MaterialProgressBar_ProgressBar_Large_NoPadding,
                    TimeFormatter.format(webPagePosition),
                    TimeFormatter.format(webPageDuration)
                )
            } else {
                webPageLayout.visibility = View.GONE
            }
            // If a resume dialog is already showing, no listeners are wired and the request ends
            // at the return below without playing.
            if (UiUtils.isActivityAlive(activity) && lastPlayedDialog?.isShowing != true) {
                val dialog = builder.build()
                lastPlayedDialog = dialog
                dialog.setOnDismissListener { clearLastPlayedDialogOnDismiss(it) }
                val lastPlayedListener = View.OnClickListener { v ->
                    onLastPlayedClick(activity, info, lastPlayedPosition, forceProxy, lastPlayedDuration, v)
                }
                lastPlayedButton.setOnClickListener(lastPlayedListener)
                lastPlayedInfo.setOnClickListener(lastPlayedListener)
                val webPageListener = View.OnClickListener { v ->
                    onWebPageClick(activity, info, webPagePosition, forceProxy, webPageDuration, v)
                }
                webPageButton.setOnClickListener(webPageListener)
                webPageInfo.setOnClickListener(webPageListener)
                // A failed show clears the field, since its dismiss listener will not fire.
                if (!DialogHelper.tryShowDialog(lastPlayedDialog, activity)) {
                    lastPlayedDialog = null
                }
            }
            return
        }
        // No resume question: plays from 0 with duration -1.
        loadCheckingIfDeviceSupportsMediaType(activity, info, 0L, forceProxy, -1L)
    }

    /**
     * Shows at most one error dialog at a time; its message and action button depend on info, the
     * format and count. It then logs a VideoError event with playback metrics on the IO
     * dispatcher, also when the activity is gone, but not when an error dialog was already
     * showing.
     */
    @JvmStatic
    suspend fun showVideoErrorDialog(
        activity: AppCompatActivity,
        errorCode: String?,
        info: MediaInfo?,
        count: Int,
        forceProxy: Boolean,
        mediaPlayer: MediaPlayer?
    ) {
        if (errorDialog?.isShowing == true) {
            return
        }
        val builder = com.afollestad.materialdialogs.AlertDialogWrapper.Builder(activity)
            .setNegativeButton(com.connectsdk.R.string.close_dialog_button) { di, which -> di.dismiss() }
        val view = LayoutInflater.from(activity).inflate(2131558870, null)
        builder.setView(view)
        // A non-empty code fills the title's format argument; otherwise a fixed title is used.
        if (!TextUtils.isEmpty(errorCode)) {
            builder.setTitle(activity.getString(com.sollano.adsforcast.R.string.Theme_AdsForCast, errorCode))
        } else {
            builder.setTitle(com.jirbo.adcolony.R.string.TextAppearance_Widget_AppCompat_Toolbar_Title)
        }
        val actionButton = view.findViewById<View>(2131363483)
        val messageView = view.findViewById<TextView>(2131363480)
        val formatListener = View.OnClickListener { v -> onFormatReportClick(activity, v) }
        val videoFailedListener = View.OnClickListener { v -> onVideoFailedReportClick(activity, v) }
        val error500Listener = View.OnClickListener { v -> onErrorReportClick(activity, v) }
        val routeVideoThroughPhoneString = activity.getString(2131887299)
        val realAddress: String
        val mimeType: String?
        val proxyStatus: String?
        val messageType: Int
        // Without info it shows the generic failure text with the video-failed FAQ button, reports
        // messageType 4, and uses "n/a" as the address.
        if (info == null) {
            messageView.setText(com.jirbo.adcolony.R.string.Theme_AppCompat_DayNight_Dialog)
            actionButton.setOnClickListener(videoFailedListener)
            realAddress = "n/a"
            mimeType = null
            messageType = 4
            proxyStatus = null
        } else {
            getApplicationCast(activity)
            val url = info.url
            var status = WebVideoCasterApplication.getProxyStatus(url)
            // Only the first two characters of the proxy status are kept. Example: "5031" becomes
            // "50".
            if (status != null && status.length > 2) {
                status = status.substring(0, 2)
            }
            proxyStatus = status
            realAddress = VideoAddressHelper.resolveAddress(url)
            mimeType = info.mimeType
            // The format comes from the address extension, unless that is missing or longer than
            // three characters; then it comes from the MIME type. Example: "v.webm" gives "webm",
            // so mimeToExtension(mimeType) is used instead.
            var extension = FileUtils.getFileExtension(realAddress)
            var format = MediaTypeUtils.mimeToExtension(mimeType)
            if (extension == null || extension.length > 3) {
                extension = format
            }
            if (!TextUtils.isEmpty(extension)) {
                format = extension
            }
            val tryProxyListener = View.OnClickListener { v -> onTryProxyClick(info, activity, url, v) }
            var deviceName = activity.getString(2131887486)
            if (mediaHelper.isConnected()) {
                val connectedName = mediaHelper.getDeviceName()
                if (!TextUtils.isEmpty(connectedName)) {
                    deviceName = connectedName
                }
            }
            // Called for every video that has info, before the message is chosen.
            WebVideoCasterApplication.markVideoFailed()
            // Only when no format was found are the two HLS and TS MIME types mapped to m3u8 and
            // ts.
            if (TextUtils.isEmpty(format) && mimeType != null) {
                if (mimeType == "application/vnd.apple.mpegurl") {
                    format = "m3u8"
                } else if (mimeType == "video/mp2t") {
                    format = "ts"
                }
            }
            view.findViewById<TextView>(2131363482).text = activity.getString(
                com.jirbo.adcolony.R.string.Theme_AppCompat_Dialog,
                deviceName,
                activity.getString(com.connectsdk.R.string.app_name)
            )
            // The first matching case wins. An unsupported format gives messageType 0 and the
            // format FAQ. Otherwise a non-local video with count below 4 gives messageType 1 and
            // the retry through the phone.
            if (format != null && !mediaHelper.isServiceSupported(format)) {
                messageView.text = activity.getString(
                    com.jirbo.adcolony.R.string.Theme_AppCompat_DayNight_Dialog_Alert,
                    format.uppercase(Locale.getDefault()),
                    deviceName
                )
                actionButton.setOnClickListener(formatListener)
                messageType = 0
            } else if (!isLocalOrContentUrl(info) && count < 4) {
                messageView.text = activity.getString(
                    com.jirbo.adcolony.R.string.Theme_AppCompat_Light_Dialog_Alert,
                    routeVideoThroughPhoneString
                )
                actionButton.setOnClickListener(tryProxyListener)
                messageType = 1
            } else if (mediaHelper.isRouteThroughPhoneRecommended() && !isLocalOrContentUrl(info) && count < 4) {
                messageView.text = activity.getString(
                    com.jirbo.adcolony.R.string.Theme_AppCompat_DayNight_Dialog_MinWidth,
                    deviceName,
                    routeVideoThroughPhoneString
                )
                actionButton.setOnClickListener(tryProxyListener)
                messageType = 2
            } else {
                // Fallback with messageType 3: an HTTP 500 on a device that reports HTTP errors
                // gets its own text and FAQ; anything else gets the generic failure text.
                if (mediaHelper.reportsHttpErrors() && "500" == errorCode) {
                    messageView.setText(com.sollano.adsforcast.R.string.Widget_Material3_Button_TextButton_Snackbar)
                    actionButton.setOnClickListener(error500Listener)
                } else {
                    messageView.setText(com.jirbo.adcolony.R.string.Theme_AppCompat_DayNight_Dialog)
                    actionButton.setOnClickListener(videoFailedListener)
                }
                messageType = 3
            }
        }
        // The share button passes everything gathered above to onErrorDialogShareClick.
        view.findViewById<View>(2131362122).setOnClickListener { v ->
            onErrorDialogShareClick(
                realAddress, info, mediaPlayer, mimeType, activity, messageType, proxyStatus,
                count, forceProxy, routeVideoThroughPhoneString, v
            )
        }
        // If creating or showing throws, the field is cleared so later errors can still show a
        // dialog.
        if (UiUtils.isActivityAlive(activity)) {
            try {
                val dialog = builder.create()
                errorDialog = dialog
                DialogHelper.setDefaultDialogWidthOnShow(dialog)
                dialog.setOnDismissListener { errorDialog = null }
                dialog.show()
            } catch (e: RuntimeException) {
                Log.w(TAG, e)
                errorDialog = null
            }
        }
        // Event data is built and logged off the main thread; mime is "null info" when no info was
        // passed.
        withContext(Dispatchers.IO) {
            val eventData = WebVideoCasterApplication.buildPlaybackMetrics(mediaPlayer, info)
            eventData.putBoolean("ipMatch", NetUtils.isIpMatch(mediaHelper.getConnectedDevice()?.ipAddress))
            eventData.putBoolean("forcingProxy", forceProxy)
            eventData.putString("mime", if (info == null) "null info" else info.mimeType)
            eventData.putInt("count", count)
            AppUtils.logEventWithParams("VideoError", eventData)
        }
    }

    /**
     * Does nothing for an empty URL. It stores the resolved URL and the first image. For
     * ExtraInfoMediaInfo it also stores the page URL from album, the page title from artist, the
     * User-Agent, Referer and Origin headers, the web page flag and a local subtitle path. The
     * insert runs on mainExecutor.
     */
    fun saveVideoToHistory(info: MediaInfo, position: Long, duration: Long, application: WebVideoCasterApplication) {
        var url = info.url
        if (!TextUtils.isEmpty(url)) {
            var pageTitle: String? = null
            try {
                val parsedUrl = URL(url)
                NetUtils.normalizeUrl(url)
                val host = parsedUrl.host
                if (host != null && host.contains(".")) {
                    val hostParts = Regex(Pattern.quote(".")).split(host, 0).toTypedArray()
                    if (hostParts.size > 1) {
                        val domain = hostParts[hostParts.size - 2]
                        val topLevelDomain = hostParts[hostParts.size - 1]
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "Error getting url to work for saving $url", e)
            }
            // Only the first image's address is stored.
            val images = info.images
            val imageUrl: String?
            if (images != null && images.isNotEmpty()) {
                imageUrl = images[0].url
                if (images.size > 1) {
                    images[1].url
                }
            } else {
                imageUrl = null
            }
            // A resolved address replaces the URL; a null result keeps the URL as it is.
            val realAddress = VideoAddressHelper.resolveUrl(url)
            if (realAddress != null) {
                url = realAddress
            }
            val pageUrl: String?
            val headers: Map<String, String>?
            val fromWebPage: Boolean
            var subtitlePath: String?
            if (info is ExtraInfoMediaInfo) {
                pageUrl = info.album
                pageTitle = info.artist
                val userAgent = info.headers["User-Agent"]
                val referer = info.headers["Referer"]
                val origin = info.headers["Origin"]
                headers = PlaybackProgress.createHeaders(userAgent, referer, origin)
                fromWebPage = info.webVideo?.isFromWebPage ?: false
                val subtitleUrl = info.subtitleInfo?.url
                subtitlePath = if (subtitleUrl != null) application.getLocalSubtitlePath(subtitleUrl) else null
                // Subtitle paths starting with http are dropped, as in savePositionTask.
                if (subtitlePath != null && subtitlePath.startsWith("http")) {
                    subtitlePath = null
                }
            } else {
                pageUrl = null
                headers = null
                subtitlePath = null
                fromWebPage = false
            }
            // Copied into vals for the executor lambda.
            val newURL = url
            val savedPageTitle = pageTitle
            WebVideoCasterApplication.mainExecutor.execute {
                saveToDatabaseTask(
                    info, newURL, headers, fromWebPage, imageUrl, savedPageTitle, pageUrl,
                    position, duration, subtitlePath
                )
            }
        }
    }

    /**
     * Ignores null or non-positive positions and null info. Duration and play state are read from
     * the device now, on the calling thread, and savePositionTask stores them on positionExecutor.
     */
    fun saveLastPosition(position: Long?, info: MediaInfo?, application: WebVideoCasterApplication) {
        if (position != null && position > 0L && info != null) {
            val duration = mediaHelper.getDuration()
            val status = mediaHelper.getPlayStatus()
            Log.w(TAG, "Got last position $position with state $status")
            val runnable = Runnable { savePositionTask(info, status, position, duration, application) }
            WebVideoCasterApplication.positionExecutor.execute(runnable)
        }
    }

    /**
     * Writes the two booleans under keys taken from string resources, applies them, then calls
     * AppSettings.loadSettings. apply updates the in-memory preferences at once, so the reload
     * sees the new values.
     */
    fun saveRouteThroughPhonePreference(activity: Activity, routeThroughPhone: Boolean, dontAskAgain: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
        editor.putBoolean(activity.getString(2131887241), dontAskAgain)
        editor.putBoolean(activity.getString(2131887247), routeThroughPhone).apply()
        AppSettings.loadSettings(activity)
    }

    /**
     * The application object must be a WebVideoCasterApplication, or the cast throws.
     */
    private fun getApplicationCast(activity: Activity): WebVideoCasterApplication {
        return activity.application as WebVideoCasterApplication
    }

    /**
     * Builds the ExtraInfoMediaInfo from a web video and one of its source URLs, on a worker
     * thread. The subtitle starts as the host of the page URL, and the title as the tab title or
     * that host. With metadata on, a poster and two thumbnail images are added. MIME type and size
     * come from the matching source entry, after optionally following its redirect chain; rtsp and
     * rtmp addresses get fixed types. Headers and a cookie are copied from the source, and live
     * streams get a preset playlist analysis.
     */
    @WorkerThread
    fun buildVideoInfo(
        context: Context,
        video: WebVideo,
        videoURL: String,
        urlFromTab: String?,
        titleFromTab: String?
    ): ExtraInfoMediaInfo {
        var finalUrl = videoURL
        var subtitle = urlFromTab
        val posterUrl = video.poster
        Log.v(TAG, "Going to play $videoURL")
        "http://www.google.com/s2/favicons?domain=$urlFromTab"
        // Only page URLs starting with http are reduced to their host; a parse failure keeps the
        // full page URL as the subtitle.
        if (urlFromTab != null && urlFromTab.lowercase(Locale.getDefault()).startsWith("http")) {
            try {
                subtitle = URL(urlFromTab).host
            } catch (e: MalformedURLException) {
                Log.w(TAG, "URL parsing issue $urlFromTab", e)
            }
        }
        var title: String? = titleFromTab ?: subtitle
        val images: MutableList<ImageInfo> = ArrayList()
        if (AppSettings.isMetadataEnabled()) {
            addVideoPosterImage(posterUrl, images)
            // Both thumbnails point at ThumbnailServlet addresses for videoURL: one default, and
            // one sized by a dimension resource.
            val thumbImage = ImageInfo(ThumbnailServlet.buildDefaultThumbnailUrl(videoURL, false))
            val thumbType = ImageInfo.ImageType.Thumb
            thumbImage.setType(thumbType)
            images.add(thumbImage)
            val sizedThumbImage = ImageInfo(
                ThumbnailServlet.buildThumbnailUrl(
                    videoURL,
                    context.resources.getDimensionPixelSize(com.sollano.adsforcast.R.dimen.mtrl_progress_circular_inset_medium),
                    false
                )
            )
            sizedThumbImage.setType(thumbType)
            images.add(sizedThumbImage)
        }
        val defaultMimeType = getMimeTypeForMediaType(video.mediaType)
        var size = -1L
        // The resolved URL identifies the source entry; a null resolution leaves address null.
        val realVideo = VideoAddressHelper.resolveUrl(videoURL)
        var address = if (realVideo == null) null else video.findSource(realVideo)
        var mimeType: String?
        if (videoURL.lowercase(Locale.getDefault()).startsWith("rtsp://")) {
            // rtsp addresses get application/x-rtsp and rtmp addresses get rtmp/mp4 further down;
            // neither looks at the source list.
            mimeType = "application/x-rtsp"
            size = -1L
        } else if (!videoURL.lowercase(Locale.getDefault()).startsWith("rtmp://")) {
            var matched: WebVideo.OtherSource? = null
            // Matched by exact equality with the resolved URL.
            for (candidate in video.otherSources) {
                if (candidate.sourceUrl == realVideo) {
                    matched = candidate
                    break
                }
            }
            if (matched != null) {
                var current: WebVideo.OtherSource = matched
                // With followRedirects set, current walks the next links to the last entry, and
                // finalUrl becomes that entry's address. Without it, current stays the matched
                // entry.
                if (AppSettings.followRedirects) {
                    var followed = false
                    while (current.next != null) {
                        val next = current.next
                        if (next != null) {
                            current = next
                            followed = true
                        }
                    }
                    if (followed) {
                        finalUrl = current.sourceUrl
                    }
                }
                // A negative size on the chosen entry leaves size at -1.
                if (current.fileSize >= 0L) {
                    size = current.fileSize
                }
                val addressMime = current.contentType
                if (!addressMime.isNullOrBlank()) {
                    mimeType = addressMime.lowercase(Locale.getDefault())
                } else {
                    // The next entry's content type can only matter when redirects were not
                    // followed, because following stops on an entry with no next.
                    val redirectMime = current.next?.contentType
                    if (current.next != null && !redirectMime.isNullOrBlank()) {
                        mimeType = redirectMime.lowercase(Locale.getDefault())
                    } else {
                        // With no content type, the MIME type is guessed from the extension of the
                        // document name for content URIs, or of finalUrl otherwise.
                        var fileName: String?
                        if (finalUrl.startsWith("content://")) {
                            val file = DocumentFile.fromSingleUri(context, Uri.parse(finalUrl))
                            fileName = if (file == null) null else FileUtils.getDocumentFileName(file)
                            if (fileName.isNullOrBlank()) {
                                fileName = finalUrl
                            }
                        } else {
                            fileName = finalUrl
                        }
                        val extension = FileUtils.getFileExtension(fileName)
                        val mimeFromExtension = MediaTypeUtils.guessMimeType(extension)
                        mimeType = "application/vnd.apple.mpegurl"
                        if (!TextUtils.isEmpty(mimeFromExtension)) {
                            mimeType = mimeFromExtension
                        } else if (extension != null) {
                            if (extension.lowercase(Locale.getDefault()) != "m3u8") {
                                if (finalUrl.contains("X-Forwarded-For")) {
                                    if (!finalUrl.lowercase(Locale.getDefault()).contains(".m3u8")) {
                                        mimeType = defaultMimeType
                                    }
                                } else {
                                    mimeType = defaultMimeType
                                }
                            }
                        } else if (finalUrl.contains("X-Forwarded-For")) {
                            if (!finalUrl.lowercase(Locale.getDefault()).contains(".m3u8")) {
                                mimeType = defaultMimeType
                            }
                        } else {
                            mimeType = defaultMimeType
                        }
                        // A type outside video/ and application/, such as text/plain, is replaced
                        // by the media type default.
                        if (mimeType != null) {
                            if (!mimeType.lowercase(Locale.getDefault()).startsWith("video") &&
                                !mimeType.lowercase(Locale.getDefault()).startsWith("application")
                            ) {
                                mimeType = getMimeTypeForMediaType(video.mediaType)
                            }
                        }
                    }
                }
                // address is the matched entry, not the redirect target, so the headers below come
                // from the entry that matched.
                address = matched
            } else {
                // Sources not in the list play as given, with the default type and unknown size.
                finalUrl = videoURL
                size = -1L
                mimeType = defaultMimeType
            }
        } else {
            mimeType = "rtmp/mp4"
            size = -1L
        }
        val untitled = context.getString(2131887846)
        if (title != null && AppSettings.isMetadataEnabled()) {
            if (video.isFromWebPage &&
                finalUrl.lowercase(Locale.getDefault()).contains(title.lowercase(Locale.getDefault()))
            ) {
                title = untitled
                subtitle = ""
            } else if (title.length > 30) {
                title = title.substring(0, 30)
            }
        } else {
            title = untitled
            subtitle = ""
        }
        // A content URI not yet known to be local gets its file name from the URI and is marked
        // local.
        if (realVideo != null && realVideo.startsWith("content://") && !video.isLocalFile) {
            val uri = Uri.parse(realVideo)
            val path = FileUtils.getFilenameFromContentURI(uri)
            if (path != null) {
                val fileName = FileUtils.getBaseName(path)
                video.isLocalFile = true
                video.fileName = fileName
            }
        }
        // Absolute paths and, when supported, content URIs go through resolveLocalVideoDuration
        // for size and subtitle; everything else keeps the size found above.
        val fileSize = if (!finalUrl.startsWith("/") && (!finalUrl.startsWith("content://") || !DebugFlags.contentUrisSupported)) {
            size
        } else {
            resolveLocalVideoDuration(video, finalUrl, size)
        }
        if (title == null) {
            title = FileUtils.getFilenameFromString(finalUrl)
        }
        if (title == null) {
            title = untitled
        }
        if (mimeType == null) {
            Log.w(TAG, "Going to use mp4 mime ")
            mimeType = "video/mp4"
        }
        val info = ExtraInfoMediaInfo(
            video, finalUrl, mimeType, video.mediaType, title, subtitle, images, fileSize, urlFromTab, titleFromTab
        )
        if (address != null) {
            // The source's headers are copied, and the cookie for the original videoURL is added.
            val headers = HashMap(address.getHeaders())
            val cookie = NetUtils.getCookie(videoURL)
            if (cookie != null) {
                headers["Cookie"] = cookie
            }
            info.addAllHeaders(headers)
        }
        // The preset analysis makes startVideoCheckingIfLiveStream skip the playlist inspection.
        if (video.isLiveStream) {
            info.hlsAnalysis = HlsPlaylistProxy.PlaylistInfo(video.isLiveStream, false, null)
        }
        return info
    }

    /**
     * Plays the source the user picked, through the whole cast flow, after the subtitle menu: the
     * chosen subtitle goes with the video, and closing the menu plays it without one.
     */
    @JvmStatic
    fun loadVideoSubtitleInfo(activity: AppCompatActivity, video: WebVideo, source: WebVideo.OtherSource) {
        val url = source.sourceUrl
        // Both subtitle outcomes lead to playVideoWithConnectCheck with forceProxy false. A chosen
        // subtitle is attached to info first, and a local one is first turned into a
        // SubtitleServlet address.
        loadExtraInfoMediaInfo(activity, video, url, video.pageUrl, video.referrer).subscribe(object : SingleObserver<ExtraInfoMediaInfo> {
            override fun onSuccess(info: ExtraInfoMediaInfo) {
                CoroutineScope(Dispatchers.Main).launch {
                    SubtitlesManager.getInstance().showSubtitlesDialog(activity, object : SubtitlesManager.Callback {
                        override fun onSubtitleSelected(subtitle: String, language: String?, isLocalFile: Boolean) {
                            mediaHelper.attachSubtitles(activity, info, if (isLocalFile) SubtitleServlet.buildSubtitleUrl(subtitle, null) else subtitle, language)
                            CoroutineScope(Dispatchers.Main).launch { playVideoWithConnectCheck(activity, url, info, false) }
                        }

                        override fun onError(e: Throwable) {
                            CoroutineScope(Dispatchers.Main).launch { playVideoWithConnectCheck(activity, url, info, false) }
                        }

                        override fun getMediaInfo(): MediaInfo = info
                    }, info)
                }
            }

            // Failures are logged here and shown to the user by loadExtraInfoMediaInfo.
            override fun onError(e: Throwable) {
                Log.w(TAG, "Error getting mediainfo", e)
            }

            override fun onSubscribe(d: Disposable) {
            }
        })
    }

    /**
     * Hands the source to another app on the phone. Files on the phone are passed as addresses
     * of the local server, so the other app needs no file permission.
     */
    @JvmStatic
    fun openExternally(activity: Activity, video: WebVideo, source: WebVideo.OtherSource?) {
        // A null source does nothing.
        val url = source?.sourceUrl ?: return
        val address = if (url.startsWith("/")) unnamed.FileStreamServlet.buildStreamUrl(url, null) else url
        // An empty content type falls back to the media type default, for example image/jpeg for
        // images.
        val mimeType = source.contentType.ifEmpty { getMimeTypeForMediaType(video.mediaType) }
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(address), mimeType)
        try {
            // The chooser is titled with the video's referrer, or with the address when the
            // referrer is null. If no app can handle the intent, a generic error dialog appears.
            activity.startActivity(android.content.Intent.createChooser(intent, video.referrer ?: address))
        } catch (e: android.content.ActivityNotFoundException) {
            Log.w(TAG, e)
            showGenericErrorDialog(activity)
        }
    }
}
