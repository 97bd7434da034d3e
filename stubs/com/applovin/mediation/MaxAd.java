// Plain stand-in for an AppLovin MAX ad (ads service, not served); the stand-in never has one.
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();

    String getPlacement();

    String getNetworkPlacement();
}
