/*
 * Implements BillingListener by turning each callback into a map, serializing it with Gson and
 * passing the JSON string to UnitySendMessage. That call reaches the method of the same name on
 * the game object GAME_OBJECT. toMessage builds one shared purchase shape, used both for a single
 * verification and for each item of a restore.
 */
package com.beltatia.platform_unity.services.purchases

import com.google.gson.Gson
import com.unity3d.player.UnityPlayer
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.google.PurchaseCompat

/**
 * Sends every billing callback to the game's object GAME_OBJECT, each as JSON (see the README).
 */
internal class UnityBillingListener : BillingListener {
    private val gson = Gson()

    /**
     * The error goes out both as the enum name and as its numeric code, so the game can match on
     * either.
     */
    override fun onPurchaseError(result: PurchaseErrorResult) = send(
        "OnPurchaseError",
        mapOf("sku" to result.sku, "error" to result.type.name, "errorCode" to result.type.errorCode, "message" to result.message)
    )

    override fun onPaymentOk(sku: String, orderId: String) = send("OnPaymentOk", mapOf("sku" to sku, "orderId" to orderId))

    override fun onPurchaseVerified(purchase: PurchaseCompat) = send("OnPurchaseVerified", toMessage(purchase))

    override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseCompat>) = send(
        "OnPurchasesRestoreFinished",
        mapOf("success" to success, "purchases" to purchases.map { toMessage(it) })
    )

    override fun onPurchasesDisabled(message: String) = send("OnPurchasesDisabled", mapOf("message" to message))

    override fun onProductsUpdateFinished(notLoadedSkus: List<String>) =
        send("OnProductsUpdateFinished", mapOf("notLoadedSkus" to notLoadedSkus))

    override fun onProductsUpdateFailed(message: String) = send("OnProductsUpdateFailed", mapOf("message" to message))

    private fun toMessage(purchase: PurchaseCompat) = mapOf(
        "sku" to purchase.sku,
        "orderId" to purchase.orderId,
        "token" to purchase.token,
        "type" to purchase.type,
        "purchaseTime" to purchase.purchaseTime,
        "subscriptionExpireTime" to purchase.subscriptionExpireTime,
        "freeTrial" to purchase.freeTrial
    )

    private fun send(method: String, message: Map<String, Any>) {
        // UnitySendMessage takes only a string argument, which is why every payload goes as JSON.
        // Method names must match the game object's methods exactly, or the message finds no
        // receiver.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, gson.toJson(message))
    }

    companion object {
        /**
         * UnitySendMessage looks the object up by this name, so it must match the object in the
         * game's scene.
         */
        const val GAME_OBJECT = "BillingWrapper"
    }
}
