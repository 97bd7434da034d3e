/*
 * Decodes, resizes, rotates, rounds and re-encodes Android bitmaps, and writes results as JPEG at
 * quality 100. editImage and compressImage follow the same path. downloadImage first brings a
 * remote URL into the app cache, or passes a cache path through unchanged; the bitmap is then
 * loaded, transformed and saved. editImage's steps overwrite the file they read, while
 * compressImage writes its result to a fresh cache file through saveToCache. Colour helpers pick
 * the nearest candidate by Euclidean RGB distance, and the display helpers read from the
 * application context held by AppUtils.
 */
package com.bratavex.android.utils

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.WindowManager
import androidx.annotation.ColorInt
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Request
import okhttp3.Response
import unnamed.AppUtils
import unnamed.UiUtils

@Suppress("WeakerAccess")
object ImageUtils {
    private val TAG = ImageUtils::class.java.simpleName

    /**
     * Compares red, green and blue only, ignoring alpha; only a strictly smaller distance replaces
     * the match, so ties keep the earlier candidate, and with no candidates 0 is returned.
     * Example: for (255,128,128), red (255,0,0) is about 181.0 away and white (255,255,255) about
     * 179.6, so white wins.
     */
    @ColorInt
    fun closestColor(@ColorInt color: Int, @ColorInt vararg colorsToMatch: Int): Int {
        val rgb = getRgb(color)
        var closestMatch = 0
        var minDistance = java.lang.Double.MAX_VALUE
        for (clr in colorsToMatch) {
            val distance = colorDistance(rgb, getRgb(clr))
            if (distance < minDistance) {
                minDistance = distance
                closestMatch = clr
            }
        }
        return closestMatch
    }

    /**
     * Decodes at full resolution in ARGB_8888; the result is null when the file is missing or
     * cannot be decoded.
     */
    fun loadBitmap(filePath: String): Bitmap? {
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        return BitmapFactory.decodeFile(filePath, options)
    }

    fun getAlpha(@ColorInt color: Int): Int {
        // Masking with 0xFF undoes the sign extension of shr, so 0x80FF0000 gives 128 rather than
        // a negative value.
        return color shr 24 and 0xFF
    }

    /**
     * Plain Euclidean distance over 0..255 channels, so results range from 0 to about 441.7 for
     * black against white.
     */
    private fun colorDistance(c1: DoubleArray, c2: DoubleArray): Double {
        val redDiff = c1[0] - c2[0]
        val greenDiff = c1[1] - c2[1]
        val blueDiff = c1[2] - c2[2]
        val distance = Math.sqrt(redDiff * redDiff + greenDiff * greenDiff + blueDiff * blueDiff)
        return distance
    }

    fun getRgb(@ColorInt color: Int): DoubleArray {
        // Returns channels in the order red, green, blue, each 0..255; alpha is dropped.
        return doubleArrayOf((color shr 16 and 0xFF).toDouble(), (color shr 8 and 0xFF).toDouble(), (color and 0xFF).toDouble())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun editImage(originalFilePath: String, rotation: Int?, scale: Float?): String? {
        val filePath = downloadImage(originalFilePath) ?: return null

        if (rotation != null) {
            rotateImage(filePath, rotation)
        }

        if (scale != null) {
            scaleImage(filePath, (1 + scale))
        }

        return filePath
    }

    /**
     * Saves a bitmap to cache
     */
    @Throws(IOException::class)
    fun saveToCache(filePath: String, bitmap: Bitmap): String {
        // The new file takes its extension from filePath, but the bytes are always JPEG, whatever
        // that extension is.
        val cacheFile = ImageCacheFiles.createCacheFile(AppUtils.appUtilsApplication.getApplication(), FileUtils.getFileExtension(filePath))
        FileOutputStream(cacheFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return cacheFile.absolutePath
    }

    // Downloads a remote image into the cache; paths already inside the cache directory are returned unchanged
    @Throws(IOException::class)
    private fun downloadImage(path: String): String? {
        if (path.startsWith(AppUtils.cacheDir.absolutePath)) {
            return path
        }

        // call.execute() blocks until the response arrives, so callers must run off the main
        // thread.
        val image = Request.Builder().get().url(path).build()
        val call = NetUtils.defaultClient.newCall(image)
        var response: Response? = null
        // Starts as the input path, so a non-200 code, a missing body or undecodable bytes leave
        // the original path as the result.
        var newPath: String? = path
        try {
            response = call.execute()
            if (response.code == 200) {
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                val body = response.body
                if (body != null) {
                    val bytes = body.bytes()
                    // The bytes are decoded and then re-encoded rather than written raw, so the
                    // cached copy always holds JPEG data.
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    if (bitmap != null) {
                        val cacheFile = ImageCacheFiles.createCacheFile(AppUtils.appUtilsApplication.getApplication(), "jpg")
                        val cachePath = cacheFile.absolutePath
                        // saveToCache writes to a cache file of its own, and that file's path
                        // becomes the result.
                        newPath = ImageUtils.saveToCache(cachePath, bitmap)
                    }
                }
            } else {
                Log.w(TAG, "Got bad code ${response.code}")
            }
        } catch (exc: IOException) {
            Log.w(TAG, exc)
            throw exc
        } finally {
            response?.close()
        }

        return newPath
    }

    @Throws(IOException::class)
    fun compressImage(filePath: String, maxWidth: Int, maxHeight: Int): String? {
        val localPath = downloadImage(filePath) ?: return null

        var bitmap: Bitmap? = ImageUtils.loadBitmap(localPath)
        if (bitmap != null) {
            var isModified = false
            var modifiedBitmap: Bitmap? = null
            val height = bitmap.height
            val width = bitmap.width

            if (width > maxWidth || height > maxHeight) {
                val scale = Math.min(maxHeight / height.toFloat(), maxWidth / width.toFloat())
                val targetWidth = Math.round(width * scale)
                val targetHeight = Math.round(height * scale)
                // A very thin image can round one side to 0, which createScaledBitmap rejects with
                // an exception.
                if (targetWidth > 0 && targetHeight > 0) {
                    modifiedBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
                    isModified = true
                }
            }

            if (isModified) {
                val finalBitmap = if (modifiedBitmap != null) {
                    copyBitmap(modifiedBitmap)
                } else {
                    null
                }
                if (finalBitmap != null) {
                    return ImageUtils.saveToCache(localPath, finalBitmap)
                }
            }
        }

        return localPath
    }

    /**
     * The copy is mutable; when the source reports no config, ARGB_8888 is used instead.
     */
    fun copyBitmap(bitmap: Bitmap): Bitmap {
        val config = bitmap.config
        val newBitmap: Bitmap
        if (config != null) {
            newBitmap = bitmap.copy(config, true)
        } else {
            newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }
        return newBitmap
    }

    @Throws(IOException::class)
    fun scaleImage(filePath: String, factor: Float): Boolean {
        val bitmap = loadBitmap(filePath)
        if (bitmap != null) {
            val bitmap2 = scaleBitmap(bitmap, factor)
            saveBitmap(filePath, bitmap2)
            return true
        } else {
            return false
        }
    }

    @Throws(IOException::class)
    fun rotateImage(filePath: String, degree: Int): Boolean {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        val bitmap = loadBitmap(filePath)
        if (bitmap != null) {
            // Creating the bitmap with a matrix sizes the output to the rotated bounds, so 90
            // degrees swaps width and height; filter=true smooths the resampling.
            val bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            saveBitmap(filePath, bitmap2)
            return true
        } else {
            return false
        }
    }

    @Throws(IOException::class)
    fun saveBitmap(filePath: String?, bitmap: Bitmap) {
        FileOutputStream(filePath).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        }
    }

    /**
     * The scale is computed from the rounded target sizes, so the drawn image fills the new bitmap
     * exactly. Example: a width of 101 at 0.5 rounds to 51, giving scaleX of about 0.505. The
     * pivot at 0,0 anchors the drawing at the top-left corner.
     */
    fun scaleBitmap(bitmap: Bitmap, scaleFactor: Float): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val newWidth = Math.round(width * scaleFactor)
        val newHeight = Math.round(height * scaleFactor)
        val finalBitmap = Bitmap.createBitmap(newWidth, newHeight, bitmap.config!!)
        val scaleX = newWidth.toFloat() / bitmap.width
        val scaleY = newHeight.toFloat() / bitmap.height
        val pivotX = 0f
        val pivotY = 0f
        val scaleMatrix = Matrix()
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY)
        val canvas = Canvas(finalBitmap)
        canvas.setMatrix(scaleMatrix)
        canvas.drawBitmap(bitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        return finalBitmap
    }

    @JvmStatic
    fun toRoundedBitmap(bitmap: Bitmap, radius: Int): Bitmap {
        val config = bitmap.config
        val safeConfig = config ?: Bitmap.Config.ARGB_8888

        // Draws an opaque rounded-rect mask, then draws the source with SRC_IN, so source pixels
        // survive only inside the mask and the corners stay transparent.
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, safeConfig)
        val canvas = Canvas(output)

        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        // radius passes through UiUtils.dpToPx before use.
        val roundPx = UiUtils.dpToPx(radius).toFloat()

        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = -0xbdbdbe
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        return output
    }

    @JvmStatic
    fun scaleDown(maxImageSize: Int, realImage: Bitmap, forceCopy: Boolean = false): Bitmap {
        var realImage = realImage
        val imageWidth = realImage.width
        val imageHeight = realImage.height
        val maxSide = Math.max(imageWidth, imageHeight)

        var isScaled = false
        if (maxSide > maxImageSize) {
            val ratio = maxImageSize.toFloat() / maxSide
            val width = Math.round(imageWidth * ratio)
            val height = Math.round(ratio * imageHeight)
            if (width > 0 && height > 0) {
                realImage = Bitmap.createScaledBitmap(realImage, width, height, true)
                isScaled = true
            }
        }
        return if (!isScaled && forceCopy) {
            copyBitmap(realImage)
        } else {
            realImage
        }
    }

    @JvmStatic
    fun scaleDownNoCopy(maxImageSize: Int, realImage: Bitmap): Bitmap {
        return scaleDown(maxImageSize, realImage)
    }

    @JvmStatic
    fun scaleToMax(maxImageSize: Int, realImage: Bitmap): Bitmap {
        val ratio = maxImageSize.toFloat() / Math.max(realImage.width, realImage.height)
        return ImageUtils.scaleBitmap(realImage, ratio)
    }

    @JvmStatic
    fun getScreenSize(): Point {
        val display = getDisplay()
        val size = Point()
        display.getSize(size)
        return size
    }

    @JvmStatic
    fun getImageDimensions(file: File): String {
        val bitmap = ImageUtils.loadBitmap(file.absolutePath)
        return "${bitmap?.width}x${bitmap?.height}"
    }

    @JvmStatic
    @Throws(IOException::class)
    fun toJpegStream(bitmap: Bitmap): InputStream {
        // toByteArray returns a copy of the buffer, so resetting and closing the output stream
        // leave the returned stream intact.
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        val bb = ByteArrayInputStream(bos.toByteArray())
        bos.reset()
        bos.close()
        return bb
    }

    @JvmStatic
    fun getBitmapSize(bitmap: Bitmap?): Int {
        if (bitmap == null) {
            return -1
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getAllocationSize(bitmap)
        } else if (Build.VERSION.SDK_INT < 12) {
            bitmap.rowBytes * bitmap.height
        } else bitmap.byteCount
    }

    @TargetApi(19)
    private fun getAllocationSize(bitmap: Bitmap): Int {
        return bitmap.allocationByteCount
    }

    @JvmStatic
    fun getDisplay(): Display {
        return (AppUtils.appUtilsApplication.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    }
}
