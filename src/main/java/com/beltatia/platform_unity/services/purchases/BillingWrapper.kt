/*
 * Exposes static entry points for the Unity side over one shared BillingManager. init must run
 * first. It stores the custom payload, then either builds the manager through
 * BillingBuilderFactory with Google billing and the product, consumable and service lists, or
 * updates the existing instance with the new lists. Every other call goes through instance with a
 * safe call, so before init it does nothing. Before init, getProductsList returns an empty string.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingManager
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider

object BillingWrapper {

    internal var instance: BillingManager? = null

    @JvmStatic
    fun init(
        activity: Activity,
        products: Array<String>,
        consumables: Array<String>,
        enabledServices: Array<String>,
        customPayload: Map<String, String>,
        debug: Boolean,
        deviceId: String
    ) {
        val productsList = products.toList()
        val consumablesList = consumables.toList()
        val enabledServicesList = enabledServices.toList()

        // Runs before the initialized check so that a repeated init still replaces the payload. On
        // that update path, debug and deviceId are ignored.
        setCustomPayload(customPayload)

        if (instance != null) {
            Logger.warn(BillingWrapper::class.java, "Already initialized, instance will be updated")
            instance!!.updateInstance(productsList, consumablesList, enabledServicesList)
            return
        }

        Logger.log(activity, "Initializing Google Billing")
        instance = BillingBuilderFactory
            .createBuilder(activity, debug, deviceId)
            .withGoogle()
            .withProducts(productsList)
            .withConsumables(consumablesList)
            .withEnabledServices(enabledServicesList)
            .build()
    }

    @JvmStatic
    fun setCustomPayload(customPayload: Map<String, String>) {
        BillingBuilderFactory.customPayload = customPayload
    }

    @JvmStatic
    fun setCustomPlayerId(customPlayerId: String?) {
        // Without an instance the provider is dropped and is not kept for a later init.
        instance?.setCustomPlayerIdProvider(object: CustomPlayerIdProvider {
            override fun onCustomPlayerIdRequested(): String? {
                return customPlayerId
            }
        })
    }

    @JvmStatic
    fun buyProduct(
        activity: Activity,
        sku: String,
        gameLocation: String
    ) {
        instance?.requestPurchase(sku, activity, gameLocation)
    }

    @JvmStatic
    fun buySubscription(
        activity: Activity,
        sku: String,
        gameLocation: String,
        idToReplace: String?
    ) {
        instance?.requestSubscription(sku, activity, gameLocation, idToReplace)
    }

    @JvmStatic
    fun getProductsList(): String {
        val productsAsString = StringBuilder()
        // Joins each product's toBuilderString output with '|' and no trailing separator. For
        // example, two products give A|B.
        instance?.getProductsList()?.let { productsList ->
            val iterator = productsList.iterator()
            while (iterator.hasNext()) {
                val product = iterator.next()
                productsAsString.append(product.toBuilderString())
                if (iterator.hasNext()) {
                    productsAsString.append("|")
                }
            }
        }
        return productsAsString.toString()
    }

    @JvmStatic
    fun requestProducts() {
        instance?.requestProducts()
    }

    @JvmStatic
    fun restorePurchases() {
        instance?.restorePurchases()
    }

    @JvmStatic
    fun finishTransaction(sku: String, isRestore: Boolean) {
        instance?.finishTransaction(sku, isRestore)
    }

}
