package unnamed

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.NetUtils
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.connectsdk.core.MediaInfo
import com.drabelia.asyncsubtitles.SubtitleLoader
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** The listener of the subtitle dialogs, also named on its own. */
typealias SubtitleListener = SubtitlesManager.SubtitleListener

/**
 * The subtitle hub: opens the subtitle menu and the dialogs behind its rows, fetches remote and
 * picked subtitle files into the cache, converts them to the format the connected device reads,
 * keeps the OpenSubtitles account (encrypted) for the legacy search and sends the style settings
 * to the device.
 */
class SubtitlesManager private constructor() {

    /** What the subtitle dialogs report: a label and local path, or that subtitles are off. */
    interface SubtitleListener {
        fun onSubtitleSelected(label: String?, path: String?, disable: Boolean)
        fun onError(t: Throwable)
        fun getMediaInfo(): MediaInfo?
    }

    /** What the subtitle steps before playback report: a URL or local path with its language. */
    interface Callback {
        fun onSubtitleSelected(url: String, language: String?, isLocalFile: Boolean)
        fun onError(e: Throwable)
        fun getMediaInfo(): MediaInfo?
    }

    private var currentDialog: Dialog? = null
    private var mediaInfo: MediaInfo? = null
    private var loader: SubtitleLoader? = null
    // The file picker waits here while the storage permission is asked for
    private var pendingPickerListener: SubtitleListener? = null

    /** Remembers the dialog on screen, so dismiss() can close it when the screen stops. */
    fun showDialog(dialog: Dialog) {
        currentDialog = dialog
    }

    fun dismiss() {
        DialogHelper.dismissDialogAsyncIfNonNull(currentDialog)
        currentDialog = null
    }

    /** The subtitle menu of the playing screen. */
    fun showSubtitleDialog(activity: Activity, listener: SubtitleListener, info: MediaInfo?): Dialog {
        mediaInfo = info
        val binding = MenuBinding.inflate(activity.layoutInflater)
        lateinit var dialog: VideoSubtitlesDialog
        // A pick closes the menu, so that closing it can't report "none chosen" after the pick
        val picked = object : SubtitleListener by listener {
            override fun onSubtitleSelected(label: String?, path: String?, disable: Boolean) {
                if (!path.isNullOrEmpty()) dialog.dismiss()
                listener.onSubtitleSelected(label, path, disable)
            }
        }
        dialog = VideoSubtitlesDialog(binding, CastController.getInstance(null), info, this, activity, picked, binding.root)
        showDialog(dialog)
        DialogHelper.tryShowDialog(dialog, activity)
        return dialog
    }

    /** Asks for a subtitle before playback starts; the choice goes to the callback. */
    fun showSubtitlesDialog(activity: Activity, callback: Callback, info: MediaInfo?) {
        showSubtitleDialog(activity, object : SubtitleListener {
            override fun onSubtitleSelected(label: String?, path: String?, disable: Boolean) {
                if (path.isNullOrEmpty()) {
                    callback.onError(SubtitleException("No subtitle selected"))
                } else {
                    callback.onSubtitleSelected(path, label, !path.startsWith("http"))
                }
            }

            override fun onError(t: Throwable) = callback.onError(t)

            override fun getMediaInfo(): MediaInfo? = callback.getMediaInfo()
        }, info)
    }

    fun showFilePicker(context: Context, listener: SubtitleListener) {
        if (context is Activity && Build.VERSION.SDK_INT < 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingPickerListener = listener
            ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), STORAGE_REQUEST_CODE)
            return
        }
        SubtitleFileChooser(context).openFileChooser(MirroringPrefs.getPrefs(context).getString("pref_sub_dir", null), listener)
    }

    fun hasPendingRequest(): Boolean = pendingPickerListener != null

    fun resumePendingRequest(activity: Activity) {
        val listener = pendingPickerListener ?: return
        pendingPickerListener = null
        showFilePicker(activity, listener)
    }

    /** The system picker's answer: a zip opens in the built-in chooser, a subtitle is copied and loaded. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != SubtitleFileChooser.REQUEST_CODE) return
        val listener = SubtitleFileChooser.listenerRef?.get() ?: return
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            listener.onSubtitleSelected(null, null, false)
            return
        }
        val name = FileUtils.getFilenameFromContentURI(uri) ?: "subtitle.srt"
        if (name.lowercase().endsWith(".zip")) {
            SubtitleFileChooser(activity).openFileChooser(uri.toString(), listener)
        } else {
            fetchToCache(activity, uri.toString(), name, listener)
        }
    }

    fun loadSubtitle(file: File, context: Context, listener: SubtitleListener) {
        listener.onSubtitleSelected("na", file.absolutePath, false)
    }

    /** Fetches a remote (http or content) subtitle into the cache and hands the local copy on. */
    fun playSubtitleUrl(context: Context, url: String, info: MediaInfo?, listener: SubtitleListener) {
        fetchToCache(context, url, FileUtils.getFilenameFromString(url), listener)
    }

    private fun fetchToCache(context: Context, url: String, name: String?, listener: SubtitleListener) {
        Single.fromCallable { download(context, url, name) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file -> loadSubtitle(file, context, listener) }) { e ->
                Log.w(TAG, e)
                DialogHelper.showErrorDialogAsync(context, context.getString(R.string.U0), context.getString(R.string.t0), null)
                listener.onError(e)
            }
    }

    /** The page subtitle chosen before playback, downloaded so the local server can serve it. */
    fun downloadSubtitle(activity: Activity, url: String, info: ExtraInfoMediaInfo, callback: Callback) {
        // The language the video's page gave this subtitle
        val language = info.webVideo?.subtitles?.get(url) ?: SubtitleRegistry.unmodifiableSubtitles.firstOrNull { it.url == url }?.language
        Single.fromCallable { download(activity, url, FileUtils.getFilenameFromString(url)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file -> callback.onSubtitleSelected(file.absolutePath, language, true) }) { e ->
                Log.w(TAG, e)
                callback.onError(e)
            }
    }

    @Throws(IOException::class)
    private fun download(context: Context, url: String, name: String?): File {
        var fileName = name
        if (fileName.isNullOrBlank() || FileUtils.getFileExtension(fileName).isNullOrEmpty()) {
            fileName = "subtitle" + System.currentTimeMillis() + ".srt"
        }
        val target = File(subtitleCacheDir, fileName)
        val input = if (url.startsWith("content://")) {
            context.contentResolver.openInputStream(Uri.parse(url))
        } else {
            val response = NetUtils.getResponse(url, null)
            if (response == null || !response.isSuccessful) {
                response?.close()
                throw IOException("Unable to download subtitle " + response?.code)
            }
            response.body?.byteStream()
        } ?: throw IOException("Unable to open subtitle $url")
        input.use { FileUtils.copyStream(it, FileOutputStream(target)) }
        return target
    }

    fun showUrlDialog(context: Context, listener: SubtitleListener, info: MediaInfo?) {
        MaterialDialog.Builder(context)
            .title(R.string.subs_menu_url)
            .inputType(InputType.TYPE_TEXT_VARIATION_URI)
            .input("http://", null) { _, text ->
                playSubtitleUrl(context, text.toString().trim(), info, listener)
            }
            .negativeText(R.string.W)
            .show()
    }

    /** The online search, pre-filled with what the title parses to. */
    fun showSearchDialog(context: Context, listener: SubtitleListener) {
        val info = listener.getMediaInfo()
        val base = info as? BaseMediaInfo
        SubtitlesSearchDialog(context).show(listener, info, base?.show, base?.season, base?.episode, info?.url)
    }

    /** The subtitles the pages offered, newest first. */
    fun downloadSubtitles(context: Context, listener: SubtitleListener, info: MediaInfo?) {
        val tracks = CastController.getInstance(null).host.tracks ?: return
        val dialog = AlertDialog.Builder(context).setTitle(R.string.subs_menu_page).create()
        val list = android.widget.ListView(context)
        list.adapter = SubtitleTrackAdapter(
            android.view.LayoutInflater.from(context), System.currentTimeMillis(), context, dialog, this, info, listener,
            ArrayList(tracks), R.layout.M
        )
        dialog.setView(list)
        showDialog(dialog)
        DialogHelper.tryShowDialog(dialog, context)
    }

    /** The text tracks inside the video; a pick switches the device to it. */
    fun showTrackMenu(anchor: View) {
        val info = mediaInfo ?: return
        val tracks = info.textTracks ?: return
        val menu = PopupMenu(anchor.context, anchor)
        tracks.forEachIndexed { i, track -> menu.menu.add(0, i, i, track.displayName) }
        menu.setOnMenuItemClickListener { item ->
            CastController.getInstance(null).setTextTrack(tracks[item.itemId], info)
            currentDialog?.dismiss()
            true
        }
        menu.show()
    }

    /** Copies a subtitle into the cache (the server rewrites served files when timing changes). */
    fun copySubtitleAndConvert(file: File, convert: Boolean): String? {
        if (!file.exists()) return null
        val copy = File(subtitleCacheDir, "copy_" + file.name)
        try {
            FileUtils.copyFile(file, copy)
        } catch (e: IOException) {
            Log.w(TAG, e)
            return null
        }
        return if (convert) convertSubtitleFile(copy, true) else copy.absolutePath
    }

    suspend fun copySubtitleAndConvertSuspend(file: File, convert: Boolean): String? =
        withContext(Dispatchers.IO) { copySubtitleAndConvert(file, convert) }

    /**
     * Gives the path of the subtitle in the format the device reads: WebVTT for devices that
     * support it, SubRip otherwise. Other formats are passed as they are. The original is deleted
     * after a conversion when deleteOriginal is set. Null when the file can't be read.
     */
    fun convertSubtitleFile(file: File, deleteOriginal: Boolean): String? {
        val ext = FileUtils.getFileExtension(file.name)?.lowercase()
        val target = if (CastController.getInstance(null).supportsWebVtt()) "vtt" else "srt"
        if (ext == target || (ext != "srt" && ext != "vtt")) return file.absolutePath
        try {
            val bytes = file.readBytes()
            val document = SrtParser(target == "srt").parse(ByteArrayInputStream(bytes), SubtitleParser.detectEncoding(bytes), 0L)
            val converted = File(subtitleCacheDir, (FileUtils.getBaseName(file.name) ?: "subtitle") + "." + target)
            converted.bufferedWriter().use { document.writeWithOffset(it, 0L) }
            if (deleteOriginal && converted.absolutePath != file.absolutePath) file.delete()
            return converted.absolutePath
        } catch (e: IOException) {
            Log.w(TAG, "Unable to convert subtitle $file", e)
            AppUtils.logException(e)
            return null
        }
    }

    /** Sends the style the user set in SubtitleSettings to the device. */
    fun applyStylePreferences(context: Context) {
        val prefs = MirroringPrefs.getPrefs(context)
        val background = ColorUtils.setAlphaComponent(
            prefs.getInt("subs_bg_color", Color.BLACK), prefs.getInt("subs_bg_alpha", 100) * 255 / 100
        )
        CastController.getInstance(null).setSubtitleStyle(
            background,
            prefs.getInt("subs_fg_color", Color.WHITE),
            prefs.getFloat("subs_scale", 1f),
            prefs.getBoolean("subs_bold", false),
            prefs.getInt("subs_window_style", 1),
            prefs.getInt("subs_font_family", 0),
            prefs.getInt("subs_text_edge_style", 0),
            prefs.getInt("subs_text_edge_color", Color.WHITE)
        )
    }

    // The OpenSubtitles account of the legacy search, encrypted in the preferences

    @Throws(
        NoSuchPaddingException::class, InvalidKeyException::class, UnsupportedEncodingException::class,
        NoSuchAlgorithmException::class, IllegalBlockSizeException::class, BadPaddingException::class,
        NoSuchProviderException::class, InvalidAlgorithmParameterException::class
    )
    fun saveCredentials(username: String, password: String) {
        val context = AppUtils.appUtilsApplication.getApplication()
        MirroringPrefs.savePrefString(context, USER_KEY, username)
        MirroringPrefs.savePrefString(context, PASSWORD_KEY, CryptoUtil.encrypt(EncryptionKeyStore.getSecretKey(), EncryptionKeyStore.getIv(), password))
    }

    @Throws(
        NoSuchPaddingException::class, InvalidKeyException::class, UnsupportedEncodingException::class,
        NoSuchAlgorithmException::class, IllegalBlockSizeException::class, BadPaddingException::class,
        NoSuchProviderException::class, InvalidAlgorithmParameterException::class
    )
    fun clearPassword() {
        MirroringPrefs.removePref(AppUtils.appUtilsApplication.getApplication(), PASSWORD_KEY)
        loader = null
    }

    private fun savedUsername(): String? =
        MirroringPrefs.getPrefs(AppUtils.appUtilsApplication.getApplication()).getString(USER_KEY, null)

    private fun savedPassword(): String? {
        val encrypted = MirroringPrefs.getPrefs(AppUtils.appUtilsApplication.getApplication()).getString(PASSWORD_KEY, null)
            ?: return null
        return CryptoUtil.decrypt(EncryptionKeyStore.getSecretKey(), EncryptionKeyStore.getIv(), encrypted)
    }

    // What the last legacy search was for, so that a new login can run it again
    private var lastImdbId: String? = null
    private var lastSeason: Int? = null
    private var lastEpisode: Int? = null
    private var lastVideoId: String? = null
    private var lastSize: Long = -1
    private var lastFileHash: String? = null

    fun showLogin(context: Context, listener: SubtitleListener) {
        val dialog = SubtitleLoginDialog(context).createLoginDialog(
            listener, savedUsername(), lastImdbId, lastSeason, lastEpisode, lastVideoId, lastSize, lastFileHash
        )
        if (dialog != null) showDialog(dialog)
    }

    /**
     * The legacy OpenSubtitles search: asks for the account first when none is saved, then opens
     * the search dialog for the title (or IMDb id) with the video's size and hash.
     */
    fun fetchSubtitles(
        context: Context, listener: SubtitleListener, imdbId: String?, season: Int?, episode: Int?,
        videoId: String?, size: Long, fileHash: String?
    ) {
        lastImdbId = imdbId
        lastSeason = season
        lastEpisode = episode
        lastVideoId = videoId
        lastSize = size
        lastFileHash = fileHash
        if (savedUsername() == null) {
            showLogin(context, listener)
            return
        }
        val base = mediaInfo as? BaseMediaInfo
        val dialog = SubtitleDialogHelper(context).showSubtitleDialog(listener, imdbId, season, episode, base?.year, base?.duration ?: -1L, fileHash)
        if (dialog != null) showDialog(dialog)
    }

    fun searchSubtitles(
        name: String?, season: String?, episode: String?, year: String?, duration: Long, fileHash: String?,
        callback: SubtitleLoader.SubtitleCallback, language: String
    ): Boolean {
        val context = AppUtils.appUtilsApplication.getApplication()
        val password = try {
            savedPassword()
        } catch (e: Exception) {
            Log.w(TAG, "Unable to read the saved password", e)
            null
        }
        val subtitleLoader = SubtitleLoader(context, callback, savedUsername() ?: "", password ?: "")
        val videoPath = mediaInfo?.url?.let { VideoAddressHelper.resolveUrl(it) }
        subtitleLoader.setParams(SubtitleParams(videoPath ?: "", null, language, name, season, episode, year, -1, fileHash))
        loader = subtitleLoader
        return subtitleLoader.startSearch()
    }

    /** Downloads a legacy search result next to the others; the search's callback gets the file. */
    fun downloadSubtitle(track: SubtitleTrack, addHI: Boolean) {
        val target = File(getDownloadDir(), (FileUtils.getBaseName(track.fileName) ?: track.id) + (if (addHI) ".hi" else "") + ".srt")
        getDownloadDir().mkdirs()
        val supportsVtt = CastController.getInstance(null).supportsWebVtt()
        loader?.downloadSubtitle(track, target.absolutePath, !supportsVtt, supportsVtt)
    }

    companion object {
        @JvmField
        val TAG: String = SubtitlesManager::class.java.simpleName
        private const val STORAGE_REQUEST_CODE = 8632
        private const val USER_KEY = "subtitles_os_user"
        private const val PASSWORD_KEY = "subtitles_os_password"
        private val instance = SubtitlesManager()

        @JvmStatic
        fun getInstance(): SubtitlesManager = instance

        /** Working copies: picked, extracted, fetched and converted subtitles. */
        @JvmStatic
        val subtitleCacheDir: File
            get() = File(AppUtils.appUtilsApplication.getApplication().cacheDir, "subtitles").also { it.mkdirs() }

        /** Subtitles the user downloaded with the online search. */
        @JvmStatic
        fun getSubtitlesDir(): File =
            File(AppUtils.appUtilsApplication.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "subtitles")

        @JvmStatic
        fun getDownloadDir(): File = getSubtitlesDir()
    }
}
