// Stand-in for the Play Store's in-app billing service and its purchase screen, for Robolectric.
// It answers the billing library's AIDL calls from a catalog it is given, owns no purchase and
// answers every purchase unpaid (USER_CANCELED). Only a test's own call (holdPurchase,
// purchaseAnswer) makes it hold a purchase or answer a purchase with another code.
package com.beltatia.standins

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import com.android.billingclient.api.ProxyBillingActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.util.UUID

class PlayStoreStandIn(private val app: Application) : Binder() {
    private class Product(val sku: String, val type: String, val price: String, val currency: String, val title: String)

    private val catalog = LinkedHashMap<String, Product>()
    /** Purchase data by token, with its type. */
    private val owned = LinkedHashMap<String, Pair<JSONObject, String>>()
    private var pendingBuy: Product? = null

    /** The code (and message) that the purchase screen answers with; with OK the purchase is held in paidState. */
    @Volatile var purchaseAnswer = 1 // USER_CANCELED
    @Volatile var purchaseMessage = ""
    @Volatile var paidState = 0
    /** The code that product queries answer with. */
    @Volatile var detailsAnswer = 0
    val consumedTokens = mutableListOf<String>()

    fun addProduct(sku: String, type: String, price: String, currency: String, title: String) {
        catalog[sku] = Product(sku, type, price, currency, title)
    }

    /** A test's own call: the store holds a purchase of sku (0 purchased, 4 pending); returns its token. */
    @Synchronized
    fun holdPurchase(sku: String, state: Int = 0): String {
        val product = catalog.getValue(sku)
        val token = "token-" + UUID.randomUUID()
        val data = JSONObject()
            .put("orderId", "GPA.${token.takeLast(12)}").put("packageName", app.packageName)
            .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", state).put("purchaseToken", token).put("acknowledged", false)
        owned[token] = data to product.type
        return token
    }

    @Synchronized
    fun isAcknowledged(token: String) = owned[token]?.first?.optBoolean("acknowledged") == true

    /** Makes the billing library's bind to the Play Store reach this service. */
    fun install(): PlayStoreStandIn {
        val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
        val resolveInfo = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
        }
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(component.packageName)
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, resolveInfo)
        shadowOf(app).setComponentNameAndServiceForBindService(component, this)
        return this
    }

    /**
     * The host's part of a purchase: creates the billing library's ProxyBillingActivity that the
     * flow started from activity, and hands it the purchase screen's result. False when no flow
     * was started.
     */
    fun completePurchaseFlow(activity: Activity): Boolean {
        val started = shadowOf(activity).nextStartedActivity ?: return false
        if (started.component?.className != ProxyBillingActivity::class.java.name) return false
        val proxy = Robolectric.buildActivity(ProxyBillingActivity::class.java, started).create().get()
        val result = purchaseScreenResult()
        shadowOf(proxy).callOnActivityResult(100, if (purchaseAnswer == 0) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        return true
    }

    @Synchronized
    private fun purchaseScreenResult(): Intent {
        val result = Intent().putExtra("RESPONSE_CODE", purchaseAnswer).putExtra("DEBUG_MESSAGE", purchaseMessage)
        val product = pendingBuy ?: return result
        pendingBuy = null
        if (purchaseAnswer == 0) {
            val token = holdPurchase(product.sku, paidState)
            result.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", arrayListOf(owned.getValue(token).first.toString()))
            result.putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", arrayListOf(SIGNATURE))
        }
        return result
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == android.os.IBinder.INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        // Both are read only to move past them; this service answers any package, where Play's
        // rejects a package name that is not the caller's.
        data.readInt() // API version
        data.readString() // package name
        val answer: Any = synchronized(this) {
            when (code) {
                1, 10 -> 0 // isBillingSupported: yes
                2, 901 -> details(data.readString()!!, readBundle(data), if (code == 901) readBundle(data) else null)
                8 -> buyIntent(data.readString()!!)
                11 -> purchases(data.readString()!!)
                12 -> consume(data.readString()!!)
                902 -> acknowledge(data.readString()!!)
                else -> return super.onTransact(code, data, reply, flags)
            }
        }
        reply!!.writeNoException()
        if (answer is Int) {
            reply.writeInt(answer)
        } else {
            reply.writeInt(1)
            (answer as Bundle).writeToParcel(reply, 0)
        }
        return true
    }

    private fun readBundle(data: Parcel): Bundle? =
        if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null

    private fun response(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }

    /** Leaves out the SKUs that are not in the catalog, as Play does. */
    private fun details(type: String, skus: Bundle?, extra: Bundle?): Bundle {
        val productFormat = extra?.getString("SKU_DETAILS_RESPONSE_FORMAT") == "PRODUCT_DETAILS"
        val list = skus?.getStringArrayList("ITEM_ID_LIST").orEmpty().mapNotNull { catalog[it] }.filter { it.type == type }
        if (detailsAnswer != 0) return response(detailsAnswer)
        return response(0).apply {
            putStringArrayList("DETAILS_LIST", ArrayList(list.map { (if (productFormat) productJson(it) else skuJson(it)).toString() }))
        }
    }

    private fun micros(product: Product) = BigDecimal(product.price).movePointRight(6).toLong()

    private fun skuJson(product: Product) = JSONObject()
        .put("productId", product.sku).put("type", product.type).put("title", product.title)
        .put("description", product.title).put("price", "${product.price} ${product.currency}")
        .put("price_amount_micros", micros(product)).put("price_currency_code", product.currency)

    private fun productJson(product: Product): JSONObject {
        val price = JSONObject().put("priceAmountMicros", micros(product)).put("priceCurrencyCode", product.currency)
            .put("formattedPrice", "${product.price} ${product.currency}")
        val json = JSONObject().put("productId", product.sku).put("type", product.type).put("title", product.title)
            .put("name", product.title).put("description", product.title)
        return if (product.type == "subs") {
            // Every subscription gets one fixed monthly base plan and offer token, unlike Play,
            // which returns the plans set up for the product.
            val phase = price.put("billingPeriod", "P1M").put("recurrenceMode", 1).put("billingCycleCount", 0)
            json.put("subscriptionOfferDetails", JSONArray().put(
                JSONObject().put("offerIdToken", "offer-${product.sku}").put("basePlanId", "monthly")
                    .put("offerTags", JSONArray()).put("pricingPhases", JSONArray().put(phase))
            ))
        } else {
            json.put("oneTimePurchaseOfferDetails", price)
        }
    }

    private fun buyIntent(sku: String): Bundle {
        val product = catalog[sku] ?: return response(4) // ITEM_UNAVAILABLE
        pendingBuy = product
        val screen = Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
        return response(0).apply {
            // No purchase screen ever runs: completePurchaseFlow supplies its result instead,
            // where Play shows the screen and waits for the user.
            putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    private fun purchases(type: String): Bundle {
        val list = owned.values.filter { it.second == type }.map { it.first }
        // All owned purchases of the type come in one answer without a continuation token, where
        // Play can split a long list into pages.
        return response(0).apply {
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(list.map { it.getString("productId") }))
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(list.map { it.toString() }))
            putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(list.map { SIGNATURE }))
        }
    }

    private fun consume(token: String): Bundle {
        if (owned.remove(token) == null) return response(8) // ITEM_NOT_OWNED
        consumedTokens.add(token)
        return response(0)
    }

    private fun acknowledge(token: String): Bundle {
        val purchase = owned[token] ?: return response(8)
        purchase.first.put("acknowledged", true)
        return response(0)
    }

    companion object {
        private const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
        /** The store holds no signing key: its purchase data carries no real signature. */
        private const val SIGNATURE = "unsigned"
    }
}
