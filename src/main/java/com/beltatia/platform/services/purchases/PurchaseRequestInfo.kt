/*
 * Records which SKU a purchase request is for and whether it is a subscription.
 */
package com.beltatia.platform.services.purchases

data class PurchaseRequestInfo(val sku: String, val isSubscription: Boolean)
