/*
 * Holds billing configuration: context, analytics manager, listener and device id as constructor
 * values, plus a string-keyed property map and internal typed fields that the builder sets and the
 * factory reads. The products and consumables getters read the map with safe casts, so each falls
 * back to an empty list when its key is absent or holds a value that is not a list.
 */
package com.beltatia.platform.services.purchases

import android.content.Context

import com.beltatia.platform.services.analytics.IAnalyticsManager

import java.util.HashMap

import kotlin.collections.emptyList

class BillingManagerSettings(
    val context: Context,
    val analyticsManager: IAnalyticsManager,
    var billingListener: BillingListener,
    val deviceId: String
) {

    private val properties = HashMap<String, Any>()

    fun putProperty(key: String, value: Any) {
        properties[key] = value
    }

    fun getProperty(key: String): Any? {
        return properties[key]
    }

    val publicKey: String?
        get() = properties[PUBLIC_KEY] as String?

    @Suppress("UNCHECKED_CAST")
    val products: List<String>
        get() = (properties[PRODUCTS_KEY] as? List<String>) ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val consumables: List<String>
        get() = (properties[CONSUMABLES_KEY] as? List<String>) ?: emptyList()

    /**
     * Defaults to GOOGLE, so build works even without withGoogle.
     */
    internal var type: BillingManagerType = BillingManagerType.GOOGLE

    internal var enabledServices: List<String> = emptyList()

    /**
     * Stays EMPTY unless withPayloadBuilder replaces it.
     */
    internal var payloadBuilder: PayloadBuilder = PayloadBuilder.EMPTY

    companion object {
        const val PRODUCTS_KEY = "productsKey"
        const val CONSUMABLES_KEY = "consumablesKey"
        const val PUBLIC_KEY = "publicKey"

        const val CUSTOM_PLAYER_ID_PROVIDER = "customPlayerIdProvider"
    }
}
