// Plain stand-in for AdMob's global settings (ads service, not served): values are kept; no ads
// are loaded anywhere.
package com.google.android.gms.ads;

public final class MobileAds {
    private static volatile RequestConfiguration requestConfiguration;
    private static volatile float appVolume = 1f;

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }
}
