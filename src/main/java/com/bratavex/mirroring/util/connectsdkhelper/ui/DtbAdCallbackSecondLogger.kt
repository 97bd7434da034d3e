/*
 * Second ad callback with the same behaviour: a failure is logged as a warning with its message
 * and code, and a successful response is dropped unread.
 */
package com.bratavex.mirroring.util.connectsdkhelper.ui

import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse

internal class DtbAdCallbackSecondLogger : DTBAdCallback {
    override fun onFailure(adError: AdError) {
        Log.w(
            PlayingActivity.TAG,
            "Error ${adError.message} : ${adError.code}"
        )
    }

    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
    }
}
