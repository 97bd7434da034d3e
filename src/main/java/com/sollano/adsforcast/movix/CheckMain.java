package com.sollano.adsforcast.movix;

import android.app.Activity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.sollano.adsforcast.Logx;

/**
 * Checks the premium purchase when the home screen opens and keeps Logx "vip" in step with it:
 * the same products, keys and rule as PremiumAccessActivity ("premium" subscription or "alltime"
 * product).
 */
public class CheckMain {
    private BillingProcessor bp;

    public void LoadVip(final Activity activity) {
        bp = new BillingProcessor(activity, "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, PurchaseInfo details) {
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
            }

            @Override
            public void onBillingInitialized() {
                new Logx(activity.getApplicationContext()).setBoolean("vip", bp.isSubscribed("premium") || bp.isPurchased("alltime"));
                bp.release();
            }
        });
    }
}
