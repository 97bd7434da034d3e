/*
 * Extension that detaches a DownloadObserver from the LiveData it was registered on.
 */
package com.bratavex.mirroring.bigscreen.download

import androidx.lifecycle.LiveData
import unnamed.DownloadItem

internal fun DownloadObserver.removeDownloadObserver(downloads: LiveData<DownloadItem?>) {
    downloads.removeObserver(this)
}
