/*
 * Holds an in-memory set of owned purchases that can be queried by sku, added to, removed from or
 * cleared. Each change swaps in a new immutable set, so lists returned earlier never change.
 */
package com.beltatia.platform.services.purchases.google

import com.tfg.libs.core.Logger

internal class PurchasedProductsManager {

    private var purchasedProducts = setOf<PurchaseCompat>()

    fun getPurchasedProducts() = purchasedProducts.toList()

    fun getPurchase(productId: String): PurchaseCompat? {
        Logger.log(this, "Getting purchase with id: $productId")
        // Returns the first match when several entries share a sku.
        return purchasedProducts.firstOrNull { it.sku == productId }
    }

    fun addPurchase(purchase: PurchaseCompat) {
        purchasedProducts = purchasedProducts + purchase
    }

    fun removePurchase(purchase: PurchaseCompat) {
        purchasedProducts = purchasedProducts - purchase
    }

    fun clearPurchases() {
        purchasedProducts = emptySet()
    }
}
