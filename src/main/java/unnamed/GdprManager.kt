/*
 * Coordinates GDPR consent with starting the ad SDKs (AppLovin, Amazon, Google Mobile Ads,
 * Facebook). initialize either re-notifies when both init flags are set, or hands straight to the
 * callback when consent is done or GDPR is stored as not applying. Failing both, it starts
 * AppLovin. With an Activity, the SDK's init listener leads to initWithConsentCheck, which polls
 * the AppLovin configuration through repeated initialize calls and then shows GdprDialog, whose
 * answer re-enters initialize. Consent state lives in the "ib_gdpr_pref" preferences, while init
 * progress lives in this object's flags and its weak listener list.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.facebook.ads.AdSettings
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.bratavex.android.utils.DebugFlags
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale
import java.util.MissingResourceException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GdprManager {
    private val TAG: String = GdprManager::class.java.simpleName
    /**
     * Listeners are held weakly, so a caller must keep its own strong reference or the listener is
     * silently skipped.
     */
    private val listeners: MutableList<WeakReference<OnInitializedListener>> = ArrayList()
    /**
     * When true, initialize goes straight to initWithConsentCheck instead of starting the SDKs
     * again.
     */
    private var consentFlowActive = false
    @JvmField
    var adsInitialized: Boolean = false
    @JvmField
    var mopubInitialized: Boolean = false

    @JvmStatic
    fun writeIabConsent(context: Context, personalized: Boolean, gdprApplies: Boolean?) {
        // The IAB keys go into the default shared preferences, not the "ib_gdpr_pref" file used by
        // the other flags.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = prefs.edit()
        val allEntries = prefs.all
        val subjectKey = "IABConsent_SubjectToGDPR"
        val consentKey = "IABConsent_ConsentString"
        val tcfKey = "IABTCF_gdprApplies"
        // An older Boolean entry under the subject key is dropped, and the key is rewritten as the
        // string "1" or "0".
        if (prefs.contains(subjectKey) && allEntries[subjectKey] is Boolean) {
            edit.remove(subjectKey)
        }
        // A null gdprApplies writes "0" here and leaves the other two keys untouched. For example,
        // personalized=true with gdprApplies=true writes "1" to all three keys.
        edit.putString(subjectKey, if (gdprApplies != null && gdprApplies) "1" else "0")
        if (gdprApplies != null && gdprApplies) {
            edit.putString(consentKey, if (personalized) "1" else "0")
        }
        if (gdprApplies != null && gdprApplies) {
            edit.putString(tcfKey, if (personalized) "1" else "0")
        }
        edit.apply()
    }

    @JvmStatic
    fun markGdprConsentDone(context: Context) {
        putBooleanPref(context, "gdpr_consent_done", true)
    }

    fun isGdprConsentDone(context: Context): Boolean {
        return context.getSharedPreferences("ib_gdpr_pref", Context.MODE_PRIVATE)
            .getBoolean("gdpr_consent_done", false)
    }

    /**
     * Returns a tri-state value: null means no value was ever stored, which shouldSkipConsent
     * treats differently from false.
     */
    fun getGdprApplies(context: Context): Boolean? {
        val prefs = context.getSharedPreferences("ib_gdpr_pref", Context.MODE_PRIVATE)
        return if (prefs.contains("gdpr_applies")) {
            prefs.getBoolean("gdpr_applies", false)
        } else {
            null
        }
    }

    /**
     * Null is ignored, so a known value is never erased by an unknown one.
     */
    fun persistGdprApplies(context: Context, gdprApplies: Boolean?) {
        if (gdprApplies != null) {
            putBooleanPref(context, "gdpr_applies", gdprApplies)
        }
    }

    /**
     * Any consent dialog state other than APPLIES or DOES_NOT_APPLY maps to null, meaning the
     * answer is not known yet.
     */
    fun resolveGdprApplies(appLovinSdkConfiguration: AppLovinSdkConfiguration): Boolean? {
        return if (appLovinSdkConfiguration.consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
            true
        } else if (appLovinSdkConfiguration.consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {
            false
        } else {
            null
        }
    }

    @JvmStatic
    fun initialize(context: Context, oneAdUnitID: String, callback: AnalyticsAndAdsInitializedListener, retries: Int, directInit: Boolean) {
        // Both flags must be set to short-circuit. Then onAnalyticsAndAdsInitialized and the listeners fire again on
        // every call.
        if (adsInitialized && mopubInitialized) {
            callback.onAnalyticsAndAdsInitialized()
            notifyMopubInitialized()
            return
        }
        // This is read before the skip check so it can be passed to the callback, which then
        // starts analytics and ads itself.
        val gdprApplies = getGdprApplies(context)
        if (shouldSkipConsent(context)) {
            callback.initializeAnalyticsAndAds(context, oneAdUnitID, callback, gdprApplies)
            return
        }
        // Only an Activity can show the consent dialog. For any other context, the SDK listener
        // just records gdpr_applies and notifies the listeners, and the callback is never invoked.
        if (context is Activity) {
            if (consentFlowActive) {
                initWithConsentCheck(context, oneAdUnitID, callback, retries, directInit)
            } else {
                val sdkInitListener = AppLovinSdk.SdkInitializationListener { appLovinSdkConfiguration ->
                    continueInitAfterConfig(context, oneAdUnitID, callback, retries, directInit, appLovinSdkConfiguration)
                    notifyMopubInitialized()
                }
                initAdSdks(context, oneAdUnitID, sdkInitListener, directInit)
            }
        } else {
            val sdkInitListener = AppLovinSdk.SdkInitializationListener { appLovinSdkConfiguration ->
                initWithConfiguration(context, appLovinSdkConfiguration)
                notifyMopubInitialized()
            }
            initAdSdks(context, oneAdUnitID, sdkInitListener, directInit)
        }
    }

    private fun continueInitAfterConfig(context: Context, oneAdUnitID: String, callback: AnalyticsAndAdsInitializedListener, retries: Int, directInit: Boolean, appLovinSdkConfiguration: AppLovinSdkConfiguration?) {
        initWithConsentCheck(context, oneAdUnitID, callback, retries, directInit)
    }

    @JvmStatic
    fun initWithConfiguration(context: Context, appLovinSdkConfiguration: AppLovinSdkConfiguration) {
        val applies = resolveGdprApplies(appLovinSdkConfiguration)
        storeGdprApplies(context, applies)
    }

    @JvmStatic
    fun initAdSdks(context: Context, oneAdUnitID: String, sdkInitListener: AppLovinSdk.SdkInitializationListener, skipConsent: Boolean) {
        // Registering test devices runs in a Main-dispatcher coroutine, so it may finish after
        // initializeSdk has already been called.
        AdLoader.scheduleInitChecks()
        val sdk = AppLovinSdk.getInstance(context.applicationContext)

        if (DebugFlags.isDebugEnabled()) {
            // Register this device as a test device with the ad SDKs
            CoroutineScope(Dispatchers.Main).launch {
                val config = AppUtils.appUtilsApplication.getConfig()
                val adId = config?.getAdvertisingId(context)

                if (!adId.isNullOrBlank()) {
                    val settings = sdk.settings
                    settings.setTestDeviceAdvertisingIds(listOf(adId))
                    val deviceIds = listOf(adId)
                    val requestConfiguration = RequestConfiguration.Builder()
                        .setTestDeviceIds(deviceIds)
                        .build()
                    MobileAds.setRequestConfiguration(requestConfiguration)
                    AdSettings.addTestDevice(adId)
                }
            }
        }

        AdRegistration.getInstance("AMAZON_APP_ID_PLACEHOLDER", context.applicationContext)
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB)
        if (DebugFlags.isDebugEnabled()) {
            AdRegistration.enableLogging(true)
            AdRegistration.enableTesting(true)
        }

        if (DebugFlags.isDebugEnabled()) {
            val settings = sdk.settings
            settings.setVerboseLogging(true)
        }
        // The listener passed in drives everything after this point, either continuing the consent
        // check or just recording the configuration.
        sdk.initializeSdk(sdkInitListener)
    }

    @JvmStatic
    fun shouldSkipConsent(context: Context): Boolean {
        val gdprConsentDone = isGdprConsentDone(context)
        val gdprApplies = getGdprApplies(context)
        // For example, with consent not done and gdpr_applies stored as false, consent is skipped.
        // If gdpr_applies is missing (null), it is not skipped.
        return gdprConsentDone || (gdprApplies != null && !gdprApplies)
    }

    private fun matchesAnyIgnoreCase(value: String, vararg candidates: String): Boolean {
        for (candidate in candidates) {
            if (value.equals(candidate, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    private fun logGdprLocale(gdprApplies: Boolean?) {
        val locale = Locale.getDefault()
        val yes = gdprApplies?.toString() ?: "null"
        val localeInfo = locale?.toString() ?: "null"
        AppUtils.logEvent("GDPR_LOCALE", yes, localeInfo)
    }

    @JvmStatic
    fun isGdprCountry(context: Context): Boolean? {
        return try {
            val locale = context.resources?.configuration?.locale
            // getISO3Country throws MissingResourceException when there is no three-letter code.
            // That case, like a missing locale, yields null.
            val country = locale?.getISO3Country() ?: return null
            // The match is case-insensitive against 27 ISO3 codes. For example, Germany gives
            // "DEU" and so true, while a US locale gives "USA" and so false.
            matchesAnyIgnoreCase(country, "AUT", "BEL", "BGR", "HRV", "CYP", "CZE", "DNK", "EST", "FIN",
                "FRA", "DEU", "GRC", "HUN", "IRL", "ITA", "LVA", "LTU", "LUX", "MLT", "NLD", "POL",
                "PRT", "ROU", "SVK", "SVN", "ESP", "SWE")
        } catch (e: MissingResourceException) {
            Log.w(TAG, "It appears that this can happen on some phones and since this isn't critical, just ignore it")
            null
        }
    }

    private fun retryInitialization(context: Context, oneAdUnitID: String, callback: AnalyticsAndAdsInitializedListener, retries: Int, directInit: Boolean) {
        // This is the only place the retry count grows, and each retry passes through initialize
        // again, including its skip check.
        initialize(context, oneAdUnitID, callback, retries + 1, directInit)
    }

    fun initWithConsentCheck(context: Context, oneAdUnitID: String, callback: AnalyticsAndAdsInitializedListener, retries: Int, directInit: Boolean) {
        val sdk = AppLovinSdk.getInstance(context)
        val config = sdk.configuration
        // Any non-null answer from the configuration is persisted here. So after a false result,
        // the next initialize call takes the shouldSkipConsent path.
        var gdprApplies = storeGdprApplies(context, resolveGdprApplies(config))

        // After 20 retries with the configuration still unknown, the device locale is used
        // instead. The logged event is posted 10 seconds later.
        if (retries > 20 && gdprApplies == null) {
            gdprApplies = isGdprCountry(context)
            Log.w(TAG, "Got gdpr from locale? $gdprApplies")
            val logValue = gdprApplies
            UiUtils.getMainHandler().postDelayed({ logGdprLocale(logValue) }, 10000)
        }

        // For retries 0 to 20, a null or false answer schedules another initialize call 100 ms
        // later. A true answer, or any answer once retries pass 20, shows the dialog. For example,
        // a configuration that stays null leads to roughly 21 polls before the dialog appears.
        if (retries <= 20 && (gdprApplies == null || !gdprApplies)) {
            Log.i(TAG, "GDPR doesn't apply")
            UiUtils.getMainHandler().postDelayed({
                retryInitialization(context, oneAdUnitID, callback, retries, directInit)
            }, 100)
        } else {
            Log.i(TAG, "GDPR doesn't applies")
            showConsentDialog(context, oneAdUnitID, callback, retries)
        }
    }

    @JvmStatic
    fun storeGdprApplies(context: Context, gdprApplies: Boolean?) : Boolean? {
        persistGdprApplies(context, gdprApplies)
        return gdprApplies
    }

    /**
     * The cast assumes an Activity, which holds because only the Activity branch of initialize
     * leads here.
     */
    private fun showConsentDialog(context: Context, oneAdUnitID: String, callback: AnalyticsAndAdsInitializedListener, retries: Int) {
        val activity = context as Activity
        val privacyPolicyUrl = callback.getPrivacyPolicyUrl()
        val listener = GdprDialog.ConsentCallback { skipFuture, adFree, consentGiven ->
            callback.applyConsent(context, skipFuture, consentGiven)
            AppLovinPrivacySettings.setHasUserConsent(consentGiven, context)
            notifyMopubInitialized()
            // The SDKs are started again with directInit set to whether consent was given, and
            // with the same retry count.
            initialize(context, oneAdUnitID, callback, retries, consentGiven)
        }
        GdprDialog.showGdprDialog(activity, privacyPolicyUrl, listener)
    }

    @JvmStatic
    fun addListener(callback: OnInitializedListener) {
        listeners.add(WeakReference<OnInitializedListener>(callback))
    }

    /**
     * Matches by identity, and also purges references whose listener has been garbage-collected.
     * Removal happens after the loop so the list is not changed while it is being iterated.
     */
    @JvmStatic
    fun removeListener(callback: OnInitializedListener) {
        val toRemove: MutableList<WeakReference<OnInitializedListener>> = ArrayList()
        for (ref in listeners) {
            val cb: OnInitializedListener? = ref.get()
            if (cb != null) {
                if(cb === callback) toRemove.add(ref) else Unit
            } else {
                toRemove.add(ref)
            }

        }
        listeners.removeAll(toRemove)
    }

    /**
     * Together with mopubInitialized, this flag lets later initialize calls short-circuit.
     */
    @JvmStatic
    fun notifyAdsInitialized(callback: AnalyticsAndAdsInitializedListener?) {
        // Ads SDKs initialized
        adsInitialized = true
        callback?.onAnalyticsAndAdsInitialized()
    }

    @JvmStatic
    fun notifyMopubInitialized() {
        Log.i(TAG, "MoPub initialized ")
        mopubInitialized = true
        // The loop iterates over a copy, so listeners that add or remove themselves during
        // onInitialized do not break it. Cleared references are skipped but stay in the list.
        val listenersCopy = ArrayList(listeners)
        for (ref in listenersCopy) {
            val cb: OnInitializedListener? = ref.get()
            if (cb == null) {
                continue
            }
            cb.onInitialized()
        }
        onInitDone()
    }

    @JvmStatic
    fun onInitDone() {
        // Init after Mopub done. Nothing
    }


    @JvmStatic
    fun putBooleanPref(context: Context, prefId: String, value: Boolean) {
        // All GDPR flags (consent done and gdpr_applies) share this private preferences file.
        context.getSharedPreferences("ib_gdpr_pref", Context.MODE_PRIVATE).edit().putBoolean(prefId, value).apply()
    }

    interface OnInitializedListener {
        fun onInitialized()
    }

    /**
     * Adds no members to OnInitializedListener.
     */
    interface InitializationListener : OnInitializedListener
}
