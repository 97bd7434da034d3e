// Ads stand-in (the ad-loading glue of the ad services, which are not rebuilt): every load goes to
// the ad SDK stand-ins (stubs/), which fill nothing, so no ad is ever shown; premium users skip
// loading altogether.
package unnamed

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.mopub.nativeads.MoPubStreamAdPlacer

object AdLoader {
    private const val TAG = "AdLoader"

    /** Null until the ad SDKs' start-up checks are scheduled (GdprManager.initAdSdks). */
    @Volatile
    private var initChecksScheduled = false

    private fun adsAllowed(): Boolean =
        !AppUtils.appUtilsApplication.isPremium() && !AdsController.areAdsDisabled()

    @JvmStatic
    fun scheduleInitChecks() {
        initChecksScheduled = true
    }

    /** Null while the Amazon bidder has not been set up; the stand-in bidder is never ready after that. */
    @JvmStatic
    fun isAmazonReady(): Boolean? = if (initChecksScheduled) false else null

    @JvmStatic
    fun loadInterstitial(ad: MaxInterstitialAd) {
        if (adsAllowed()) {
            ad.loadAd()
        }
    }

    @JvmStatic
    fun loadInterstitialIfAllowed(ad: MaxInterstitialAd) = loadInterstitial(ad)

    @JvmStatic
    fun loadBanner(adView: MaxAdView) {
        if (adsAllowed()) {
            adView.loadAd()
        }
    }

    @JvmStatic
    fun loadBannerIfAllowed(adView: MaxAdView) = loadBanner(adView)

    /** Puts a banner into the screen's banner container and loads it; premium users get none. */
    @JvmStatic
    fun loadBannerInto(activity: Activity, container: ViewGroup) {
        if (!adsAllowed()) {
            container.removeAllViews()
            container.visibility = View.GONE
            return
        }
        val banner = container.getChildAt(0) as? MaxAdView
            ?: MaxAdView(AdsController.getBannerAdUnitId(), activity).also { container.addView(it) }
        loadBanner(banner)
    }

    @JvmStatic
    fun bindNativeAdapter(adapter: MoPubRecyclerAdapter?, adUnitId: String?) {
        if (adapter != null && adUnitId != null && adsAllowed()) {
            adapter.loadAds(adUnitId)
        }
    }

    @JvmStatic
    fun loadNativeAds(adapter: MoPubRecyclerAdapter?, adUnitId: String?) = bindNativeAdapter(adapter, adUnitId)

    @JvmStatic
    fun loadAds(adapter: MoPubRecyclerAdapter?, adUnitId: String?) = bindNativeAdapter(adapter, adUnitId)

    @JvmStatic
    fun bindStreamPlacer(placer: MoPubStreamAdPlacer, adUnitId: String?) {
        if (adUnitId != null && adsAllowed()) {
            placer.loadAds(adUnitId)
        }
    }

    /** A shown ad's network, for the logs (the stand-in networks never deliver one). */
    @JvmStatic
    fun onPostBidAd(activity: Activity, ad: MaxAd) {
        Log.i(TAG, "Ad from ${ad.networkName} (${ad.placement}) on ${activity.javaClass.simpleName}")
    }

    @JvmStatic
    fun trackRevenue(activity: Activity, ad: MaxAd) {
        AppUtils.logEvent("ad_impression", ad.networkName, ad.placement)
    }
}
