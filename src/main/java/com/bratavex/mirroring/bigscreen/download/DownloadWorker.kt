/*
 * Runs as a WorkManager job on a background thread. doWork loads the row and marks it DOWNLOADING,
 * then download streams bytes into the target. Pausing works through shared state:
 * DownloadObserver, registered on the main thread, passes each new version of the row to
 * setDownloadItem, and the read loop checks isPausedByUser between buffers. download and doWork
 * share one DownloadItem object, so the byte counts download leaves in it are what the final write
 * stores.
 */
package com.bratavex.mirroring.bigscreen.download

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.AppUtils
import unnamed.DownloadItem
import unnamed.DownloadManager2

/**
 * Downloads one stored DownloadItem (input KEY_DOWNLOAD_ITEM_ID) over HTTP, or copies it from a local
 * path, into its file, a path or a content:// uri, sending the item's headers. Bytes already in the
 * file are kept when the server answers a range request. While it runs, the row is observed: a
 * PAUSED status stops the transfer and keeps what was received. Progress is stored about once a
 * second; the row ends COMPLETE, FAILED (with the error) or PAUSED.
 */
class DownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Written on the main thread by the observer and read on the worker thread, hence volatile.
     */
    @Volatile
    private var observedItem: DownloadItem? = null

    /** The latest stored state of the row, delivered by DownloadObserver. */
    fun setDownloadItem(downloadItem: DownloadItem) {
        observedItem = downloadItem
    }

    /**
     * isStopped turns true once WorkManager cancels or stops the job. That is treated like a user
     * pause, so the row then ends PAUSED.
     */
    private fun isPausedByUser(): Boolean = observedItem?.status == DownloadStatus.PAUSED || isStopped

    override fun doWork(): Result {
        val id = inputData.getLong(KEY_DOWNLOAD_ITEM_ID, -1L)
        val dao = WebVideoCasterApplication.getDao()
        // A missing input id reads as -1. When no row is found, the job fails without writing
        // anything.
        val item = runBlocking { dao.getDownloadItemAsync(id) } ?: return Result.failure()
        // A paused or finished row is left alone, so a job enqueued again for it ends at once.
        if (item.status == DownloadStatus.PAUSED || item.status == DownloadStatus.COMPLETE) {
            return Result.success()
        }
        observedItem = item
        val liveItem = dao.observeDownloadItem(id)
        val observer = DownloadObserver(this)
        val mainExecutor = ContextCompat.getMainExecutor(applicationContext)
        // Registering the observer, and removing it later, are both posted to the main thread.
        liveItem?.let { mainExecutor.execute { observer.observeDownloads(it) } }
        try {
            item.status = DownloadStatus.DOWNLOADING
            item.errorMessage = null
            runBlocking {
                dao.updateDownloadItems(item)
                DownloadManager2.instance.startNotification(false, applicationContext)
            }
            download(item)
            // download returns normally both at the end of the body and on a pause, so the final
            // status is decided from the pause flag here.
            item.status = if (isPausedByUser()) DownloadStatus.PAUSED else DownloadStatus.COMPLETE
        } catch (e: Exception) {
            Log.w(TAG, "Download ${item.id} failed", e)
            item.status = DownloadStatus.FAILED
            // The row keeps the exception message, or the class name (for example
            // SocketTimeoutException) when there is no message.
            item.errorMessage = e.message ?: e.javaClass.simpleName
        } finally {
            // Runs for success, pause and failure alike: the observer is detached, and the row is
            // written with its final status and byte counts.
            liveItem?.let { mainExecutor.execute { observer.removeDownloadObserver(it) } }
            runBlocking {
                dao.updateDownloadItems(item)
                DownloadManager2.instance.stopNotificationIfIdle()
            }
        }
        // Success is returned even after a failure, so WorkManager does not retry; the failure is
        // recorded only in the row.
        return Result.success()
    }

    private fun existingLength(file: String): Long {
        return if (file.startsWith("content://")) {
            // A missing document counts as 0 bytes, and so does a missing plain file, since
            // File.length returns 0 for it.
            DocumentFile.fromSingleUri(applicationContext, Uri.parse(file))?.takeIf { it.exists() }?.length() ?: 0L
        } else {
            File(file).length()
        }
    }

    private fun openOutput(file: String, append: Boolean): OutputStream {
        return if (file.startsWith("content://")) {
            // "wa" appends to the document and "wt" truncates it before writing.
            applicationContext.contentResolver.openOutputStream(Uri.parse(file), if (append) "wa" else "wt")
                ?: throw IOException("Can't write $file")
        } else {
            File(file).parentFile?.mkdirs()
            FileOutputStream(file, append)
        }
    }

    @Throws(IOException::class)
    private fun download(item: DownloadItem) {
        // A url starting with / is a local file path. It is copied whole, with no range, no
        // headers and no progress saves.
        if (item.url.startsWith("/")) {
            // A page's data: image, saved to a cache file before it was queued.
            val source = File(item.url)
            item.totalBytes = source.length()
            openOutput(item.file, false).use { out -> source.inputStream().use { item.downloadedBytes = it.copyTo(out) } }
            return
        }
        val dao = WebVideoCasterApplication.getDao()
        // The offset comes from the bytes actually in the target, not from the stored count. The
        // stored count is saved only once a second, so it can lag behind the file.
        val offset = if (item.downloadedBytes > 0) existingLength(item.file) else 0L
        val builder = Request.Builder().url(item.url)
        item.headers?.forEach { (name, value) -> builder.header(name, value) }
        if (offset > 0) {
            builder.header("Range", "bytes=$offset-")
        }
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} for ${item.url}")
            }
            val body = response.body ?: throw IOException("No content for ${item.url}")
            // A 206 continues the file; any other success starts it again.
            val append = offset > 0 && response.code == 206
            var received = if (append) offset else 0L
            val length = body.contentLength()
            // Example: resuming at 1000, "Content-Range: bytes 1000-4999/5000" gives 5000. Without
            // that header, a Content-Length of 4000 gives 1000 + 4000 = 5000. An unknown length,
            // or a "*" total, leaves the total null.
            val total = response.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                ?: if (length >= 0) received + length else null
            item.downloadedBytes = received
            item.totalBytes = total
            openOutput(item.file, append).use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var lastSaved = System.currentTimeMillis()
                    while (true) {
                        // Checked before each read, so after a pause at most one more 64 KiB
                        // buffer is written.
                        if (isPausedByUser()) {
                            break
                        }
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        out.write(buffer, 0, read)
                        received += read
                        item.downloadedBytes = received
                        val now = System.currentTimeMillis()
                        // Progress is saved at most once per second. A read 1500 ms after the last
                        // save writes the row; the next read before the 2500 ms mark does not.
                        if (now - lastSaved >= 1000L) {
                            lastSaved = now
                            runBlocking {
                                if (total != null) dao.updateDownloadItemWithTime(item, total) else dao.updateDownloadItems(item)
                            }
                        }
                    }
                }
            }
            // When no total was known up front, a completed transfer records its received count as
            // the total; a paused one leaves the total null.
            if (!isPausedByUser() && total == null) {
                item.totalBytes = received
            }
            AppUtils.logMessage("Download ${item.id} ended at $received bytes")
        }
    }

    companion object {
        const val KEY_DOWNLOAD_ITEM_ID = "KEY_DOWNLOAD_ITEM_ID"
        private val TAG = DownloadWorker::class.java.simpleName
        /**
         * One client, built on first use, serves every job in the process, with a 30-second
         * connect timeout and a 60-second read timeout.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
        }
    }
}
