/*
 * Forwards every purchase, subscription, restore, product and transaction call unchanged to the
 * IBilling it was built with. Constructing one stores it in the companion, so instance always
 * returns the most recently created manager, and reading instance before any construction throws
 * IllegalStateException.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity

import com.beltatia.platform.services.purchases.google.GoogleBilling

class BillingManager(private val billing: IBilling) {
    fun requestPurchase(sku: String, activity: Activity, gameLocation: String) {
        billing.requestPurchase(sku, activity, gameLocation)
    }

    fun requestSubscription(
        sku: String,
        activity: Activity,
        gameLocation: String,
        idToReplace: String? = null
    ) {
        // idToReplace defaults to null and is passed through as is.
        billing.requestSubscription(sku, activity, gameLocation, idToReplace)
    }

    fun restorePurchases() {
        billing.restorePurchases()
    }

    fun getProductsList(): List<ProductInfo> = billing.getProductsList()

    fun updateInstance(
        productsList: List<String>,
        consumablesList: List<String>,
        enabledServicesList: List<String>
    ) {
        billing.updateInstance(productsList, consumablesList, enabledServicesList)
    }

    fun requestProducts() {
        billing.requestProducts()
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        // Only a GoogleBilling accepts the provider; for any other IBilling the call does nothing.
        if (billing is GoogleBilling) {
            billing.setCustomPlayerIdProvider(provider)
        }
    }

    fun finishTransaction(sku: String, isRestore: Boolean) {
        billing.finishTransaction(sku, isRestore)
    }

    companion object {

        private var currentInstance: BillingManager? = null

        val instance: BillingManager
            get() = checkNotNull(currentInstance) {
                "You must init the support manager module before calling this method. Start by calling BillingManager.init(context)."
            }

    }

    /**
     * Runs on every construction, so a second manager replaces the first as instance.
     */
    init {
        currentInstance = this
    }
}
