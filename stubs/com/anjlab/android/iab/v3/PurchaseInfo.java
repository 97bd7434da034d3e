// Plain stand-in for the anjlab in-app billing library (billing service, not served): a store
// where nothing has been bought and no payment can be made; only a test may give it a purchase
// (BillingProcessor.givePurchaseForTest).
package com.anjlab.android.iab.v3;

/** Details of a purchase; the stand-in store never reports one. */
public class PurchaseInfo {
}
