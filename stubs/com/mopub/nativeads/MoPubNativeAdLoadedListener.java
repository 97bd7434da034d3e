// Plain stand-in for the MoPub native-ad placement listener (ads service, not served); never
// called, as no ad is ever placed.
package com.mopub.nativeads;

public interface MoPubNativeAdLoadedListener {
    void onAdLoaded(int position);

    void onAdRemoved(int position);
}
