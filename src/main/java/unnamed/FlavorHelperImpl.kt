/*
 * Ties the app's controller hooks to purchases, ads and install attribution. Several hooks forward
 * to PurchaseManager to query purchases, build the price state, create a billing helper or launch
 * a purchase flow; onDisconnect sets the ads volume, and hooks such as onStart and onResume do
 * nothing. getDeviceAdId caches the advertising id until release clears it. init opens an install
 * referrer connection on an IO coroutine. Its listener calls readReferrer, which logs and stores
 * the referrer and then ends the connection.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.DeadObjectException
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.bratavex.android.utils.DebugFlags
import com.bratavex.mirroring.bigscreen.PurchaseManager
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper class that provides access to premium features.
 */
internal class FlavorHelperImpl(val application: WebVideoCasterApplication) : WebCastController {

    /**
     * adIdFetched records that a lookup finished, so a null id is not fetched again until release.
     */
    private var adId: String? = null
    private var adIdFetched = false
    /**
     * Assigned inside init's coroutine; release checks isInitialized because it may run before
     * that, while readReferrer runs only from the listener after startConnection.
     */
    private lateinit var referrerClient: InstallReferrerClient
    override fun onConnect() {
        PurchaseManager.queryPurchases(application, true)
    }

    override fun onStart() {
    }

    override fun onResume(activity: Activity) {
    }

    override fun showMessage(category: String, id: String?, msg: String?) {
    }

    override fun isSupported(b: WebVideoCasterApplication.AppHooks): Boolean {
        return false
    }

    public override fun getCastApplication(): WebVideoCasterApplication.PremiumOffer {
        return PurchaseManager.buildPriceState(application)
    }

    override fun onDisconnect() {
        try {
            // An IllegalStateException is only logged; any other throwable is also reported
            // through AppUtils.logException.
            MobileAds.setAppVolume(0.5f)
        } catch (x: IllegalStateException) {
            Log.w(getLogTag(), "Ads not initialized yet", x)
        } catch (x: Throwable) {
            Log.w(getLogTag(), x)
            AppUtils.logException(x)
        }
    }

    override fun onSeek(position: Int) {
        PurchaseManager.createBillingHelper(application)
    }

    // Like onStart and showCastUi, a hook this flavour has no work for.
    override fun onPlay() {
    }

    override fun onPause(activity: Activity) {
        TODO("not implemented")
    }

    override fun showCastUi(context: Context, sendError: Boolean, hasSessionData: Boolean) {
    }

    override fun onActivityResultHandled(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    override suspend fun getDeviceAdId(context: Context): String? {
        var appSetId = adId
        // The advertising id call blocks, so it runs on Dispatchers.IO. An exception from it
        // reaches the caller and leaves adIdFetched false, so the next call tries again.
        if (appSetId == null && !adIdFetched) {
            appSetId = withContext(Dispatchers.IO) {
                var value: String? = null
                val adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // With limit ad tracking on, null is cached as the answer.
                if (!adIdInfo.isLimitAdTrackingEnabled) {
                    value = adIdInfo.id
                }
                if (DebugFlags.isDebugEnabled()) {
                    Log.i(getLogTag(), "*****GAID = $value")
                }
                adId = value
                adIdFetched = true
                value
            }
        }
        return appSetId
    }

    override fun startCast(
        ac: Activity,
        premiumPrice: Price?,
        listener: PremiumDialogs.ConfirmListener?,
        title: String,
        productId: String
    ) {
        PurchaseManager.launchPurchaseFlow(
            ac,
            premiumPrice,
            listener,
            title,
            productId
        )
    }

    /**
     * Data reset: forgets the advertising id read so far (the next lookup reads it again) and
     * ends the install referrer connection.
     */
    override fun release() {
        adId = null
        adIdFetched = false
        if (::referrerClient.isInitialized) referrerClient.endConnection()
    }

    fun init() {
        // Read install referral parameters
        CoroutineScope(Dispatchers.IO).launch {
            // If release runs before this assignment, no connection is ended. A SecurityException
            // from startConnection is only logged.
            referrerClient = InstallReferrerClient.newBuilder(application).build()
            try {
                referrerClient.startConnection(InstallReferrerListener(this@FlavorHelperImpl))
            } catch (x: SecurityException) {
                Log.w(getLogTag(), x)
            }
        }
    }

    /**
     * The finally block ends the connection after each read, whether it succeeded or not.
     */
    fun readReferrer() {
        try {
            val response = referrerClient.installReferrer
            val referrerUrl = response.installReferrer
            val instantLaunched = response.googlePlayInstantParam
            val b = Bundle()
            b.putString("referrerUrl", referrerUrl)
            b.putBoolean("instantExperienceLaunched", instantLaunched)
            AppUtils.logEventWithParams("install_referrer_android", b)
            // The referrer URL is logged as an analytics event and also stored under
            // pref.referrer.
            PrefsHelper.putString(application, "pref.referrer", referrerUrl)
        } catch (e: DeadObjectException) {
            Log.w(getLogTag(), "Error with getting referral", e)
        } catch (e: NullPointerException) {
            Log.w(getLogTag(), "Error with getting referral", e)
        } catch (e: IllegalStateException) {
            Log.w(getLogTag(), "Error with getting referral", e)
        } finally {
            referrerClient.endConnection()
        }
    }
}

/**
 * Reads the install referrer once the Play Store connection of the flavour helper is set up.
 */
internal class InstallReferrerListener(private val helper: FlavorHelperImpl) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // Any other code is logged, and the referrer is not read.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            helper.readReferrer()
        } else {
            Log.w(getLogTag(), "Install referrer not available: $responseCode")
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        // No reconnect is attempted.
        Log.w(getLogTag(), "Install referrer service disconnected")
    }
}
