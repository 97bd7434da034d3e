// Plain stand-in part of AppLovin MAX (ads service, not served): the one error the stand-in ads
// report, "no ad to show", posted to the main thread.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

final class NoFill implements MaxError {
    static final int NO_FILL = 204;

    private final String adUnitId;

    private NoFill(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    static void report(MaxAdListener listener, String adUnitId) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoadFailed(adUnitId, new NoFill(adUnitId)));
        }
    }

    @Override
    public int getCode() {
        return NO_FILL;
    }

    @Override
    public String getMessage() {
        return "No ad for " + adUnitId + ": the ad service is a stand-in";
    }

    @Override
    public String toString() {
        return getCode() + ": " + getMessage();
    }
}
