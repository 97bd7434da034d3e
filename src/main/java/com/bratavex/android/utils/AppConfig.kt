package com.bratavex.android.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Switches of the app's optional features (browser pages, cookies, file picking) and its debug flags.
 */
object AppConfig {
    /** Pages may ask for the location (the user is still asked per site). */
    @JvmField
    var geolocationEnabled = true

    /** Fullscreen page videos are not looked at for a video address. */
    @JvmField
    var fullscreenDetectionDisabled = false

    /** Requests the app makes itself carry no cookies of the web view. */
    @JvmField
    var skipCookies = false

    /** Before CookieManager.flush (Lollipop), cookies are synced on a worker thread. */
    @JvmField
    var backgroundCookieSync = true

    /** WebResourceRequest.isRedirect exists from Nougat on. */
    @JvmField
    val supportsRedirectInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    /** From Android 10 on, files are picked through the system picker (scoped storage). */
    @JvmField
    var useSystemFilePicker = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @JvmStatic
    fun isVerbose(): Boolean = DebugFlags.isDebugEnabled()

    /** The name the app shows (its label), e.g. for the folder of its files. */
    @JvmStatic
    fun getAppName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    @JvmStatic
    fun isDebug(): Boolean = DebugFlags.isDebugEnabled()

    @JvmStatic
    fun hasLocationPermission(activity: Activity): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
