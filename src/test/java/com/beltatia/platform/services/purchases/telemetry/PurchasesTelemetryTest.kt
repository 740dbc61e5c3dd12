/*
 * Checks Telemetry's histograms and the RV retry counting that PurchasesTelemetry keeps on top of
 * them. The first test traces values into buckets per tag set. The second shows that retries one
 * instance saves to shared preferences are read back by a later instance, and that unreadable
 * saved data is replaced by an empty object.
 */
package com.beltatia.platform.services.purchases.telemetry

import com.beltatia.platform.core.telemetry.Telemetry
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchasesTelemetryTest {
    /**
     * Robolectric gives each test a fresh application, so this store starts empty in every test.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("telemetry", 0)

    @Test
    fun histogramsCountEachObservationIntoItsBucketPerTagSet() {
        val telemetry = Telemetry()
        // Observed before the histogram exists; the null asserted for the empty tag set shows the
        // value is not kept.
        telemetry.observeHistogram("h", 1.0, emptyMap())
        // Bounds are given out of order, yet the counts come back as up to 10, up to 100 and above
        // 100: the bounds are sorted and one overflow bucket is added.
        telemetry.createHistogram("h", "d", "ms", listOf(100.0, 10.0))
        // Traced: 5 and 10 land in the first bucket, since a value equal to a bound counts there;
        // 50 lands in the second and 1000 in the overflow, giving 2, 1, 1.
        listOf(5.0, 10.0, 50.0, 1000.0).forEach { telemetry.observeHistogram("h", it, mapOf("k" to "a")) }
        telemetry.observeHistogram("h", 5.0, mapOf("k" to "b"))
        // Creating the histogram again with one bound changes nothing: the counts still have three
        // buckets.
        telemetry.createHistogram("h", "d", "ms", listOf(1.0))
        assertEquals(listOf(2L, 1, 1), telemetry.getBucketCounts("h", mapOf("k" to "a")))
        assertEquals(listOf(1L, 0, 0), telemetry.getBucketCounts("h", mapOf("k" to "b")))
        assertNull(telemetry.getBucketCounts("h", emptyMap()))
    }

    /**
     * Sums all buckets, so it counts every observation for exactly that tag set; null when none
     * was made.
     */
    private fun rvCount(telemetry: Telemetry, tags: Map<String, String>) =
        telemetry.getBucketCounts(PurchasesTelemetry.RV_REQUEST_DURATION_METRIC, tags)?.sum()

    @Test
    fun retriesSurviveANewInstanceAndBadDataIsReset() {
        PurchasesTelemetry(Telemetry(), prefs, Gson()).apply {
            prepareRVMetric("t1")
            repeat(6) { increaseRVMetricRetries("t1") }
        }
        // A new instance reads the six saved retries, which the error metric reports in the 5-9
        // bucket.
        val telemetry = Telemetry()
        PurchasesTelemetry(telemetry, prefs, Gson()).apply {
            setupTelemetry()
            sendRVErrorMetric("t1", "timeout")
        }
        assertEquals(1L, rvCount(telemetry, mapOf("success" to "false", "error_reason" to "timeout", "retry_attempts" to "5-9")))

        // setupTelemetry must cope with this value: it overwrites it with an empty object, and t1
        // then counts 0 retries.
        prefs.edit().putString(PurchasesTelemetry.METRICS_DATA_KEY, "{not json").commit()
        val afterReset = Telemetry()
        PurchasesTelemetry(afterReset, prefs, Gson()).apply {
            setupTelemetry()
            sendRVSuccessMetric("t1")
        }
        assertEquals("{}", prefs.getString(PurchasesTelemetry.METRICS_DATA_KEY, null))
        assertEquals(1L, rvCount(afterReset, mapOf("success" to "true", "retry_attempts" to "0")))
    }
}
