// Plain stand-in for the Amazon Publisher Services bid callback (ads service, not served); the
// stand-in only ever calls onFailure.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError error);

    void onSuccess(DTBAdResponse response);
}
