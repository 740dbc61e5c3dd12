/*
 * Builds the analytics events for each purchase and restore step and hands them to
 * IAnalyticsManager. A purchase flow is keyed by SKU. onPurchaseStarted opens it with a fresh flow
 * id, every later purchase event for that SKU carries its fields, and events sent with end remove
 * it. The flow map is loaded from SharedPreferences at construction and rewritten there as JSON
 * after every change, under a lock on the map. Until setProductsManager is called, events carry
 * only the SKU and no price or currency.
 */
package com.beltatia.platform.services.purchases.analytics

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import java.util.UUID

/**
 * Turns each purchase and restore step into an analytics event. Every purchase event carries the
 * product's store data and the data of its purchase flow, which is kept in SharedPreferences from
 * the start of the flow to its end, so that a flow survives a restart.
 */
internal class BillingAnalytics(
    private val sharedPreferences: SharedPreferences,
    private val analyticsManager: IAnalyticsManager,
    private val gson: Gson
) {
    /**
     * Gson writes and reads these fields through the stored map. alreadyOwned is the only one that
     * changes after a flow opens.
     */
    private class PurchaseFlow(
        val flowId: String,
        val gameLocation: String,
        val gameProductId: String?,
        var alreadyOwned: Boolean = false
    )

    private var productsManager: ProductsManager? = null
    /**
     * Loaded while the object is built, so flows left open by an earlier process continue with
     * their old flow ids.
     */
    private val flows: MutableMap<String, PurchaseFlow> = loadFlows()

    fun setProductsManager(productsManager: ProductsManager) {
        this.productsManager = productsManager
    }

    fun onPurchaseStarted(sku: String, gameLocation: String, gameProductId: String?) {
        // A new start for the same SKU replaces any open flow, so later events carry the new flow
        // id.
        updateFlows { it[sku] = PurchaseFlow(UUID.randomUUID().toString(), gameLocation, gameProductId) }
        sendPurchaseEvent("purchase_started", sku)
    }

    fun onProductNotLoaded(sku: String) = sendPurchaseEvent("purchase_product_not_loaded", sku, end = true)

    fun onPurchaseCanceled(sku: String) = sendPurchaseEvent("purchase_canceled", sku, end = true)

    fun onPaymentFailed(sku: String, errorCode: Int, errorMessage: String) =
        sendPurchaseEvent("purchase_payment_failed", sku, errorParams(errorCode, errorMessage), end = true)

    fun switchToAlreadyOwnedFlow(sku: String) {
        // If no flow is open for the SKU, nothing changes, but the event is still sent.
        updateFlows { it[sku]?.alreadyOwned = true }
        sendPurchaseEvent("purchase_already_owned", sku)
    }

    /**
     * The game_product_id passed here overrides the flow's value, because extra is added last in
     * sendPurchaseEvent.
     */
    fun onPaymentSucceeded(sku: String, orderId: String, purchaseTime: Long, gameProductId: String?) =
        sendPurchaseEvent(
            "purchase_payment_succeeded", sku,
            mapOf("order_id" to orderId, "purchase_time" to purchaseTime.toString(), "game_product_id" to gameProductId.orEmpty())
        )

    fun onReceiptValidated(purchase: PurchaseCompat) =
        sendPurchaseEvent("purchase_receipt_validated", purchase.sku, purchaseParams(purchase))

    fun onReceiptNotValidated(purchase: PurchaseCompat, errorCode: Int, errorMessage: String) =
        sendPurchaseEvent(
            "purchase_receipt_not_validated", purchase.sku,
            purchaseParams(purchase) + errorParams(errorCode, errorMessage), end = true
        )

    fun onFailedToValidate(purchase: PurchaseCompat, errorCode: Int, errorMessage: String) =
        sendPurchaseEvent(
            "purchase_receipt_failed_to_validate", purchase.sku,
            purchaseParams(purchase) + errorParams(errorCode, errorMessage), end = true
        )

    fun onPurchaseSucceeded(sku: String) = sendPurchaseEvent("purchase_succeeded", sku, end = true)

    /**
     * Unlike the other failure events, this one leaves the flow open.
     */
    fun onConsumeFailed(sku: String, errorCode: Int, errorMessage: String) =
        sendPurchaseEvent("purchase_consume_failed", sku, errorParams(errorCode, errorMessage))

    /**
     * Restore events carry no flow fields; the restore ones take product and purchase data
     * straight from the purchase.
     */
    fun onRestoreRequested() = analyticsManager.sendEvent("restore_requested", emptyMap())

    fun onRestoreReceiptValidated(purchase: PurchaseCompat, isAlreadyOwned: Boolean) =
        sendRestoreEvent("restore_receipt_validated", purchase, isAlreadyOwned)

    fun onRestoreReceiptNotValidated(purchase: PurchaseCompat, isAlreadyOwned: Boolean, errorCode: Int, errorMessage: String) =
        sendRestoreEvent("restore_receipt_not_validated", purchase, isAlreadyOwned, errorParams(errorCode, errorMessage))

    fun onRestoreFailedToValidate(purchase: PurchaseCompat, isAlreadyOwned: Boolean, errorCode: Int, errorMessage: String) =
        sendRestoreEvent("restore_receipt_failed_to_validate", purchase, isAlreadyOwned, errorParams(errorCode, errorMessage))

    fun onRestoreSucceeded(purchase: PurchaseCompat, isAlreadyOwned: Boolean) =
        sendRestoreEvent("restore_succeeded", purchase, isAlreadyOwned)

    fun onRestoreFailed(errorCode: Int, errorMessage: String) =
        analyticsManager.sendEvent("restore_failed", errorParams(errorCode, errorMessage))

    fun onBillingUnavailable(message: String) =
        analyticsManager.sendEvent("billing_unavailable", mapOf("error_message" to message))

    private fun sendRestoreEvent(
        name: String,
        purchase: PurchaseCompat,
        isAlreadyOwned: Boolean,
        extra: Map<String, String> = emptyMap()
    ) = analyticsManager.sendEvent(
        name,
        productParams(purchase.sku) + purchaseParams(purchase) + ("already_owned" to isAlreadyOwned.toString()) + extra
    )

    /** With end, the SKU's flow is over and its data is dropped once this event is sent. */
    private fun sendPurchaseEvent(name: String, sku: String, extra: Map<String, String> = emptyMap(), end: Boolean = false) {
        // The lock is held only for the lookup; the event is built and sent outside it.
        val flow = synchronized(flows) { flows[sku] }
        val flowParams = flow?.let {
            mapOf(
                "flow_id" to it.flowId,
                "game_location" to it.gameLocation,
                "game_product_id" to it.gameProductId.orEmpty(),
                "already_owned" to it.alreadyOwned.toString()
            )
        }.orEmpty()
        // On equal keys, flow fields replace product fields and extra replaces both, e.g. extra's
        // game_product_id replaces the flow's.
        analyticsManager.sendEvent(name, productParams(sku) + flowParams + extra)
        // Removal, and its write to SharedPreferences, happens only when a flow was there.
        if (end && flow != null) updateFlows { it.remove(sku) }
    }

    private fun productParams(sku: String): Map<String, String> {
        // With no products manager, or a SKU it has no info for, the event gets just the SKU.
        val product = productsManager?.getProductInfo(sku) ?: return mapOf("sku" to sku)
        return mapOf(
            "sku" to sku,
            "price" to product.price,
            "price_micros" to product.priceAmountMicros.toString(),
            "currency" to product.currencyCode
        )
    }

    private fun purchaseParams(purchase: PurchaseCompat) =
        mapOf("order_id" to purchase.orderId, "purchase_type" to purchase.type)

    private fun errorParams(errorCode: Int, errorMessage: String) =
        mapOf("error_code" to errorCode.toString(), "error_message" to errorMessage)

    private fun updateFlows(change: (MutableMap<String, PurchaseFlow>) -> Unit) = synchronized(flows) {
        change(flows)
        // The whole map is rewritten after every change; apply() stores it in the background.
        sharedPreferences.edit().putString(PURCHASE_FLOWS_KEY, gson.toJson(flows)).apply()
    }

    /**
     * Missing or unreadable JSON gives an empty map, and the stored flows are dropped.
     */
    private fun loadFlows(): MutableMap<String, PurchaseFlow> = try {
        sharedPreferences.getString(PURCHASE_FLOWS_KEY, null)
            ?.let { gson.fromJson<MutableMap<String, PurchaseFlow>>(it, object : TypeToken<MutableMap<String, PurchaseFlow>>() {}.type) }
            ?: mutableMapOf()
    } catch (e: Exception) {
        mutableMapOf()
    }

    companion object {
        const val PURCHASE_FLOWS_KEY = "BILLING_ANALYTICS_PURCHASE_FLOWS_KEY"
    }
}
