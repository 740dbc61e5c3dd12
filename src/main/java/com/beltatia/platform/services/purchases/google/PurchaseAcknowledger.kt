/*
 * Acknowledges purchases through the BillingClient given to setBillingClient, which must be called
 * before acknowledge. A purchase already marked acknowledged is skipped. Retry state in
 * RetryHelper is keyed per purchase token: success resets the wait, a retryable code schedules
 * acknowledge again for the same purchase, and any other code is only logged.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.tfg.libs.core.Logger

/**
 * Acknowledges verified purchases, as Play refunds a purchase that is not acknowledged in time.
 */
internal class PurchaseAcknowledger(private val retryHelper: RetryHelper) {
    private lateinit var billingClient: BillingClient

    fun setBillingClient(billingClient: BillingClient) {
        this.billingClient = billingClient
    }

    fun acknowledge(purchase: PurchaseCompat) {
        if (purchase.isAcknowledged) return
        // One tag per token, so each purchase has its own retry wait.
        val tag = "acknowledge_${purchase.token}"
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.token).build()
        billingClient.acknowledgePurchase(params) { result ->
            Logger.log(this, "onAcknowledgePurchaseResponse resultCode: ${BillingResponse.getByCode(result.responseCode).label}")
            // Codes that are neither OK nor retryable match no branch and are dropped after the
            // log line.
            when (result.responseCode) {
                BillingResponseCode.OK -> retryHelper.resetWaitTime(tag)
                in BillingResponse.RETRYABLE_CODES -> retryHelper.retryInfinitely(tag) { acknowledge(purchase) }
            }
        }
    }
}
