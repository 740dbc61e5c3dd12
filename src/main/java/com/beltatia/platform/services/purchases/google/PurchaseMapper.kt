/*
 * Converts a Play Billing Purchase into a PurchaseCompat. Only the first product is kept as the
 * SKU. A missing orderId becomes an empty string. The currency, type and game product id come from
 * the caller and are stored as given. Both id and token hold the purchase token.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.Purchase
import org.json.JSONObject

internal object PurchaseMapper {
    /**
     * Null for a purchase that names no product. The id is the purchase token, which Play keeps
     * unique per purchase; the state is Play's raw value from the purchase data.
     */
    fun mapToDomain(purchase: Purchase, currencyCode: String, type: String, gameProductId: String?): PurchaseCompat? {
        val sku = purchase.products.firstOrNull() ?: return null
        return PurchaseCompat(
            sku = sku,
            id = purchase.purchaseToken,
            orderId = purchase.orderId ?: "",
            token = purchase.purchaseToken,
            signature = purchase.signature,
            originalJson = purchase.originalJson,
            purchaseState = JSONObject(purchase.originalJson).optInt("purchaseState", 0),
            purchaseTime = purchase.purchaseTime,
            type = type,
            isAcknowledged = purchase.isAcknowledged,
            currencyCode = currencyCode,
            gameProductId = gameProductId
        )
    }
}
