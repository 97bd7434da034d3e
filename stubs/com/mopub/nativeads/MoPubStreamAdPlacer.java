// Plain stand-in for the MoPub stream ad placer (ads service, not served): it places no ads, so
// every position is content and maps to itself.
package com.mopub.nativeads;

import android.app.Activity;

public class MoPubStreamAdPlacer {
    private MoPubNativeAdLoadedListener adLoadedListener;
    private int itemCount;

    public MoPubStreamAdPlacer(Activity activity, MoPubNativeAdPositioning.MoPubClientPositioning positioning) {
    }

    public void setAdLoadedListener(MoPubNativeAdLoadedListener listener) {
        adLoadedListener = listener;
    }

    public void setItemCount(int count) {
        itemCount = count;
    }

    public void loadAds(String adUnitId) {
    }

    public boolean isAd(int position) {
        return false;
    }

    public int getOriginalPosition(int position) {
        return position;
    }

    public int getAdjustedCount(int originalCount) {
        return originalCount;
    }

    /** 0 means "not an ad". */
    public int getAdViewType(int position) {
        return 0;
    }

    public void destroy() {
        adLoadedListener = null;
    }
}
