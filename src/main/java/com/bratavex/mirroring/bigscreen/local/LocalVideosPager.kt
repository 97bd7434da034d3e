/*
 * A ViewPager that catches IllegalArgumentException thrown while drawing. It reports the exception
 * through AppUtils and logs a warning, so the failed frame is skipped instead of crashing the app;
 * all other behaviour is the base ViewPager's.
 */
package com.bratavex.mirroring.bigscreen.local

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.Log
import androidx.viewpager.widget.ViewPager
import unnamed.AppUtils

class LocalVideosPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun draw(canvas: Canvas) {
        try {
            super.draw(canvas)
        } catch (ex: IllegalArgumentException) {
            // Report and log drawing errors instead of crashing.
            AppUtils.logException(ex)
            Log.w(TAG, ex)
        }
    }

    companion object {
        private val TAG = LocalVideosPager::class.java.simpleName
    }
}
