/*
 * Declares the callbacks through which billing reports purchases, verification, restores, product
 * loading and disabled billing to the game. InternalGoogleBillingListener wraps an implementation,
 * records telemetry or analytics on some of these calls, and forwards every one.
 */
package com.beltatia.platform.services.purchases

import com.beltatia.platform.services.purchases.google.PurchaseCompat

/**
 * What the billing stack tells the game.
 */
interface BillingListener {
    fun onPurchaseError(result: PurchaseErrorResult)

    fun onPaymentOk(sku: String, orderId: String)

    /**
     * The receipt of a purchase was accepted; the game grants it and then finishes the transaction.
     */
    fun onPurchaseVerified(purchase: PurchaseCompat)

    fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseCompat>)

    fun onPurchasesDisabled(message: String)

    fun onProductsUpdateFinished(notLoadedSkus: List<String>)

    fun onProductsUpdateFailed(message: String)
}
