// Plain stand-in for the anjlab in-app billing library (billing service, not served): a store
// where nothing has been bought and no payment can be made; only a test may give it a purchase
// (BillingProcessor.givePurchaseForTest).
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BillingProcessor {
    /** The error every purchase attempt gets: there is no way to pay. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> ownedProducts = new CopyOnWriteArraySet<>();
    private static final Set<String> ownedSubscriptions = new CopyOnWriteArraySet<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        this.handler = handler;
        main.post(() -> {
            IBillingHandler h = this.handler;
            if (h != null) {
                h.onBillingInitialized();
            }
        });
    }

    /** For tests only: the store answers as if this product or subscription had been bought. */
    public static void givePurchaseForTest(String productId, boolean subscription) {
        (subscription ? ownedSubscriptions : ownedProducts).add(productId);
    }

    /** For tests only: forget the purchases given by givePurchaseForTest. */
    public static void clearPurchasesForTest() {
        ownedProducts.clear();
        ownedSubscriptions.clear();
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public boolean purchase(Activity activity, String productId) {
        return refuse();
    }

    public boolean subscribe(Activity activity, String productId) {
        return refuse();
    }

    private boolean refuse() {
        main.post(() -> {
            IBillingHandler h = handler;
            if (h != null) {
                h.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            }
        });
        return false;
    }

    public boolean isPurchased(String productId) {
        return ownedProducts.contains(productId);
    }

    public boolean isSubscribed(String productId) {
        return ownedSubscriptions.contains(productId);
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<>(ownedProducts);
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<>(ownedSubscriptions);
    }

    public void release() {
        handler = null;
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
