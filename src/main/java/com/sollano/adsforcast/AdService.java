package com.sollano.adsforcast;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

/**
 * Full-screen ad of the screens that open with one (home, movie detail): loads the AppLovin MAX
 * interstitial unit stored as "max_inter" and shows it once ready. A "vip" user gets none.
 */
public class AdService {
    public void LoadAds(Activity activity) {
        if (new Logx(activity).getBoolean("vip", false)) {
            return;
        }
        final MaxInterstitialAd interstitialAd = new MaxInterstitialAd(new Logx(activity).getString("max_inter", ""), activity);
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                if (interstitialAd.isReady()) {
                    interstitialAd.showAd();
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                System.out.println("#inter " + error);
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            }

            @Override
            public void onAdHidden(MaxAd ad) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }
        });
        interstitialAd.loadAd();
    }
}
