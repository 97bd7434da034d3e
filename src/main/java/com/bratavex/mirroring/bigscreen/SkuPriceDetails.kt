/*
 * Price backed by Play SkuDetails, taking its micro-unit amount directly from those details.
 */
package com.bratavex.mirroring.bigscreen

import com.android.billingclientold.api.SkuDetails
import unnamed.Price

class SkuPriceDetails(private val details: SkuDetails, sku: String, price: String) : Price(sku, price, details) {

    override fun getPriceMicros(): Long {
        return details.priceAmountMicros
    }
}
