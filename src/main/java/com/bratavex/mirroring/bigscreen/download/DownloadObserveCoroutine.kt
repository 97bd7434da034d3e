/*
 * Extension that subscribes a DownloadObserver to a download LiveData with no lifecycle owner.
 */
package com.bratavex.mirroring.bigscreen.download

import androidx.lifecycle.LiveData
import unnamed.DownloadItem

internal fun DownloadObserver.observeDownloads(downloads: LiveData<DownloadItem?>) {
    downloads.observeForever(this)
}
