/*
 * Pairs the SKU that failed with its error type and message.
 */
package com.beltatia.platform.services.purchases

data class PurchaseErrorResult(val sku: String, val type: PurchaseErrorType, val message: String)
