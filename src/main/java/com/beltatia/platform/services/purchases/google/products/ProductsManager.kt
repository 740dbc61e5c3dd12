/*
 * Subclasses query Play and keep the store's own details for setDetails, while this class keeps
 * the resulting ProductInfo by SKU. A query adds nothing here by itself: the caller passes what
 * the listener received to addProducts.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.beltatia.platform.services.purchases.ProductInfo

/**
 * Loads products from Play through one of its two product APIs and keeps them, with the store's
 * details that a billing flow needs.
 */
abstract class ProductsManager {
    /**
     * Insertion ordered: loading vip and then gems lists vip first, and reloading vip replaces it
     * in place without moving it.
     */
    private val products = LinkedHashMap<String, ProductInfo>()

    abstract fun queryProductDetails(
        billingClient: BillingClient,
        productType: String,
        skuList: List<String>,
        listener: (BillingResult, List<ProductInfo>) -> Unit
    )

    /** Sets what launches the billing flow of a loaded product. */
    abstract fun setDetails(params: BillingFlowParams.Builder, sku: String)

    /** Makes the flow replace the subscription bought with oldToken. */
    fun setUpdateParams(params: BillingFlowParams.Builder, oldToken: String) {
        params.setSubscriptionUpdateParams(
            BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldToken).build()
        )
    }

    /** Adds the products, replacing any loaded before under the same SKU. */
    @Synchronized
    fun addProducts(productsList: List<ProductInfo>) {
        productsList.forEach { products[it.sku] = it }
    }

    @Synchronized
    fun getProductInfoList(): List<ProductInfo> = products.values.toList()

    @Synchronized
    fun getProductInfo(sku: String): ProductInfo? = products[sku]

    @Synchronized
    fun isEmpty(): Boolean = products.isEmpty()
}
