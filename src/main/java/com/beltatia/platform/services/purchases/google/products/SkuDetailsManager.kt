/*
 * Loads products through querySkuDetailsAsync and keeps each SkuDetails by SKU for setDetails. It
 * hands the listener one ProductInfo per returned SKU, with the price already formatted by Play.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * Products through Play's SkuDetails API.
 */
internal class SkuDetailsManager : ProductsManager() {
    private val details = ConcurrentHashMap<String, SkuDetails>()

    override fun queryProductDetails(
        billingClient: BillingClient,
        productType: String,
        skuList: List<String>,
        listener: (BillingResult, List<ProductInfo>) -> Unit
    ) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(productType).build()
        billingClient.querySkuDetailsAsync(params) { result, detailsList ->
            val loaded = detailsList.orEmpty()
            loaded.forEach { details[it.sku] = it }
            listener(result, loaded.map {
                ProductInfo(it.sku, it.type, it.title, it.description, it.price, it.priceAmountMicros, it.priceCurrencyCode)
            })
        }
    }

    override fun setDetails(params: BillingFlowParams.Builder, sku: String) {
        // An SKU never loaded leaves params untouched, and the flow is then built without product
        // details.
        details[sku]?.let { params.setSkuDetails(it) }
    }
}
