package unnamed

import android.content.Context

/**
 * Told by the consent and ads set-up (GdprManager, the app host) what the user agreed to and when
 * analytics and ads are ready.
 */
interface AnalyticsAndAdsInitializedListener {
    fun getPrivacyPolicyUrl(): String

    fun applyConsent(context: Context, hasConsent: Boolean, requiredPartners: Boolean)

    fun initializeAnalyticsAndAds(
        context: Context, oneAdUnitID: String,
        analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener, hasConsent: Boolean?
    )

    fun onAnalyticsAndAdsInitialized()
}
