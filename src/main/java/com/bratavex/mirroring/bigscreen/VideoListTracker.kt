package com.bratavex.mirroring.bigscreen

import java.util.concurrent.atomic.AtomicInteger

/** Counts the video lists the page script has reported in this process. */
object VideoListTracker {
    private val processed = AtomicInteger()

    @JvmStatic
    fun onVideoListProcessed(): Int = processed.incrementAndGet()

    @JvmStatic
    fun getProcessedCount(): Int = processed.get()
}
