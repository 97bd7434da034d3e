// Ads stand-in (the mediation controller of the ad services, which are not rebuilt): the ad unit ids
// are placeholders, no native ad is ever loaded, and the ad adapters of the lists are only kept so
// that the ad layouts can be looked up by them.
package unnamed

import com.mopub.nativeads.MoPubRecyclerAdapter
import com.mopub.nativeads.MoPubStreamAdPlacer
import java.util.WeakHashMap

object AdsController {
    private val adapters = WeakHashMap<MoPubRecyclerAdapter, Boolean>()
    private val viewIds = WeakHashMap<MoPubStreamAdPlacer, IntArray>()

    @JvmStatic
    fun getInterstitialAdUnitId(): String = "MAX_INTERSTITIAL_AD_UNIT_ID"

    @JvmStatic
    fun getBannerAdUnitId(): String = "MAX_BANNER_AD_UNIT_ID"

    /** The mediation-test and video-list-banner variants this install is in (none without the service). */
    fun getMediationTest(): String = "none"

    fun getVideoListBanner(): String = "none"

    /** Native ads are not turned off by configuration: lists of non-premium users get the ad adapters. */
    @JvmStatic
    fun areAdsDisabled(): Boolean = false

    @JvmStatic
    fun isAdsDisabled(): Boolean = areAdsDisabled()

    @JvmStatic
    fun isDisabled(): Boolean = areAdsDisabled()

    @JvmStatic
    fun isAdFree(): Boolean = areAdsDisabled()

    @get:JvmName("adFree")
    val isAdFree: Boolean
        get() = areAdsDisabled()

    /** Whether native ads have already been loaded (the stand-in networks never fill one). */
    val isLoaded: Boolean
        get() = false

    fun shouldSkipNativeAds(): Boolean = areAdsDisabled()

    /** Called before a list builds its ad adapter: without an ad service there is nothing to set up. */
    fun prepare() {
    }

    @JvmStatic
    fun registerAdapter(adapter: MoPubRecyclerAdapter?) {
        if (adapter != null) {
            synchronized(adapters) { adapters[adapter] = true }
        }
    }

    @JvmStatic
    fun attachAdapter(adapter: MoPubRecyclerAdapter?) = registerAdapter(adapter)

    @JvmStatic
    fun register(adapter: MoPubRecyclerAdapter?) = registerAdapter(adapter)

    /** The native ad layout and its view ids for a stream placer. */
    @JvmStatic
    fun registerViewIds(placer: MoPubStreamAdPlacer, vararg ids: Int) {
        synchronized(viewIds) { viewIds[placer] = ids }
    }
}
