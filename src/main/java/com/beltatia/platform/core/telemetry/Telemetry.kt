/*
 * Keeps named histograms in memory and counts each observation, per tag set, into a bucket or an
 * overflow slot. createHistogram must run before observeHistogram for the same name, or the
 * observations are dropped, and getBucketCounts reads the counts back. All three methods are
 * synchronized on the instance, so the histogram map and every count map are only touched under
 * that lock.
 */
package com.beltatia.platform.core.telemetry

/**
 * Histograms kept in memory: each observation is counted into the first bucket whose upper bound
 * holds it, or into the overflow count past the last bucket, apart for each tag set.
 */
class Telemetry {
    private class Histogram(val description: String, val unit: String, val buckets: List<Double>) {
        val counts = mutableMapOf<Map<String, String>, LongArray>()
    }

    private val histograms = mutableMapOf<String, Histogram>()

    /** Creating a histogram that exists already keeps the one there and its counts. */
    @Synchronized
    fun createHistogram(name: String, description: String, unit: String, buckets: List<Double>) {
        // Bounds are sorted here, so in observeHistogram indexOfFirst always finds the smallest
        // bound that holds the value.
        histograms.getOrPut(name) { Histogram(description, unit, buckets.sorted()) }
    }

    /** An observation of a histogram that was never created is dropped. */
    @Synchronized
    fun observeHistogram(name: String, value: Double, tags: Map<String, String>) {
        val histogram = histograms[name] ?: return
        // The tags are copied, so a caller who later changes its own map doesn't change the key
        // that the counts sit under.
        val counts = histogram.counts.getOrPut(tags.toMap()) { LongArray(histogram.buckets.size + 1) }
        // Bounds are inclusive. With buckets [1, 5, 10], the value 5 goes to index 1, 0.5 to index
        // 0, and 11 finds nothing (-1), so it goes to the overflow slot at index 3.
        val index = histogram.buckets.indexOfFirst { value <= it }
        counts[if (index < 0) histogram.buckets.size else index]++
    }

    /** The counts per bucket, overflow last, of one tag set; null when nothing was counted there. */
    @Synchronized
    fun getBucketCounts(name: String, tags: Map<String, String>): List<Long>? =
        histograms[name]?.counts?.get(tags)?.toList()
}
