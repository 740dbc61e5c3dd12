/*
 * Verifies one purchase as a chain of ValidateReceiptTask attempts, each posting a freshly built
 * body. A retry schedules the next attempt through RetryHelper under the purchase id. verify wraps
 * the caller's listener so that a settled result resets that id's backoff and reports telemetry,
 * and on acceptance stores the purchase as JSON in SharedPreferences. The stored list is read and
 * rewritten under the instance lock.
 */
package com.beltatia.platform.services.purchases.google.verifier

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.RetryHelper
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry

/**
 * Sends purchases to the receipts verifier, retrying until it settles, and keeps the purchases it
 * accepted.
 */
internal class ReceiptVerifier(
    private val sharedPreferences: SharedPreferences,
    private val server: ReceiptVerifierServer,
    private val deviceId: String,
    private val deviceModel: String,
    var enabledServices: List<String>,
    private val advertisingId: String?,
    private var customPlayerIdProvider: CustomPlayerIdProvider?,
    private val retryHelper: RetryHelper,
    private val payloadBuilder: PayloadBuilder,
    private val purchasesTelemetry: PurchasesTelemetry
) {
    private val gson = Gson()

    interface ReceiptValidatorListener {
        fun onValidReceipt(purchase: PurchaseCompat)

        fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String)
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        customPlayerIdProvider = provider
    }

    @Synchronized
    fun getVerifiedPurchases(): List<PurchaseCompat> {
        // Nothing stored gives an empty list.
        val stored = sharedPreferences.getString(VERIFIED_PURCHASES_KEY, null) ?: return emptyList()
        return gson.fromJson(stored, object : TypeToken<List<PurchaseCompat>>() {}.type)
    }

    @Synchronized
    fun removeAllPurchases() {
        sharedPreferences.edit().remove(VERIFIED_PURCHASES_KEY).apply()
    }

    @Synchronized
    private fun addVerifiedPurchase(purchase: PurchaseCompat) {
        // Keyed by id: storing a purchase already present removes the old entry and appends the
        // new one, so each id appears once, with the latest at the end.
        val purchases = getVerifiedPurchases().filter { it.id != purchase.id } + purchase
        sharedPreferences.edit().putString(VERIFIED_PURCHASES_KEY, gson.toJson(purchases)).apply()
    }

    fun verify(purchase: PurchaseCompat, listener: ReceiptValidatorListener) {
        purchasesTelemetry.prepareRVMetric(purchase.id)
        startTask(purchase, SyncData(), object : ReceiptValidatorListener {
            override fun onValidReceipt(purchase: PurchaseCompat) {
                // Resetting on both outcomes means a later verification of the same id starts
                // again at the shortest wait.
                retryHelper.resetWaitTime(purchase.id)
                purchasesTelemetry.sendRVSuccessMetric(purchase.id)
                addVerifiedPurchase(purchase)
                listener.onValidReceipt(purchase)
            }

            override fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String) {
                retryHelper.resetWaitTime(purchase.id)
                purchasesTelemetry.sendRVErrorMetric(purchase.id, errorMessage)
                listener.onInvalidReceipt(purchase, errorCode, errorMessage)
            }
        })
    }

    private fun startTask(purchase: PurchaseCompat, sync: SyncData, listener: ReceiptValidatorListener) {
        // Rebuilt on each attempt, so the custom player id, payload and enabled services are read
        // anew, and a provider set during retries applies to the next attempt.
        val body = ReceiptVerifierBody(
            purchase.sku, purchase.orderId, purchase.token, purchase.type, purchase.originalJson, purchase.signature,
            deviceId, deviceModel, advertisingId, customPlayerIdProvider?.onCustomPlayerIdRequested(),
            payloadBuilder.build(), enabledServices
        )
        ValidateReceiptTask(server, serverAddress, enabledServices, body, purchase, sync, listener) {
            purchasesTelemetry.increaseRVMetricRetries(purchase.id)
            // Reruns with the task's own purchase, SyncData and listener, so all attempts of one
            // purchase share one SyncData and the wrapped listener, with waits of 1000, 2000, 4000
            // ms and so on up to 64000.
            retryHelper.retryInfinitely(purchase.id) { startTask(this.purchase, this.sync, this.listener) }
        }.startTask()
    }

    companion object {
        private const val VERIFIED_PURCHASES_KEY = "verifiedPurchases"
        private const val RECEIPTS_VERIFIER_URL = "https://receipts-verifier.example"

        /** The system property beltatia.receipts.verifier.url points runs elsewhere. */
        val serverAddress: String
            get() = System.getProperty("beltatia.receipts.verifier.url") ?: RECEIPTS_VERIFIER_URL
    }
}
