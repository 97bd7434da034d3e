/*
 * Forwards each non-null DownloadItem from an observed LiveData to the worker and ignores null
 * emissions.
 */
package com.bratavex.mirroring.bigscreen.download

import androidx.lifecycle.Observer
import unnamed.DownloadItem

class DownloadObserver(private val worker: DownloadWorker) : Observer<DownloadItem?> {
    override fun onChanged(value: DownloadItem?) {
        value?.let { worker.setDownloadItem(it) }
    }
}
