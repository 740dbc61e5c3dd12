/*
 * Holds one timed operation's tags, start time and retry count, all changed in place.
 */
package com.beltatia.platform.services.purchases.telemetry

data class TelemetryMetric(
    val tags: MutableMap<String, String>,
    var initialTimestamp: Long,
    var retries: Int = 0
)
