/*
 * Wraps one process-wide Play Billing client that connects, loads premium SKU prices, launches
 * purchases, checks owned purchases and acknowledges them. createBillingHelper builds the client
 * and queues its connection on mainExecutor. A successful setup in handleSetupResult starts a
 * purchase query and the price load. A disconnect sets billingClient to null so a later caller
 * rebuilds it. Prices are cached in skuPrices, which buildPriceState and launchPurchaseFlow read
 * through findSkuPrice. Flow results reach onPurchasesUpdated and queried inventory reaches
 * handlePurchaseResult; both set premium state on the application, acknowledge purchases and post
 * purchase events.
 */
package com.bratavex.mirroring.bigscreen

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.annotation.UiThread
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.android.billingclientold.api.AcknowledgePurchaseParams
import com.android.billingclientold.api.BillingClient
import com.android.billingclientold.api.BillingClientStateListener
import com.android.billingclientold.api.BillingFlowParams
import com.android.billingclientold.api.BillingResult
import com.android.billingclientold.api.Purchase
import com.android.billingclientold.api.SkuDetails
import com.android.billingclientold.api.SkuDetailsParams
import com.android.billingclientold.api.SkuDetailsResponseListener
import com.connectsdk.R
import com.bratavex.android.utils.DialogHelper
import unnamed.AppUtils
import unnamed.PremiumDialogs
import unnamed.Price
import unnamed.PrefsHelper
import unnamed.RetryPolicy
import unnamed.UiUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/*
* Here we handle billing stuff
* */
object PurchaseManager {
    /**
     * Set true just before launching the billing flow, and reset only when that launch fails.
     * onPurchasesUpdated reads it to tell a purchase made through a flow started here from one
     * delivered without it.
     */
    var purchaseInProgress: Boolean = false
        private set
    /**
     * Shared client; null means the next caller must rebuild it. It is nulled on service
     * disconnect, on a failed readiness check in handleSetupResult, on a retryable SKU query
     * failure and when a purchase finds it not ready. The last two call createBillingHelper right
     * away.
     */
    var billingClient: BillingClient? = null
    /**
     * Set true once any purchase is seen already acknowledged or any acknowledge call returns,
     * whatever its response code; nothing here resets it.
     */
    @JvmField
    var acknowledged: Boolean = false

    /**
     * Volatile one-shot flag that recordPurchase sets for the first purchase that has price
     * details.
     */
    @Volatile
    private var purchaseRecorded: Boolean = false
    /**
     * Counts every createBillingHelper call, including calls that find the client ready; only
     * reported in analytics events.
     */
    private var createCount: Int = 0
    /**
     * Counts SKU queries that failed on a lost or unavailable service; reconnecting stops once it
     * reaches 10, and nothing resets it.
     */
    private var retryCount: Int = 0
    private val TAG = PurchaseManager::class.java.simpleName
    /**
     * Price cache filled only by querySkuDetails and only ever appended to. loadSkuDetails queries
     * only while it is empty, so once filled it is not refreshed.
     */
    private val skuPrices = ArrayList<Price>()

    /**
     * Builds the premium offer from cached prices and starts a client build when billing is not
     * ready.
     */
    fun buildPriceState(context: WebVideoCasterApplication): WebVideoCasterApplication.PremiumOffer {
        val notReady = !isBillingReady()
        if (notReady) {
            createBillingHelper(context)
        }
        // Either lookup can be null before the first successful price query.
        var starterSkuDetails = findSkuPrice("premium.starter.price")
        var regularSkuDetails = findSkuPrice("premium.regular.price")

        // Without a cached regular price, the default offer is used. A load starts only if the
        // client was already ready, because a freshly built client loads prices after its own
        // setup.
        if (regularSkuDetails == null) {
            regularSkuDetails = WebVideoCasterApplication.defaultPremiumOffer()
            if (!notReady)
                loadSkuDetails(context)
        }
        // Example: trial expired and starter cached gives PremiumOffer(null, regular, -1). Trial
        // expired with no starter gives PremiumOffer(null, regular, firstOpenTime). During the
        // trial both prices go through with firstOpenTime.
        return if (WebVideoCasterApplication.getRemainingTrialMillis(WebVideoCasterApplication.firstOpenTime) <= 0 && starterSkuDetails != null) {
            WebVideoCasterApplication.PremiumOffer(null, regularSkuDetails, -1)
        } else {
            WebVideoCasterApplication.PremiumOffer(starterSkuDetails, regularSkuDetails, WebVideoCasterApplication.firstOpenTime)
        }
    }

    /**
     * Linear scan returning the first entry whose SKU matches exactly (case-sensitive), or null
     * when nothing is cached or matches.
     */
    fun findSkuPrice(sku: String): Price? {
        if (skuPrices.isNotEmpty()) {
            for (price in skuPrices) {
                if (price.getSku() == sku) {
                    return price
                }
            }

        }
        return null
    }

    /**
     * Every readiness check in this object goes through here, so every not-ready result logs an
     * event. Its values say whether the client was null and give its isReady state, or "na" when
     * it is null.
     */
    fun isClientReady(client: BillingClient?): Boolean {
        val ready = (client != null && client.isReady)
        if (!ready) {
            AppUtils.logEvent(
                "iab2_Billing_not_ready",
                (client == null).toString(),
                client?.isReady?.toString() ?: "na"
            )

        }
        return ready
    }

    fun isBillingReady(): Boolean {
        return isClientReady(billingClient)
    }

    /**
     * Starts a purchase for the given price. The confirm listener and both source strings are
     * stored on the application for onPurchasesUpdated to use when the result arrives.
     */
    fun launchPurchaseFlow(
        ac: Activity,
        ct: Price?,
        listener: PremiumDialogs.ConfirmListener?,
        primarySource: String?,
        secondarySource: String?
    ) {
        var premiumSkuDetails = ct
        val client = billingClient
        // Also true when ct is null; the let below then skips the search and the error path runs.
        if (premiumSkuDetails?.getDetails() == null) {
            premiumSkuDetails?.let {
                // A price without SkuDetails is swapped for the cached entry with the same SKU.
                for (price in skuPrices) {
                    if (price.getSku() == it.getSku()) {
                        premiumSkuDetails = price
                        break
                    }
                }
            }
            // No details anywhere: error 1019 is shown and a price load is started, so a later
            // attempt can succeed.
            if (premiumSkuDetails?.getDetails() == null) {
                Log.w(TAG, "null premium price")
                AppUtils.logException(NullPointerException("Null premium price $skuPrices"))
                DialogHelper.showErrorDialog(
                    ac,
                    ac.getString(R.string.generic_error_dialog_title),
                    ac.getString(com.sollano.adsforcast.R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - 1019"
                )
                loadSkuDetails(ac.application)
                return

            }

        }

        // An unready client leads to the else branch, which rebuilds it and shows error 1020
        // without retrying the purchase.
        if (isClientReady(client)) {
            val builder = BillingFlowParams.newBuilder()
            // The cast holds because the branch above returns unless details are present.
            val flowParams = builder.setSkuDetails(premiumSkuDetails?.getDetails() as SkuDetails).build()
            // Marked before the call and cleared again below if the launch does not return OK.
            purchaseInProgress = true
            WebVideoCasterApplication.packageId = primarySource
            WebVideoCasterApplication.cachedInstanceId = secondarySource
            // Held weakly so the listener's owner can be collected. A null listener leaves any
            // earlier reference in place.
            if (listener != null) WebVideoCasterApplication.appCallbackRef = WeakReference(listener)
            val result = client?.launchBillingFlow(ac, flowParams)
            val responseCode = result?.responseCode
            if (responseCode == BillingClient.BillingResponseCode.OK)
                purchaseInProgress = true
            else {
                // Already owned: premium is granted at once and the listener confirmed. The launch
                // is still logged as a failure below and purchaseInProgress reset.
                if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Log.d(
                        TAG,
                        "Error purchasing: " + responseCode + " : " + result?.debugMessage
                    )
                    (ac.application as WebVideoCasterApplication).setPremiumState(true)
                    listener?.let {
                        it.onConfirm()
                        val ref = WebVideoCasterApplication.appCallbackRef
                        // Clears the weak reference only while it still points somewhere; the
                        // appCallbackRef field itself stays set.
                        if (ref != null && ref.get() != null)
                            WebVideoCasterApplication.appCallbackRef?.clear()
                    }
                } else {
                    Log.w(
                        TAG,
                        "Error starting in-app purchase" + " : " + result?.debugMessage
                    )
                    // The toast shows the raw code and message, for example "7-..." for an owned
                    // item that reached this branch.
                    WebVideoCasterApplication.postToastMessage(
                        "${result?.responseCode}-${result?.debugMessage}",
                        ac
                    )

                }
                AppUtils.logEvent(
                    "iab2_billing_flow_fail",
                    responseCode.toString(),
                    result?.debugMessage
                )
                purchaseInProgress = false
            }

        } else {
            // createBillingHelper then builds and connects a new client; this purchase attempt is
            // not resumed.
            billingClient = null
            createBillingHelper(ac.application as WebVideoCasterApplication)
            AppUtils.logEvent("null_billing_on_purchase", null, null)
            Toast.makeText(
                ac,
                ac.getString(com.sollano.adsforcast.R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - 1020",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Entry point for checking owned purchases, with repeatOnFailure choosing the path. True runs
     * the cached-purchase query on mainExecutor, and a non-OK result there calls back here with
     * false. False first asks for purchase history, then runs the same query when the history
     * arrives.
     */
    fun queryPurchases(ctx: WebVideoCasterApplication, repeatOnFailure: Boolean) {

        val client = billingClient
        if (!isClientReady(client)) {
            Log.w(TAG, "IAB Not ready")
            // Not ready: a true call schedules retryPurchaseQuery after 5 seconds, and a false
            // call does nothing more.
            if (repeatOnFailure) {
                val disposable = Schedulers.single()
                // Runs on RxJava's single shared thread; the Disposable returned by scheduleDirect
                // is discarded, so the retry cannot be cancelled.
                disposable.scheduleDirect({
                    retryPurchaseQuery(ctx, repeatOnFailure)
                }, 5, TimeUnit.SECONDS)
            }

        } else {
            if (repeatOnFailure) {
                queryPurchasesNow(client, ctx, repeatOnFailure)
            } else {
                WebVideoCasterApplication.mainExecutor.execute {
                    queryPurchaseHistoryAsync(client, ctx, repeatOnFailure)
                }
            }
        }

    }

    /**
     * Loads prices for the five premium SKUs at most once per filled cache. It does nothing if any
     * price is cached or the client is not ready.
     */
    fun loadSkuDetails(context: Context?) {
        if (skuPrices.isEmpty()) {
            val client = billingClient
            if (isClientReady(client)) {
                val skuList = premiumSkuIds()
                val params = SkuDetailsParams.newBuilder()
                // The Play builder setters return the same builder, so params carries both the SKU
                // list and the INAPP type.
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

                // querySkuDetails emits true on success, false after a retryable service failure,
                // or an error otherwise. Only the error reaches retryWhen. It never completes the
                // emitter, so onPricesTimeout runs only if the RetryPolicy stream completes.
                Observable.create<Boolean> { emitter ->
                    querySkuDetails(client, params, emitter)
                }
                    .subscribeOn(Schedulers.io())
                    .retryWhen(RetryPolicy(2, TimeUnit.SECONDS, 10))
                    .subscribe({ b -> onPricesUpdated(b) }, { e -> onPricesError(e) }, { onPricesTimeout() })

            }
        }
    }

    /**
     * onComplete handler of the price stream; it only logs.
     */
    private fun onPricesTimeout() {
        Log.w(TAG, "never got prices")
        AppUtils.logEvent("iab2_prices_query_error", null, null)
    }

    private fun onPricesError(e: Throwable?) {
        Log.w(TAG, "prices backoff error", e)
    }

    /**
     * Runs for both true and false items; the value is not inspected.
     */
    private fun onPricesUpdated(success: Boolean?) {
        Log.w(TAG, "prices updated false")
    }

    /**
     * Runs one async SKU detail query and reports its outcome into the emitter.
     */
    private fun querySkuDetails(
        client: BillingClient?,
        params: SkuDetailsParams.Builder,
        emitter: ObservableEmitter<Boolean>
    ) {
        client?.querySkuDetailsAsync(
            params.build(),
            object : SkuDetailsResponseListener {
                private fun addSkuPrices(skuDetailsList: List<SkuDetails?>, sku: String) {
                    for (details in skuDetailsList) {
                        // Matches ignoring case, while findSkuPrice compares exactly. The stored
                        // SKU is the constant passed in, not the one Play returned, so later exact
                        // lookups by constant still hit.
                        if (details != null && sku.equals(details.sku, ignoreCase = true)) {
                            val price = details.price
                            skuPrices.add(SkuPriceDetails(details, sku, price))
                        }
                    }
                }

                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    val responseCode = billingResult.responseCode
                    // OK with a null list falls to the failure branch.
                    if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        addSkuPrices(skuDetailsList, "premium.play.special")
                        addSkuPrices(skuDetailsList, "premium.upgrade")
                        addSkuPrices(skuDetailsList, "premium.regular.price")
                        addSkuPrices(skuDetailsList, "premium.starter.price")
                        addSkuPrices(skuDetailsList, "premium.starter.price.half")
                        emitter.onNext(true)
                    } else {
                        Log.w(
                            TAG,
                            "Unable to get sku details  : " + billingResult.debugMessage
                        )
                        AppUtils.logException(Exception("Unable to get sku details  : ${billingResult.debugMessage} : $responseCode : $skuDetailsList"))

                        AppUtils.logEvent(
                            "iab2_skuquery_fail",
                            billingResult.debugMessage,
                            billingResult.responseCode.toString()
                        )
                        // Only a lost or unavailable service is worth a reconnect and retry
                        if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                            ||
                            responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                        ) {
                            // For the first 10 such failures, the client is dropped and rebuilt.
                            // The new client's setup calls loadSkuDetails, which queries again
                            // while the cache is still empty.
                            if (retryCount < 10) {
                                AppUtils.logException(Exception("Retrying $retryCount : ${billingResult.debugMessage} : $responseCode : $skuDetailsList"))
                                billingClient = null
                                createBillingHelper(AppUtils.appUtilsApplication as WebVideoCasterApplication)
                            } else {
                                AppUtils.logException(Exception("Done Retrying $retryCount : ${billingResult.debugMessage} : $responseCode : $skuDetailsList"))
                            }
                            // false is a normal item, not an error, so retryWhen does not
                            // resubscribe here.
                            emitter.onNext(false)
                            retryCount++
                        } else {
                            // Other codes end the stream with an error, which RetryPolicy may
                            // answer by resubscribing and running a fresh query.
                            emitter.onError(
                                Throwable(
                                    "Unable to get prices: " + billingResult.debugMessage + " : $responseCode : $skuDetailsList"
                                )
                            )
                        }

                    }
                }
            })
    }

    /**
     * Same five SKUs as the response handling in querySkuDetails and the checks in
     * handlePurchaseResult. A new SKU needs adding in all three places to be priced and count as
     * premium.
     */
    private fun premiumSkuIds(): List<String> {
        val skuList: MutableList<String> = ArrayList()
        skuList.add("premium.play.special")
        skuList.add("premium.upgrade")
        skuList.add("premium.regular.price")
        skuList.add("premium.starter.price")
        skuList.add("premium.starter.price.half")
        return skuList
    }

    /**
     * Only logs; the history query made at setup is not used further.
     */
    private fun onHistoryResult(billingResult: BillingResult, list: List<*>?) {
        Log.i(TAG, "Purchase history queried")
    }

    /**
     * Hands the synchronous query to mainExecutor and returns false at once, without waiting for
     * or reflecting the result.
     */
    fun queryPurchasesNow(client: BillingClient?, ctx: WebVideoCasterApplication, i: Boolean): Boolean {
        WebVideoCasterApplication.mainExecutor.execute {
            queryPurchasesSync(client, i, ctx)
        }

        return false
    }

    /**
     * Reads the client's cached INAPP purchases and routes them by result and by whether this is
     * the first attempt (i).
     */
    private fun queryPurchasesSync(
        client: BillingClient?,
        i: Boolean,
        ctx: WebVideoCasterApplication
    ) {
        // Renames the executor thread itself, so the name stays for later tasks on that thread.
        Thread.currentThread().name = "query_purchase"
        if (isClientReady(client)) {
            try {
                val results = client?.queryPurchases(BillingClient.SkuType.INAPP)

                Log.i(TAG, "Got purchase results $results")
                val inventory = results?.purchasesList
                if (results != null)
                    Log.i(TAG, "Purchase result ${results.responseCode} inv $inventory")
                // OK with a list is handled directly, on either attempt.
                if (results != null && results.responseCode == BillingClient.BillingResponseCode.OK && inventory != null) {
                    handlePurchaseResult(
                        results.responseCode,
                        results.billingResult.debugMessage,
                        inventory,
                        i,
                        ctx
                    )
                } else if (i) {
                    Log.w(TAG, "Purchase query result " + results?.responseCode)
                    queryPurchases(ctx, false)
                } else if (results != null && inventory != null) {
                    Log.w(TAG, "IAB Already tried twice $results")
                    handlePurchaseResult(
                        results.responseCode,
                        results.billingResult.debugMessage,
                        inventory,
                        i,
                        ctx
                    )
                } else {
                    Log.w(
                        TAG,
                        "Purchase result is null $results or inventory is null $inventory"
                    )
                    AppUtils.logException(Exception("Purchase result is null"))
                }
            } catch (e: NullPointerException) {
                AppUtils.logException(e)
                Log.w(TAG, "Billing client is not ready", e)
            }

        } else {
            Log.w(
                TAG,
                "Billing client is not ready"
            )
        }
    }

    /**
     * Decides premium state from one purchase query and returns the resulting flag.
     */
    private fun handlePurchaseResult(
        responseCode: Int,
        debugMessage: String,
        inventory: MutableList<Purchase>,
        repeatOnFailure: Boolean,
        ctx: WebVideoCasterApplication
    ): Boolean {
        var premium = false
        // A non-OK code clears premium only while billing is ready; otherwise it only logs an
        // offline event and premium is left as it was.
        if (BillingClient.BillingResponseCode.OK != responseCode) {
            Log.w(TAG, "Purchase result is a failure $responseCode")
            if (isBillingReady()) {
                ctx.setPremiumState(false)
            } else {
                Log.w(TAG, "Client wasnt ready")
                AppUtils.logEvent("iab2_bad_query_offline", "" + responseCode, debugMessage)
            }

            AppUtils.logEvent(
                "iab2_query_error",
                responseCode.toString(),
                WebVideoCasterApplication.isBrowserAvailable(ctx).toString()
            )

        } else {
            Log.w(TAG, "Looking at purchase result $responseCode : $inventory")
            // Every purchase gets its acknowledge check before premium is decided.
            processPurchases(inventory, ctx)

            // Tries each premium SKU in turn until one is found among purchased entries.
            premium = hasPurchasedSku(inventory, "premium.play.special")
            if (!premium) {
                premium = hasPurchasedSku(inventory, "premium.upgrade")
                if (!premium) {
                    premium = hasPurchasedSku(inventory, "premium.starter.price")
                    if (!premium) {
                        premium = hasPurchasedSku(inventory, "premium.regular.price")
                        if (!premium) {
                            premium =
                                    hasPurchasedSku(inventory, "premium.starter.price.half")
                        }
                    }
                }
            } else {
                // Fires only when the first SKU checked, premium.play.special, is owned.
                AppUtils.logEvent("nbo_user", null, null)
            }
            Log.i(TAG, "Found premium $premium")
            if (!premium) {
                if (inventory.isNotEmpty())
                    Log.w(TAG, "" + inventory[0])
            }
            if (premium) {
                ctx.setPremiumState(premium)
            } else {
                ctx.setPremiumState(false)

                if (repeatOnFailure) {
                    // recheckPurchasesDelayed queries with repeatOnFailure false, so the chain it
                    // starts never posts this 15-second recheck again.
                    UiUtils.getMainHandler().postDelayed({ recheckPurchasesDelayed(ctx) }, 15000)
                }
            }
        }
        // Purchase events go out on both the failure and the success path.
        ctx.sendPurchaseEventsOnUi()
        return premium
    }

    /**
     * Looks for a PURCHASED entry whose SKU equals sku, ignoring case, and stops at the first
     * match. Pending or other-state entries met before a match log an event each time, so checking
     * five SKUs can log the same entry five times.
     */
    private fun hasPurchasedSku(inventory: MutableList<Purchase>, sku: String): Boolean {
        var premium = false
        for (purchase in inventory) {
            Log.w(TAG, "Looking at purchase: $purchase")
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                premium = sku.equals(purchase.sku, ignoreCase = true)
                if (premium) {
                    val bundle = Bundle()
                    bundle.putString("sku", sku)
                    AppUtils.logEventWithParams("hasPremium", bundle)
                    break
                }
            } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                AppUtils.logEvent(
                    "iab2_pending",
                    purchase.sku,
                    (System.currentTimeMillis() - purchase.purchaseTime).toString()
                )
            } else {
                Log.w(TAG, "sku check failed")
                AppUtils.logEvent(
                    "iab2_not_purchased_on_inv",
                    purchase.sku,
                    purchase.purchaseState.toString()
                )

            }
        }
        return premium
    }

    private fun recheckPurchasesDelayed(ctx: WebVideoCasterApplication) {
        queryPurchases(ctx, false)
    }

    /**
     * Retries by rebuilding the client, whose setup queries purchases again unless premium is
     * already recorded. This happens only when isBrowserAvailable returns false; otherwise the
     * retry ends here. repeatOnFailure is only logged.
     */
    private fun retryPurchaseQuery(ctx: WebVideoCasterApplication, repeatOnFailure: Boolean) {
        if (!WebVideoCasterApplication.isBrowserAvailable(ctx)) {
            Log.w(TAG, "Querying iab purchasases again first try: $repeatOnFailure")
            createBillingHelper(ctx)
        }
    }

    /**
     * Asks for purchase history and hands the result to onPurchaseHistoryResult. Nothing happens
     * if the client is null.
     */
    private fun queryPurchaseHistoryAsync(
        client: BillingClient?,
        ctx: WebVideoCasterApplication,
        repeatOnFailure: Boolean
    ) {

        client?.queryPurchaseHistoryAsync(
            BillingClient.SkuType.INAPP
        ) { billingResult, list ->
            onPurchaseHistoryResult(
                client,
                ctx,
                repeatOnFailure,
                billingResult,
                list
            )
        }

    }

    /**
     * The history list is only logged; this callback's job is to run the cached-purchase query
     * once history has arrived.
     */
    private fun onPurchaseHistoryResult(
        client: BillingClient?,
        ctx: WebVideoCasterApplication,
        repeatOnFailure: Boolean,
        billingResult: BillingResult,
        list: List<*>?
    ) {
        Log.w(TAG, "Got async results " + list)
        queryPurchasesNow(client, ctx, repeatOnFailure)
    }

    // Marks the purchase as recorded only once
    private fun recordPurchase(orderId: String, details: SkuDetails?) {
        if (details != null && !purchaseRecorded) {
            try {
                purchaseRecorded = true
            } catch (e: Throwable) {
                Log.w(TAG, "Unable to set purchase.", e)
                AppUtils.logException(e)
            }
        }
    }

    /**
     * Runs the acknowledge check for each purchase; the handled flags it returns are ignored.
     */
    private fun processPurchases(purchases: MutableList<Purchase>, application: WebVideoCasterApplication) {
        for (purchase in purchases) {
            acknowledgeIfNeeded(purchase, application)
        }
    }

    /**
     * Acknowledges a PURCHASED, unacknowledged purchase asynchronously. It returns true for any
     * PURCHASED purchase, whether acknowledged now or earlier. Pending or other states, or a
     * client that is not ready, return false; onPurchasesUpdated answers false with a forced ack
     * recheck.
     */
    private fun acknowledgeIfNeeded(
        purchase: Purchase,
        application: WebVideoCasterApplication
    ): Boolean {
        val client = billingClient
        var handled = false
        if (isClientReady(client)) {

            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    if (!purchase.isAcknowledged) {
                        val acknowledgeParams =
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(
                                purchase
                                    .purchaseToken
                            )
                                .build()
                        client?.acknowledgePurchase(acknowledgeParams) { billingResult ->
                            onAckResult(
                                application,
                                billingResult
                            )
                        }
                        AppUtils.logEvent("iab2_attempt_to_ack", purchase.sku, null)
                    } else {
                        Log.w(TAG, "Purchase has ack")
                        AppUtils.logEvent(
                            "iab2_state_ack_done",
                            purchase.purchaseState.toString(),
                            purchase.sku
                        )
                        acknowledged = true
                    }
                    handled = true
                }
                else -> {
                    Log.w(TAG, "Purchase not ready " + purchase.purchaseState)
                    AppUtils.logEvent(
                        "iab2_state_not_purchased",
                        "" + purchase.purchaseState,
                        null
                    )
                }
            }

        } else {
            Log.w(TAG, "Billing client is null")
        }
        return handled
    }

    /**
     * Runs for every acknowledge response, successful or not. It sets acknowledged, then re-reads
     * purchases to decide whether a later recheck is needed.
     */
    private fun onAckResult(
        application: WebVideoCasterApplication,
        billingResult: BillingResult
    ) {
        acknowledged = true

        val debugMessage = billingResult.debugMessage
        Log.w(
            TAG,
            "Result of purchase ack " + billingResult.responseCode + " and debug message: " + debugMessage
        )
        AppUtils.logEvent(
            "iab2_ack_result",
            debugMessage,
            billingResult.responseCode.toString()
        )

        scheduleAckRecheck(false, application)
    }

    /**
     * Decides whether acknowledgement gets checked again later. mustRecheck forces it; otherwise a
     * ready client's cached purchases are scanned for a young unacknowledged one.
     */
    @UiThread
    private fun scheduleAckRecheck(
        mustRecheck: Boolean,
        application: WebVideoCasterApplication
    ) {
        var recheck = mustRecheck
        if (isBillingReady()) {

            val purchasesResult = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)
            val purchases = purchasesResult?.purchasesList
            if (purchasesResult != null && (purchasesResult.responseCode == BillingClient.BillingResponseCode.OK)
                && purchases != null && purchases.isNotEmpty()
            ) {
                for (purchase in purchases) {
                    if (purchase.isAcknowledged) {
                        AppUtils.logEvent("ack_check", "true", null)
                    } else {
                        // Unacknowledged purchases younger than about three days get rechecked
                        val greaterThanOneWeek = purchase.purchaseTime + 259500000 >= System.currentTimeMillis()
                        AppUtils.logEvent(
                            "ack_check",
                            "false",
                            greaterThanOneWeek.toString()
                        )
                        // Example: a purchase 2 days old (172800000 ms plus 259500000 is past now)
                        // triggers a recheck. One 4 days old does not and is only logged.
                        if (greaterThanOneWeek) {
                            recheck = true
                            break
                        }
                    }
                }
            } else {
                Log.w(
                    TAG,
                    "Bad result ${purchasesResult?.responseCode}:${purchasesResult?.billingResult?.debugMessage}:${purchasesResult?.billingResult?.responseCode}:$purchases"
                )

            }

        }
        // A recheck posts a purchase query 10 seconds out and enqueues RecheckAcknowledge to run
        // after 6 hours once a network is connected. Both are skipped while tagged work is already
        // pending.
        if (recheck) {
            val workManager = WorkManager.getInstance(application)
            val hasPending = hasPendingWork(application, "recheck.ack")
            if (!hasPending) {
                UiUtils.getMainHandler().postDelayed({ recheckAck(application) }, 10000)
                AppUtils.logEvent("iab2_retry_ack", null, null)
                val clientUploadConstraints =
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                val checkAckWork =
                    OneTimeWorkRequest.Builder(RecheckAcknowledge::class.java)
                        .setInitialDelay(6, TimeUnit.HOURS)
                        .setConstraints(clientUploadConstraints)
                        .addTag("recheck.ack")
                        .build()
                workManager.enqueue(checkAckWork)
            }
        }
    }

    private fun recheckAck(application: WebVideoCasterApplication) {
        queryPurchases(application, false)
    }

    /**
     * Blocks on the WorkManager future for work with the tag. The flag is reassigned for every
     * entry, so the result reflects the last WorkInfo in the list. An empty list, or a failed or
     * interrupted get, gives false.
     */
    private fun hasPendingWork(application: WebVideoCasterApplication, workTag: String): Boolean {
        var hasPending = false
        val workManager = WorkManager.getInstance(application)
        val statuses = workManager.getWorkInfosByTag(workTag)
        try {
            val workInfoList = statuses.get()
            hasPending = false
            for (workInfo in workInfoList) {
                val takenState = workInfo.state
                hasPending =
                    takenState == WorkInfo.State.RUNNING ||
                            takenState == WorkInfo.State.ENQUEUED
            }

        } catch (e: ExecutionException) {
            Log.w(TAG, e)
        } catch (e: InterruptedException) {
            Log.w(TAG, e)
        }
        return hasPending
    }

    /**
     * Listener for billing flow results, bound to every client built in createBillingHelper.
     */
    private fun onPurchasesUpdated(
        application: WebVideoCasterApplication,
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {

        // Only the first purchase in the list is looked at.
        val purchase = if (purchases != null && purchases.isNotEmpty()) {
            purchases[0]
        } else null
        val responseCode = billingResult.responseCode
        AppUtils.logEvent("iab2_onPurchasesUpdated", responseCode.toString(), purchase?.sku ?: "null_purchase")
        Log.w(TAG, "Got purchases $purchase")
        // OK and ITEM_ALREADY_OWNED count as success. Any other code, including a cancelled flow,
        // goes to sendPurchaseEventOnUiThread with its debug message.
        if (responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            AppUtils.logEvent(
                "iab2_has_ok_response",
                responseCode.toString(),
                purchase?.sku ?: "null_purchase"
            )
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

                AppUtils.logEvent(
                    "iab2_already_purchased",
                    responseCode.toString(),
                    purchase?.sku ?: "null_purchase"
                )

                Log.i(TAG, "Already purchased, going to query again")
                // Owned item: premium is granted first, then a repeating query confirms inventory
                // and the purchase is acknowledged if needed.
                application.setPremiumState(true)
                queryPurchases(application, true)
                if (purchase != null) {
                    Log.w(TAG, "Going to try to ack $purchase")
                    if (!acknowledgeIfNeeded(purchase, application)) {
                        scheduleAckRecheck(true, application)
                    }
                }
            } else if (purchase != null) {

                Log.i(TAG, "Purchased $purchase")
                application.setPremiumState(true)
                AppUtils.logEvent(
                    "iab2_purchase_before_wait_check",
                    purchase.sku,
                    purchaseInProgress.toString()
                )
                // Purchase analytics run only for flows launched through launchPurchaseFlow, which
                // stored the two sources read here.
                if (purchaseInProgress) {
                    val bundle = Bundle()
                    bundle.putString("primarySource", WebVideoCasterApplication.packageId)
                    bundle.putString(
                        "secondarySource",
                        WebVideoCasterApplication.cachedInstanceId
                    )
                    bundle.putString(
                        "referrer", PrefsHelper.getPrefs(application)
                            .getString("pref.referrer", "none")
                    )
                    if (responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        // Without a cached price, only a missing-price event is logged and
                        // recordPurchase is skipped.
                        val ct = findSkuPrice(purchase.sku)
                        AppUtils.logEventWithParams(
                            "iab2_premium_bought",
                            bundle
                        )
                        AppUtils.logEventWithParams(
                            "iab2_bought_" + purchase.sku,
                            bundle
                        )
                        if (ct != null) {
                            val priceDetails = ct.getDetails() as SkuDetails
                            val orderId = purchase.orderId
                            recordPurchase(orderId, priceDetails)
                            AppUtils.logEvent(
                                "iab2_premium_bought_with_price",
                                WebVideoCasterApplication.getDaysSinceFirstOpen().toString(),
                                priceDetails.sku
                            )
                            val eventParams = Bundle()
                            eventParams.putInt(
                                "daysSinceCycleStart",
                                WebVideoCasterApplication.getDaysSinceFirstOpen()
                            )
                            eventParams.putLong(
                                "daysSinceFirstInstalled",
                                (System.currentTimeMillis() - WebVideoCasterApplication.firstOpenTime) / (1000 * 60 * 60 * 24)
                            )
                            AppUtils.logEventWithParams(
                                "iab_bought_with_price_" + priceDetails.sku,
                                eventParams
                            )
                        } else {
                            AppUtils.logMessage(skuPrices.toString())
                            AppUtils.logException(Exception("Premium price missing"))
                            AppUtils.logEvent(
                                "iab2_premium_price_missing",
                                purchase.sku,
                                skuPrices.toString()
                            )
                        }
                    } else {
                        val ct = findSkuPrice(purchase.sku)
                        AppUtils.logEventWithParams(
                            "iab2_already_bought",
                            bundle
                        )
                        AppUtils.logEventWithParams(
                            "iab2_already_bought_" + purchase.sku,
                            bundle
                        )
                    }
                } else {
                    AppUtils.logEvent("iab2_purchase_without_waiting", purchase.sku, null)
                }
                // Confirms the stored listener once and drops the reference so a later update
                // cannot confirm it again.
                val ref = WebVideoCasterApplication.appCallbackRef
                ref?.get()?.let {
                    it.onConfirm()
                    WebVideoCasterApplication.appCallbackRef?.clear()
                    WebVideoCasterApplication.appCallbackRef = null
                }

                Log.w(TAG, "Going to try to ack $purchase")
                // A false result (not yet PURCHASED, or client not ready) forces a recheck instead
                // of relying on the inventory scan.
                if (!acknowledgeIfNeeded(purchase, application)) {
                    scheduleAckRecheck(true, application)
                }
            } else {
                // OK with no purchase in the list clears premium.
                Log.w(TAG, "object was null")
                application.setPremiumState(false)
            }
            application.sendPurchaseEventsOnUi()
        } else {
            val debugMessage = billingResult.debugMessage
            AppUtils.logEvent("iab2_purchase_failed", responseCode.toString(), debugMessage)
            Log.w(
                TAG,
                "Purchase failed $purchase:$responseCode : $debugMessage"
            )
            application.sendPurchaseEventOnUiThread(responseCode, debugMessage)
        }

    }

    /**
     * Builds a client only when the current one is not ready, replacing any unready instance. It
     * queues startBillingConnection on mainExecutor even when the existing client was ready.
     */
    fun createBillingHelper(application: WebVideoCasterApplication) {
        createCount++
        if (!isBillingReady()) {
            Log.w(
                TAG,
                "createIABHelper " + WebVideoCasterApplication.uhpFlag
            )

            // uhpFlag is reloaded through loadUhpFlag on each rebuild; the two log lines show it
            // before and after.
            WebVideoCasterApplication.uhpFlag = WebVideoCasterApplication.loadUhpFlag(application)
            Log.w(
                TAG,
                "createIABHelper " + WebVideoCasterApplication.uhpFlag
            )

            // enablePendingPurchases lets PENDING purchases be delivered. The listener passes
            // every update to onPurchasesUpdated with the application captured here.
            billingClient = BillingClient.newBuilder(application)
                .enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    onPurchasesUpdated(
                        application,
                        billingResult,
                        purchases
                    )
                }
                .build()
        }
        WebVideoCasterApplication.mainExecutor.execute {
            startBillingConnection(application)
        }
    }

    /**
     * Connects whatever client is current when the queued task runs, and skips if it is null.
     */
    private fun startBillingConnection(application: WebVideoCasterApplication) {
        val client = billingClient
        client?.let {
            Log.w(TAG, "Starting billing client connection")
            it.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // The setup result is moved onto mainExecutor before it is handled.
                    WebVideoCasterApplication.mainExecutor.execute {
                        handleSetupResult(billingResult, application)
                    }
                }

                // A disconnect only nulls the field. Reconnection waits for a later
                // createBillingHelper call, such as the one made after a readiness failure in
                // launchPurchaseFlow.
                override fun onBillingServiceDisconnected() {
                    Log.w(TAG, "IAB disconnected")
                    AppUtils.logEvent("iab2_restarting_billing", createCount.toString(), null)
                    billingClient = null
                }
            })
        }
    }

    /**
     * Re-reads billingClient, which may have been replaced or cleared since the connection
     * started, and drops it if it is not ready.
     */
    private fun handleSetupResult(
        billingResult: BillingResult,
        application: WebVideoCasterApplication
    ) {
        val client = billingClient
        if (isClientReady(client)) {

            Log.w(TAG, "IAB connected")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // A user not yet marked premium gets a history query and a repeating purchase
                // query. Prices load in either case, though only while the cache is empty.
                if (!WebVideoCasterApplication.isPremiumPurchased()) {
                    client?.queryPurchaseHistoryAsync(
                        BillingClient.SkuType.INAPP
                    ) { billingResult, list ->
                        onHistoryResult(billingResult, list)
                    }
                    queryPurchases(application, true)
                }
                loadSkuDetails(application)
            } else {
                Log.w(
                    TAG,
                    "Unable to finish IAB setup " + billingResult.responseCode + " : " + billingResult.debugMessage
                )
                AppUtils.logException(Exception("Unable to finish IAB setup ${billingResult.responseCode} : ${billingResult.debugMessage}"))
                AppUtils.logEvent(
                    "iab2_billing_setup_error",
                    createCount.toString(),
                    billingResult.debugMessage
                )
            }
        } else {
            Log.w(TAG, "billing disconnected")
            billingClient = null
        }
    }

}
