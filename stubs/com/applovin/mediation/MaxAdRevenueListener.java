// Plain stand-in for the AppLovin MAX revenue listener (ads service, not served); never called,
// as no ad is ever shown.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
