/*
 * Consumes purchases whose SKU is in consumableSkus, through the BillingClient given to
 * setBillingClient, which must come first. On success it resets the retry wait for that token,
 * removes the purchase from PurchasedProductsManager and calls onFinished. A retryable code
 * reports the failure to analytics and schedules the same call again. Any other code only reports
 * it, and onFinished never runs. consumableSkus is a var, so replacing it changes which later
 * purchases get consumed.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ConsumeParams
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

/**
 * Consumes the purchases of consumable SKUs, so that they can be bought again. Other purchases are
 * kept as they are.
 */
internal class PurchaseConsumer(
    var consumableSkus: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHelper: RetryHelper
) {
    private lateinit var billingClient: BillingClient

    fun setBillingClient(billingClient: BillingClient) {
        this.billingClient = billingClient
    }

    /**
     * onFinished runs once the purchase is consumed, or at once for a non-consumable. A failure
     * that the connection may get over is retried.
     */
    fun consumeProduct(purchase: PurchaseCompat, onFinished: () -> Unit) {
        // For a non-consumable, onFinished runs on the caller's thread before this returns.
        if (purchase.sku !in consumableSkus) {
            onFinished()
            return
        }
        // One tag per token, so each purchase has its own retry wait.
        val tag = "consume_${purchase.token}"
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.token).build()
        billingClient.consumeAsync(params) { result, _ ->
            Logger.log(this, "onConsumeResponse resultCode: ${BillingResponse.getByCode(result.responseCode).label}")
            when (result.responseCode) {
                BillingResponseCode.OK -> {
                    retryHelper.resetWaitTime(tag)
                    // The purchase is removed from the kept list before onFinished runs, so
                    // onFinished no longer sees it there.
                    purchasedProductsManager.removePurchase(purchase)
                    onFinished()
                }
                in BillingResponse.RETRYABLE_CODES -> {
                    billingAnalytics.onConsumeFailed(purchase.sku, result.responseCode, result.debugMessage)
                    // Every retried failure sends another consume-failed event.
                    retryHelper.retryInfinitely(tag) { consumeProduct(purchase, onFinished) }
                }
                else -> billingAnalytics.onConsumeFailed(purchase.sku, result.responseCode, result.debugMessage)
            }
        }
    }
}
