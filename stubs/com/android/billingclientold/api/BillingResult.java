// Plain stand-in for the old Play Billing API that the project carries relocated under this
// package (billing service, not served): a store where nothing has been bought and no payment can
// be made; only a test may give it a purchase (BillingClient.givePurchaseForTest).
package com.android.billingclientold.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
