/*
 * Keeps stored download items and background work in step, and shows one ongoing notification
 * while anything downloads. On creation it sets every item left as DOWNLOADING back to QUEUED and
 * then observes the item list for as long as the object lives. Each change deletes items whose
 * files are gone, enqueues unique WorkManager work for QUEUED items, marks those items
 * WORK_SCHEDULED, and refreshes the notification if something is downloading. The posted
 * notification and the wake and Wi-Fi locks are shared state. startNotification posts the
 * notification and takes the locks; stopNotificationIfIdle removes it and releases them once no
 * item is DOWNLOADING.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.text.format.Formatter
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.documentfile.provider.DocumentFile
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.download.DownloadStatus
import com.bratavex.mirroring.bigscreen.download.DownloadWorker
import com.bratavex.mirroring.bigscreen.download.DownloadsActivity
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The private constructor means callers reach the object only through instance, which builds it on
 * first access.
 */
class DownloadManager2 private constructor() {

    companion object {
        private val TAG = DownloadManager2::class.java.getSimpleName()
        init {
            DebugFlags.init()
        }
        private var instanceHolder = kotlin.lazy { DownloadManager2() }

        @JvmStatic
        val instance: DownloadManager2
            get() = instanceHolder.value

        /** Emulated processes only: the manager observes the Room database of the process that ends; the next builds its own. */
        @JvmStatic
        fun release() {
            // A fresh lazy makes the next instance access build a new manager, whose init repeats
            // the status reset and registers its own observer. The object built before is not
            // touched here.
            instanceHolder = kotlin.lazy { DownloadManager2() }
        }
    }

    /**
     * This is non-null only while this manager has a notification posted. It is marked volatile
     * because startNotification reads and sets it and stopNotificationIfIdle clears it, each from
     * a coroutine.
     */
    @Volatile
    private var notification: Notification? = null
    /**
     * The system services and both locks are created on the first startWakeLock call and reused
     * after that, so the same lock objects are checked and released later.
     */
    private var powerManager: PowerManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var wifiManager: WifiManager? = null

    init {
        // The reset must run before registerForChanges. onDownloadsChanged schedules only QUEUED
        // items, so an item still marked DOWNLOADING from an ended process would otherwise never
        // get work again.
        CoroutineScope(Dispatchers.Main).launch {
            Log.i(TAG, "Downloads updated ")
            val list = WebVideoCasterApplication.getDao().getDownloadItemsAsync()

            //Reset all status of downloading downloads to queued
            val update = mutableListOf<DownloadItem>()
            for(item in list) {
                if(item.status == DownloadStatus.DOWNLOADING) {
                    item.status = DownloadStatus.QUEUED
                    update.add(item)
                }
            }
            if(update.isNotEmpty()) {
                WebVideoCasterApplication.getDao().updateDownloadItems(*update.toTypedArray())
            }

            // LiveData.observeForever must be called on the main thread, which is why this
            // coroutine uses Dispatchers.Main.
            registerForChanges()
        }
    }

    private fun cancelWakeLock() {
        Log.i(TAG, "Call to cancelWakeLock")
        // Each lock is released only while held, because releasing a wake lock that is not held
        // throws.
        if (this.wakeLock?.isHeld == true) {
            Log.i(TAG, "releasing wakelock")
            this.wakeLock!!.release()
        }
        if (this.wifiLock?.isHeld == true) {
            Log.i(TAG, "releasing wifilock")
            this.wifiLock!!.release()
        }
    }

    /**
     * Content URIs are checked through DocumentFile and plain paths through File, both off the
     * main thread. A SecurityException or FileNotFoundException counts as a missing file, so the
     * caller deletes that item as an orphan.
     */
    private suspend fun fileExists(downloadItem: DownloadItem): Boolean {
        return withContext(Dispatchers.IO) {
            val filePath = downloadItem.file
            if (filePath.startsWith("content://")) {
                try {
                    val df = DocumentFile.fromSingleUri(AppUtils.appUtilsApplication.getApplication(), Uri.parse(downloadItem.file))
                    return@withContext df != null && df.exists()
                } catch (e: SecurityException) {
                    Log.w(TAG, e)
                    return@withContext false

                } catch (e: FileNotFoundException) {
                    Log.w(TAG, e)
                    return@withContext false
                }
            } else {
                return@withContext File(downloadItem.file).exists()
            }
        }
    }

    /**
     * For an item with id 42 this gives "download-42". The string serves as both the unique work
     * name and the tag, so each item has at most one unique work entry.
     */
    private fun getWorkName(downloadItem: DownloadItem): String {
        return "download-${downloadItem.id}"
    }

    /**
     * Each lock is acquired only when it is not already held, so repeated calls do not stack
     * acquisitions. A failure to acquire is logged and swallowed, and downloading then carries on
     * without that lock.
     */
    private fun startWakeLock() {
        Log.i(TAG, "Call to startWakeLock")
        if (this.powerManager == null) {
            this.powerManager =
                AppUtils.appUtilsApplication.getApplication().getSystemService(Context.POWER_SERVICE) as PowerManager
        }
        if (this.wifiManager == null) {
            this.wifiManager = AppUtils.appUtilsApplication.getApplication().applicationContext.getSystemService(
                Context.WIFI_SERVICE) as WifiManager
        }
        if (this.wakeLock == null) {
            this.wakeLock = this.powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockTag.value)
        }
        if(this.wifiLock == null) {
            // This Wi-Fi lock mode is deprecated in newer platform versions, and the annotation
            // only silences that warning.
            @Suppress("deprecation") this.wifiLock = this.wifiManager?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "IBWIFILock")
        }
        try {
            if (this.wakeLock?.isHeld == false) {
                Log.i(TAG, "acquiring wakelock")
                this.wakeLock?.acquire()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "User not allowed to get wake lock", e)
            AppUtils.logException(e)
        }
        try {
            if (this.wifiLock?.isHeld == false) {
                Log.i(TAG, "acquiring wifilock")
                this.wifiLock?.acquire()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "User not allowed to get wake lock", e)
            AppUtils.logException(e)
        }
        Log.i(TAG, "Ended call to start wakelock")
    }

    fun isPaused(downloadItem: DownloadItem): Boolean {
        return downloadItem.status == DownloadStatus.PAUSED
    }

    fun releaseResources() {
        onReleased()
    }

    /**
     * The notification is built from the DOWNLOADING items read fresh from the DAO. The method
     * returns the posted notification, or null when nothing was posted.
     */
    suspend fun startNotification(updateOnly: Boolean, context: Context): Notification? {
        val downloadItems = WebVideoCasterApplication.getDao().getDownloadItemsAsync()
        var singleDLItem: DownloadItem? = null
        var dlCount = 0
        for(dli in downloadItems) {
            if(dli.status == DownloadStatus.DOWNLOADING) {
                ++dlCount
                if(singleDLItem == null) {
                    singleDLItem = dli
                }
            }
        }
        if(dlCount != 0) {
            // A refresh read before the last download ended must not post again what
            // stopNotificationIfIdle has already taken down.
            if(updateOnly && this.notification == null) {
                return null
            }
            val intent = Intent(context, DownloadsActivity::class.java)
            val contentIntent = PendingIntent.getActivity(context, 2131, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            AppUtils.logMessage("Creating download notification")
            val notificationBuilder = NotificationCompat.Builder(context).setSmallIcon(androidx.media.R.drawable.notification_action_background)
                .setOngoing(true).setAutoCancel(false)
                .setContentIntent(contentIntent)
            // With exactly one active download, the notification shows that file's name and
            // progress. With several, it shows only their count.
            if(dlCount == 1 && singleDLItem != null) {
                val parsedUri = Uri.parse(singleDLItem.file)
                val fileName = FileUtils.getFileName(parsedUri)
                notificationBuilder.setContentTitle(fileName)
                val downloadedBytes = singleDLItem.downloadedBytes
                val bytesTotal = singleDLItem.totalBytes
                if(bytesTotal != null) {
                    // The value is multiplied by 100 before the integer division. For example, 512
                    // of 2048 bytes gives 51200 / 2048 = 25, while dividing first would give 0.
                    val progress = (100 * downloadedBytes / bytesTotal).toInt()
                    notificationBuilder.setContentText("$progress%").setProgress(100, progress, false)
                } else {
                    // Without a known total, the notification shows an indeterminate bar, plus the
                    // downloaded size once any bytes have arrived.
                    if(downloadedBytes > 0) {
                        val dlSizeText = Formatter.formatShortFileSize(context, downloadedBytes)
                        val dlAndTotalSizesText = "$dlSizeText / " + context.getString(2131887786)
                        notificationBuilder.setContentText(dlAndTotalSizesText).setProgress(0,0, true)
                    } else {
                        notificationBuilder.setContentText(context.getString(com.sollano.adsforcast.R.string.TextAppearance_Design_Suffix)).setProgress(0, 0, true)
                    }
                }
            } else {
                val contentTitle = context.getString(com.sollano.adsforcast.R.string.TextAppearance_Material3_DisplayMedium, dlCount.toString())
                notificationBuilder.setContentTitle(contentTitle)
                        .setContentText("").setProgress(0,0, true)
            }

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from API 26. The channel is created once, at low importance with
            // no lights or vibration, and found by its id on later calls.
            if (Build.VERSION.SDK_INT >= 26) {
                val channelID = "wvc_download_notification"
                val notificationChannel = notificationManager.getNotificationChannel(channelID)
                if(notificationChannel == null) {
                    val channelName = context.getString(com.sollano.adsforcast.R.string.TextAppearance_Design_Placeholder)
                    val importance = NotificationManager.IMPORTANCE_LOW
                    val notificationChannel1 = NotificationChannel(channelID, channelName, importance)
                    notificationChannel1.enableLights(false)
                    notificationChannel1.enableVibration(false)
                    notificationManager.createNotificationChannel(notificationChannel1)
                }
                notificationBuilder.setChannelId(channelID)
            }
            var notification: Notification? = null
            try {
                notification = notificationBuilder.build()
                this.notification = notification
            } catch(e: NullPointerException) {
                AppUtils.logException(e)
                Log.w(TAG, e)
            }

            if(notification != null) {
                // A fixed id makes each call replace the earlier notification instead of adding
                // another. stopNotificationIfIdle cancels by the same id.
                notificationManager.notify(23426, notification)
                // Refresh calls only repost. The locks are taken only on a non-update call that
                // finds the wake lock not held.
                if(updateOnly) {
                    // nothing
                } else if (this.wakeLock?.isHeld != true) {
                    startWakeLock()
                }
            }
            return notification
        } else {
            stopNotificationIfIdle()
        }
        return null
    }

    /**
     * Nothing happens while any item is still DOWNLOADING. Otherwise the notification is cancelled
     * if this manager posted one, and the locks are released even if no notification was posted.
     */
    suspend fun stopNotificationIfIdle() {
        val downloadItems = WebVideoCasterApplication.getDao().getDownloadItemsAsync()
        val dlAny = downloadItems.any { it.status == DownloadStatus.DOWNLOADING }
        if (!dlAny) {
            if (this.notification != null) {
                val notificationManager2 = AppUtils.appUtilsApplication.getApplication().getSystemService(
                    Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager2.cancel(23426)
                this.notification = null
            }
            onReleased()
            cancelWakeLock()
        }
    }

    private fun onReleased() {
    }

    /**
     * Each item is read again from the DAO because the observed list may already be out of date.
     * Status checks use that fresh copy.
     */
    private fun onDownloadsChanged(downloadItems: List<DownloadItem>) {
        CoroutineScope(Dispatchers.Main).launch {
            var nDownloading = 0
            val orphanItems = mutableListOf<DownloadItem>()
            for(p in downloadItems) {
                // Skip items that are no longer stored
                val downloadItem = WebVideoCasterApplication.getDao().getDownloadItemAsync(p.id) ?: continue
                val itemExists = fileExists(downloadItem)
                if (!itemExists) { // Remove non-existent files
                    orphanItems.add(downloadItem)
                    continue
                }
                if (downloadItem.status == DownloadStatus.QUEUED) {
                    // Start download work/worker
                    Log.i(TAG,  "Starting download task for "+downloadItem.id+" : "+downloadItem.status)
                    val workManager = WorkManager.getInstance(AppUtils.appUtilsApplication.getApplication())
                    val workName = getWorkName(downloadItem)
                    val builder = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                    val inputData = Data.Builder().putLong("KEY_DOWNLOAD_ITEM_ID", downloadItem.id).build()
                    builder.setInputData(inputData).setInitialDelay(0L, TimeUnit.MILLISECONDS).addTag(workName)
                    // KEEP leaves any existing work under this name in place rather than replacing
                    // it.
                    workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.KEEP, builder.build())
                    // Storing WORK_SCHEDULED makes the next change callback skip this item, so its
                    // work is not enqueued again. That store also triggers another change
                    // callback.
                    downloadItem.status = DownloadStatus.WORK_SCHEDULED
                    WebVideoCasterApplication.getDao().updateDownloadItems(downloadItem)
                    Log.i(TAG, "Sownload queued task for "+downloadItem.id+" : "+downloadItem.status)
                }
                // An item scheduled just above now holds WORK_SCHEDULED, so it is not counted
                // here.
                if (downloadItem.status == DownloadStatus.DOWNLOADING) {
                    nDownloading++
                }
            }
            if(orphanItems.isNotEmpty()) {
                // Orphans are deleted in one call after the loop, so the loop itself never sees a
                // list changed by its own deletions.
                WebVideoCasterApplication.getDao().deleteDownloadItems(*orphanItems.toTypedArray())
            }
            if(nDownloading > 0) { // Update notification
                // Passing true only refreshes a notification that is already posted. It neither
                // creates one nor takes locks.
                startNotification(true, AppUtils.appUtilsApplication.getApplication())
            }
        }
    }

    private suspend fun registerForChanges() {
        WebVideoCasterApplication.getDao().getDownloadItemsLiveData().observeForever { downloadItems ->
            onDownloadsChanged(downloadItems)
        }
    }
}
