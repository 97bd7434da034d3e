/*
 * Produces scaled thumbnail bitmaps for media URLs, backed by a disk cache. getThumbnail hashes
 * the id and size into a cache key and returns a cached bitmap when there is one. On a miss, if
 * downloading is allowed, it either fetches and decodes an image over HTTP or extracts embedded
 * art or a frame with MediaMetadataRetriever. Any resulting bitmap is stored back under the same
 * key. The cache is set up once when the object is first used. If that setup fails, diskCache
 * stays null, every lookup misses and every store is skipped.
 */
package com.bratavex.android.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.util.Log
import androidx.annotation.WorkerThread
import java.io.File
import java.io.IOException
import java.util.HashMap
import unnamed.AppUtils
import unnamed.MediaTypeUtils
import okhttp3.Request

object ThumbnailLoader {
    private val TAG = ThumbnailLoader::class.java.name
    /**
     * Shared by all createThumbnail calls. RGB_565 uses two bytes per pixel instead of four.
     */
    private val decodeOptions = BitmapFactory.Options()
    private var diskCache: BitmapDiskCache? = null

    init {
        initCache()
        // initCache runs first, so the decode options are set only after the cache attempt,
        // whether or not it succeeded.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565
    }

    /**
     * Cache hits carry no metadata. Only createThumbnail fills in the media's width and height.
     */
    class ThumbnailResult(private val metadata: MediaTypeUtils.WidthHeight?, private val bitmap: Bitmap?) {

        fun getBitmap(): Bitmap? {
            return bitmap
        }

        fun getMetadata(): MediaTypeUtils.WidthHeight? {
            return metadata
        }
    }

    /**
     * Carries the original RuntimeException as its cause. The url argument is not stored.
     */
    class ThumbnailException(url: String, e: RuntimeException) : Throwable(e)

    @JvmStatic
    @Throws(ThumbnailException::class)
    fun getThumbnail(url: String, size: Int, uniqueID: String, allowDownload: Boolean): ThumbnailResult? {
        /**
         * Example: id "abc" at size 200 is keyed by the MD5 of "abc#200", so each size of the same
         * item is cached separately.
         */
        val cacheKey = cacheKey(size, uniqueID)
        val bitmap: Bitmap? = getCachedBitmap(cacheKey)
        if (bitmap != null) {
            return ThumbnailResult(null, bitmap)
        }
        if (allowDownload) {
            var result: ThumbnailResult? = null
            // Chooses the path by file extension only: image extensions are downloaded and
            // decoded, and everything else goes through the metadata retriever.
            if (MediaTypeUtils.isImage(FileUtils.getFileExtension(url))) {
                result = downloadThumbnail(url, size)
            } else {
                result = createThumbnail(url, size)
            }
            // Results without a bitmap are returned but not cached, so the next call tries again.
            if (result != null && result.getBitmap() != null) {
                putBitmap(cacheKey, result.getBitmap())
            }
            return result
        }
        /**
         * A cache miss with downloading disabled gives null, not an empty result.
         */
        return null
    }

    private fun downloadThumbnail(url: String, size: Int): ThumbnailResult? {

        val client = NetUtils.defaultClient
        val request: Request = Request.Builder().get().url(url).build()
        val call = client.newCall(request)

        try {
            // execute() blocks on network I/O, so this must not run on Android's main thread.
            val response = call.execute()
            val body = response.body
            if (body != null) {
                val data = body.bytes()
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.RGB_565
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
                if (bitmap != null) {
                    // The full-size decode is handed to ImageUtils.scaleDown with the requested
                    // size. A null from scaleDown still produces a result with a null bitmap.
                    val scaledBitmap: Bitmap? = ImageUtils.scaleDown(size, bitmap)
                    return ThumbnailResult(null, scaledBitmap)
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, e)
        }

        return null
    }

    private fun getCachedBitmap(cacheKey: String): Bitmap? {
        try {
            val cached: Bitmap? = diskCache?.getBitmap(cacheKey)
            if (cached != null) {
                return cached
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Error getting cached file ", t)
            AppUtils.logException(t)
        }
        return null
    }


    private fun getThumbnailDir(): File {
        val dirName = "/" + AppUtils.appUtilsApplication.getAppName() +  "/thumbnails"
        // Resolves the old thumbnails location, which initCache only deletes. It is under external
        // storage when mounted and under the app's files directory otherwise.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            return File(Environment.getExternalStorageDirectory().toString() + dirName)
        } else {
            return File(AppUtils.appUtilsApplication.getApplication().getFilesDir().toString() + dirName)
        }
    }

    private fun cacheKey(size: Int, cacheKey: String): String {
        return StringUtils.md5(cacheKey + "#" + size)
    }

    @Synchronized
    private fun initCache() {
        try {
            // The null check makes repeat calls no-ops, and the lock keeps two threads from
            // building two caches.
            if (diskCache == null) {
                val cache = File(AppUtils.appUtilsApplication.getApplication().cacheDir, "thumbnails")
                // remove the legacy cache directory
                val dir: File = getThumbnailDir()
                if (dir.exists()) {
                    // Deletes only the directory's direct children. If any child is a non-empty
                    // folder, the final delete fails and the log shows false.
                    val children = dir.listFiles()
                    if (children != null) {
                        for (child in children) {
                            child.delete()
                        }
                    }
                    val result = dir.delete()
                    Log.i(TAG, "Deleted old cache $result")
                }
                cache.mkdirs()
                // New thumbnails go under the app's cacheDir. The size, format and quality
                // arguments are passed straight to BitmapDiskCache.
                diskCache = BitmapDiskCache(AppUtils.appUtilsApplication.getApplication(), cache.absolutePath, 20000000, Bitmap.CompressFormat.JPEG, 80)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Error init cache", t)
            AppUtils.logException(t)
        }
    }

    fun putBitmap(key: String?, bitmap: Bitmap?) {
        // Null bitmaps are dropped, and nothing is stored if the cache was never created.
        if (bitmap != null) {
            diskCache?.putBitmap(key, bitmap)
        }
    }

    @WorkerThread
    @Throws(ThumbnailException::class)
    fun createThumbnail(url: String, size: Int): ThumbnailResult? {
        Log.i(TAG, "Creating thumbnail " + Thread.currentThread())
        AppUtils.logMessage("Creating thumbnail")
        try {
            var bitmap: Bitmap? = null
            var resolution: MediaTypeUtils.WidthHeight? = null
            var mmr: MediaMetadataRetriever? = null

            try {
                mmr = MediaTypeUtils.createMetadataRetriever()
                if (url.startsWith("http")) {
                    val headers = HashMap<String, String>()
                    // For remote sources, the stored cookie for the URL is sent as a header unless
                    // AppConfig.skipCookies is set.
                    if (!AppConfig.skipCookies) {
                        val cookie: String? = NetUtils.getCookie(url)
                        if (cookie != null && cookie.isNotEmpty()) {
                            headers["Cookie"] = cookie
                        }
                    }
                    mmr.setDataSource(url, headers)
                } else {
                    mmr.setDataSource(url)
                }
                // Embedded artwork, such as audio cover art, is preferred. Otherwise
                // getFrameAtTime with a negative time lets the retriever pick a representative
                // frame.
                val data: ByteArray? = mmr.embeddedPicture
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOptions)
                } else {
                    bitmap = mmr.getFrameAtTime(-1)
                }
                // Runs only when setting the source and fetching the picture did not throw, so a
                // failure leaves resolution null.
                resolution = MediaTypeUtils.extractVideoSize(mmr)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Error getting thumbnail for $url", e)
            } catch (e: RuntimeException) {
                Log.w(TAG, "Error getting thumbnail for $url", e)
                // Only RuntimeExceptions whose message contains this code escape to the caller as
                // ThumbnailException. All other runtime failures are logged and give a null
                // result.
                if (e.message != null && e.message?.contains("0x80000000") == true) {
                    throw ThumbnailException(url, e)
                }
            } finally {
                // Releases the retriever on every path, including the rethrow.
                MediaTypeUtils.releaseRetriever(mmr)
            }

            var scaledBitmap: Bitmap? = null
            if (bitmap != null) {
                scaledBitmap = ImageUtils.scaleDown(size, bitmap)
                if (scaledBitmap != null && AppConfig.isDebug()) {
                    Log.w(TAG, "size " + ImageUtils.getBitmapSize(scaledBitmap) + " for " + scaledBitmap.width + "x" + scaledBitmap.height)
                }
            }
            // Null when no picture was found or scaling returned nothing, so getThumbnail caches
            // nothing.
            val result = if (scaledBitmap != null) ThumbnailResult(resolution, scaledBitmap) else null
            return result
        } finally {
            // The done messages are logged even when a ThumbnailException is thrown.
            Log.i(TAG, "Done creating thumbnail " + Thread.currentThread())
            AppUtils.logMessage("Done creating thumbnail")
        }
    }

}
