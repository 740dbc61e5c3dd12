/*
 * Loads products through queryProductDetailsAsync and keeps each ProductDetails by product id so
 * that setDetails can later build a billing flow from it. A one-time product is priced by its
 * one-time offer and a subscription by the first pricing phase of its first offer. A product with
 * neither is left out of the listener's list, though its details are still kept.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * Products through Play's ProductDetails API. A subscription is priced and bought through its
 * first offer.
 */
internal class ProductDetailsManager : ProductsManager() {
    private val details = ConcurrentHashMap<String, ProductDetails>()

    override fun queryProductDetails(
        billingClient: BillingClient,
        productType: String,
        skuList: List<String>,
        listener: (BillingResult, List<ProductInfo>) -> Unit
    ) {
        val products = skuList.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(productType).build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        billingClient.queryProductDetailsAsync(params) { result, detailsList ->
            detailsList.forEach { details[it.productId] = it }
            listener(result, detailsList.mapNotNull { toProductInfo(it) })
        }
    }

    private fun toProductInfo(product: ProductDetails): ProductInfo? {
        val oneTime = product.oneTimePurchaseOfferDetails
        if (oneTime != null) {
            return ProductInfo(
                product.productId, product.productType, product.title, product.description,
                oneTime.formattedPrice, oneTime.priceAmountMicros, oneTime.priceCurrencyCode
            )
        }
        // Only the first phase of the first offer counts, so later phases and other offers never
        // show in ProductInfo; no offer or no phase gives null.
        val phase = product.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
            ?: return null
        return ProductInfo(
            product.productId, product.productType, product.title, product.description,
            phase.formattedPrice, phase.priceAmountMicros, phase.priceCurrencyCode
        )
    }

    override fun setDetails(params: BillingFlowParams.Builder, sku: String) {
        // An SKU that was never loaded leaves params untouched.
        val product = details[sku] ?: return
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)
        // The offer token comes from the same first offer that priced the product, so the price
        // shown and the offer bought agree.
        product.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
        params.setProductDetailsParamsList(listOf(productParams.build()))
    }
}
