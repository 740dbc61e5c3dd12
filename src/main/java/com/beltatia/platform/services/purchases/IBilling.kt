/*
 * Declares what a store backend provides: buying products and subscriptions, restoring, loading
 * and listing products, finishing transactions, and reconfiguring with new product, consumable and
 * service lists.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity

/**
 * A store backend that BillingManager hands every call to.
 */
interface IBilling {
    fun requestPurchase(sku: String, activity: Activity, gameLocation: String)

    fun requestSubscription(sku: String, activity: Activity, gameLocation: String, idToReplace: String?)

    fun restorePurchases()

    fun getProductsList(): List<ProductInfo>

    fun updateInstance(productsList: List<String>, consumablesList: List<String>, enabledServicesList: List<String>)

    fun requestProducts()

    fun finishTransaction(sku: String, isRestore: Boolean)
}
