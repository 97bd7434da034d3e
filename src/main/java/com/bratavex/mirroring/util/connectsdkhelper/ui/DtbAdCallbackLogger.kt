/*
 * Ad callback that logs each failure's message and code as a warning under the playing screen's
 * tag and ignores successful responses.
 */
package com.bratavex.mirroring.util.connectsdkhelper.ui

import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse

internal class DtbAdCallbackLogger : DTBAdCallback {
    override fun onFailure(adError: AdError) {
        Log.w(
            PlayingActivity.TAG,
            "Error ${adError.message} : ${adError.code}"
        )
    }

    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
    }
}
