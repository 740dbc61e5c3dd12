/*
 * Holds one Play purchase as the billing stack uses it. As a data class, its equals, hashCode and
 * copy use only the constructor fields. The vars in the body are filled after receipt verification
 * and are left out of equality, and copy() resets them to their defaults.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.beltatia.platform.services.purchases.ReceiptType

/**
 * A Play purchase as the billing stack keeps it. The constructor fields make its identity; the
 * vars below are filled in by receipt verification.
 */
data class PurchaseCompat(
    val sku: String,
    val id: String,
    val orderId: String,
    val token: String,
    val signature: String,
    val originalJson: String,
    /** Play's raw state: 0 purchased, PURCHASE_STATE_PENDING (4) pending. */
    val purchaseState: Int,
    val purchaseTime: Long,
    val type: String,
    val isAcknowledged: Boolean,
    val currencyCode: String,
    val gameProductId: String?
) {
    /**
     * True only when type is exactly BillingClient.SkuType.SUBS; PurchaseMapper stamps the query's
     * type string here.
     */
    val isSubscription get() = type == BillingClient.SkuType.SUBS

    var subscriptionExpireTime: Long = 0
    var freeTrial: Boolean = false
    var account: String? = null
    var upgraded: Boolean = false
    var cancellationDateTime: Long = 0
    var receiptType: ReceiptType = ReceiptType.UNKNOWN
}
