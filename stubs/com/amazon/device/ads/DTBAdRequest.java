// Plain stand-in for an Amazon Publisher Services bid request (ads service, not served): every
// request fails with "no bid", posted to the main thread.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public void setSizes(DTBAdSize... adSizes) {
        sizes.clear();
        sizes.addAll(Arrays.asList(adSizes));
    }

    public void loadAd(DTBAdCallback callback) {
        String slot = sizes.isEmpty() ? "no slot" : sizes.get(0).getSlotUuid();
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new AdError(AdError.NO_FILL, "No bid for " + slot + ": the ad service is a stand-in")));
    }
}
