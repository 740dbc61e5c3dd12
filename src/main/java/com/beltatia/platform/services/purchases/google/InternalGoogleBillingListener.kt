/*
 * Wraps the game's BillingListener. Kotlin delegation forwards every callback unchanged except the
 * three overridden here, which first record something and then forward. An error ends the
 * purchase-flow telemetry with the error type's name. A verified purchase ends it as a success.
 * Disabled purchases are reported to analytics as billing unavailable.
 */
package com.beltatia.platform.services.purchases.google

import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry

/**
 * Ends the purchase-flow telemetry of each purchase result, then hands every call to the game's
 * listener.
 */
internal class InternalGoogleBillingListener(
    private val listener: BillingListener,
    private val billingAnalytics: BillingAnalytics,
    private val purchasesTelemetry: PurchasesTelemetry
) : BillingListener by listener {

    override fun onPurchaseError(result: PurchaseErrorResult) {
        // The metric is recorded before the game's listener runs, so it is recorded even if that
        // listener throws.
        purchasesTelemetry.sendPurchaseFlowErrorMetric(result.sku, result.type.name)
        listener.onPurchaseError(result)
    }

    override fun onPurchaseVerified(purchase: PurchaseCompat) {
        purchasesTelemetry.sendPurchaseFlowSuccessMetric(purchase.sku)
        listener.onPurchaseVerified(purchase)
    }

    override fun onPurchasesDisabled(message: String) {
        billingAnalytics.onBillingUnavailable(message)
        listener.onPurchasesDisabled(message)
    }
}
