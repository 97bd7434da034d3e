package com.bratavex.android.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.webkit.WebView

/**
 * Platform WebView quirks: creating a WebView throws while the WebView package is missing or being
 * updated, and on Android 5.0/5.1 a WebView built on an AppCompat context can't find its own
 * resources.
 */
object WorkArounds {
    private const val TAG = "WorkArounds"

    /** The context a WebView is built on; on Android 5.x a fresh configuration context. */
    @JvmStatic
    fun createConfiguredContext(context: Context): Context =
        if (Build.VERSION.SDK_INT in 21..22) context.createConfigurationContext(Configuration()) else context

    /** A WebView, or null when the system can't give one. */
    @JvmStatic
    fun createSafeWebView(context: Context): WebView? = try {
        WebView(createConfiguredContext(context))
    } catch (e: Exception) {
        Log.w(TAG, "Unable to create a WebView", e)
        null
    }

    @JvmStatic
    fun releaseWebView(webView: WebView) {
        webView.stopLoading()
        webView.destroy()
    }
}
