/*
 * Times three purchase operations (product loading, receipt verifier requests and the purchase
 * flow) and reports each elapsed time to a histogram on the injected Telemetry. A prepare call
 * puts an entry with the current time into one in-memory map, keyed by a fixed identifier, a
 * transaction id or a SKU. An increase call bumps that entry's retry count, and a send call
 * replaces its tags and observes the milliseconds since the start. Receipt and purchase-flow
 * prepares and retries write the whole map as JSON to SharedPreferences, and construction reloads
 * it from there. setupTelemetry registers the histograms that the send methods observe into.
 */
package com.beltatia.platform.services.purchases.telemetry

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.services.purchases.PurchaseErrorType

/**
 * Telemetry receives the observations, while sharedPreferences and gson keep metric state across
 * restarts.
 */
class PurchasesTelemetry(
    private val telemetry: Telemetry,
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson
) {
    /**
     * One shared map holds all three kinds of entry, and loadMetricsCache replaces it as a whole.
     */
    private var metrics = mutableMapOf<String, TelemetryMetric>()

    init {
        // Runs at construction, so entries saved before a restart keep their start time and
        // retries.
        loadMetricsCache()
    }

    fun setupTelemetry() {
        // Bucket bounds are in milliseconds; the product-load and receipt-verifier histograms
        // share these, while the purchase flow uses bounds reaching 1,000,000 ms.
        val skuDurationBuckets = listOf(
            10.0, 25.0, 50.0, 100.0, 200.0, 300.0, 400.0, 500.0, 600.0, 700.0, 800.0, 900.0, 1000.0,
            1100.0, 1200.0, 1300.0, 1400.0, 1500.0, 2000.0, 2500.0, 3000.0, 5000.0, 7500.0, 10000.0
        )
        val purchaseDurationBuckets = listOf(
            1000.0, 2000.0, 3000.0, 5000.0, 10000.0,
            15000.0, 25000.0, 50000.0, 75000.0, 100000.0, 200000.0, 300000.0, 400000.0, 500000.0, 1000000.0
        )

        telemetry.createHistogram(
            SKU_LOAD_DURATION_METRIC,
            "Latency for fetching products from the Apple/Google stores",
            "ms",
            buckets = skuDurationBuckets
        )
        telemetry.createHistogram(
            RV_REQUEST_DURATION_METRIC,
            "Latency for calls to Receipts Verifier",
            "ms",
            buckets = skuDurationBuckets
        )
        telemetry.createHistogram(
            PURCHASE_FLOW_DURATION_METRIC,
            "Duration from activating the Buy button to a purchase result",
            "ms",
            buckets = purchaseDurationBuckets
        )
    }

    fun prepareLoadProductMetric() {
        // This entry is not saved here; it reaches SharedPreferences only when a later receipt or
        // purchase-flow call saves the whole map.
        metrics[LOAD_SKUS_METRIC_IDENTIFIER] = TelemetryMetric(
            mutableMapOf(),
            System.currentTimeMillis(),
            0
        )
    }

    fun increaseLoadProductMetricRetries() {
        // Without a prior prepare call, the retry is dropped.
        val metric = metrics[LOAD_SKUS_METRIC_IDENTIFIER] ?: return
        metric.retries++
    }

    fun sendLoadProductSuccessMetric(skuCount: Int) {
        sendLoadProductMetric(
            mapOf(
                "success" to true.toString(),
                "invalid_skus_count" to reduceNumberCardinality(skuCount)
            )
        )
    }

    fun sendLoadProductErrorMetric(errorMessage: String, skuCount: Int) {
        sendLoadProductMetric(
            mapOf(
                "success" to false.toString(),
                "invalid_skus_count" to reduceNumberCardinality(skuCount),
                "error_reason" to errorMessage
            )
        )
    }

    private fun sendLoadProductMetric(tags: Map<String, String>) {
        // With no prepared entry, a fresh one stamped now is used, so the observed duration is
        // close to 0 ms.
        val metric = metrics[LOAD_SKUS_METRIC_IDENTIFIER] ?: TelemetryMetric(
            mutableMapOf(),
            System.currentTimeMillis(),
            0
        )
        // Clearing stops tags from an earlier send carrying over; the entry stays in the map, so a
        // second send without a new prepare measures from the same start.
        metric.tags.clear()
        metric.tags.putAll(tags)
        // Set after putAll, so it wins over any retry_attempts tag passed in; 6 retries become
        // "5-9".
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)
        sendMetric(SKU_LOAD_DURATION_METRIC, metric)
    }

    fun prepareRVMetric(transactionId: String) {
        // An existing entry's retry count is kept, so re-preparing the same transaction restarts
        // the timer but keeps the count.
        val currentRetries = metrics[transactionId]?.retries ?: 0
        metrics[transactionId] = TelemetryMetric(
            mutableMapOf(),
            System.currentTimeMillis(),
            currentRetries
        )
        saveMetricsCache()
    }

    fun increaseRVMetricRetries(transactionId: String) {
        val metric = metrics[transactionId] ?: return
        metric.retries++
        saveMetricsCache()
    }

    fun sendRVSuccessMetric(transactionId: String) {
        sendRVMetric(transactionId, mapOf("success" to true.toString()))
    }

    fun sendRVErrorMetric(transactionId: String, errorMessage: String) {
        sendRVMetric(
            transactionId, mapOf(
                "success" to false.toString(),
                "error_reason" to errorMessage
            )
        )
    }

    private fun sendRVMetric(transactionId: String, tags: Map<String, String>) {
        val metric = metrics[transactionId] ?: TelemetryMetric(
            mutableMapOf(),
            System.currentTimeMillis(),
            0
        )
        metric.tags.clear()
        metric.tags.putAll(tags)
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)
        sendMetric(RV_REQUEST_DURATION_METRIC, metric)
    }

    fun preparePurchaseFlowMetric(sku: String) {
        // Unlike prepareRVMetric, this resets retries to 0 on every prepare.
        metrics[sku] = TelemetryMetric(mutableMapOf(), System.currentTimeMillis(), 0)
        saveMetricsCache()
    }

    fun increasePurchaseFlowMetricRetries(sku: String) {
        val metric = metrics[sku] ?: return
        metric.retries++
        saveMetricsCache()
    }

    fun sendPurchaseFlowSuccessMetric(sku: String) {
        sendPurchaseFlowMetric(sku, mapOf("success" to true.toString()))
    }

    fun sendPurchaseFlowErrorMetric(sku: String, errorMessage: String) {
        // errorMessage must be the exact name of a PurchaseErrorType constant, because valueOf
        // throws IllegalArgumentException otherwise.
        sendPurchaseFlowMetric(
            sku,
            mapOf(
                "success" to false.toString(),
                "error_reason" to getPurchaseFlowErrorMessage(PurchaseErrorType.valueOf(errorMessage))
            )
        )
    }

    private fun sendPurchaseFlowMetric(sku: String, tags: Map<String, String>) {
        val metric = metrics[sku] ?: TelemetryMetric(
            mutableMapOf(),
            System.currentTimeMillis(),
            0
        )
        metric.tags.clear()
        metric.tags.putAll(tags)
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)
        sendMetric(PURCHASE_FLOW_DURATION_METRIC, metric)
    }

    private fun sendMetric(metricName: String, metric: TelemetryMetric) {
        // Elapsed wall-clock time: an entry stamped at 1,000 and sent at 3,500 is observed as
        // 2,500.0 ms.
        telemetry.observeHistogram(
            metricName,
            (System.currentTimeMillis() - metric.initialTimestamp).toDouble(),
            metric.tags
        )
    }

    /**
     * The four named types get fixed values and every other type becomes "PaymentFailed", so
     * error_reason takes at most five values here.
     */
    private fun getPurchaseFlowErrorMessage(errorName: PurchaseErrorType): String = when (errorName) {
        PurchaseErrorType.USER_CANCELED -> "UserCancelled"
        PurchaseErrorType.PURCHASE_PENDING -> "PurchasePending"
        PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE -> "ReceiptValidationFailed"
        PurchaseErrorType.RECEIPT_INVALID -> "InvalidReceipt"
        else -> "PaymentFailed"
    }

    // Groups counts into ranges to keep the number of distinct tag values low: 7 becomes "5-9",
    // while 0 to 4 are kept exact.
    private fun reduceNumberCardinality(input: Int): String = when (input) {
        in 0..4 -> input.toString()
        in 5..9 -> "5-9"
        in 10..19 -> "10-19"
        in 20..49 -> "20-49"
        in 50..99 -> "50-99"
        else -> "100+"
    }

    private fun loadMetricsCache() {
        try {
            // TypeToken keeps the generic map type, so Gson builds TelemetryMetric values rather
            // than untyped maps.
            val typeToken = object : TypeToken<MutableMap<String, TelemetryMetric>>() {}.type
            val savedPurchaseFlowDataString = sharedPreferences.getString(
                METRICS_DATA_KEY,
                ""
            )
            metrics = gson.fromJson(savedPurchaseFlowDataString, typeToken)
        } catch (ex: Exception) {
            // On any exception, the stored data is dropped and overwritten with an empty map.
            metrics = mutableMapOf()
            saveMetricsCache()
        }
    }

    private fun saveMetricsCache() {
        sharedPreferences.edit().run {
            // Saves a toMap snapshot of all entries, and apply() writes asynchronously without
            // blocking the caller.
            putString(METRICS_DATA_KEY, gson.toJson(metrics.toMap()))
            apply()
        }
    }

    companion object {
        const val SKU_LOAD_DURATION_METRIC =
            "wildlife.platform.sdk.purchases.sku.load_duration"
        const val RV_REQUEST_DURATION_METRIC =
            "wildlife.platform.sdk.purchases.receipts_verifier.request_duration"
        const val PURCHASE_FLOW_DURATION_METRIC =
            "wildlife.platform.sdk.purchases.flow_duration"
        /**
         * SharedPreferences key under which the JSON of the metrics map is stored.
         */
        const val METRICS_DATA_KEY = "PURCHASES_TELEMETRY_DATA_KEY"
        /**
         * Only one product-load entry exists under this key, so a second prepare replaces the
         * first one's start time and retries.
         */
        const val LOAD_SKUS_METRIC_IDENTIFIER = "LOAD_SKUS"
    }
}
