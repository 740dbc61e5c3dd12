/*
 * Schedules one delayed run of a block per call, keeping each tag's delay in a concurrent map so
 * that tags back off independently across threads. Each call lengthens that tag's next delay, and
 * resetWaitTime drops it so the next call starts at INITIAL_WAIT_MS again.
 */
package com.beltatia.platform.services.purchases.google

import com.tfg.libs.core.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Schedules retries with a wait per tag that doubles on each retry, up to MAX_WAIT_MS, until the
 * tag is reset.
 */
internal class RetryHelper(private val executor: ScheduledExecutorService) {
    private val waitTimes = ConcurrentHashMap<String, Long>()

    fun resetWaitTime(tag: String) {
        waitTimes.remove(tag)
    }

    fun retryInfinitely(tag: String, block: () -> Unit) {
        // An absent tag gets 1000 ms, and a present one doubles under the cap: 32000 becomes
        // 64000, and 64000 stays 64000.
        val wait = waitTimes.merge(tag, INITIAL_WAIT_MS) { last, _ -> minOf(last * 2, MAX_WAIT_MS) }!!
        Logger.log(this, "Retrying $tag in $wait ms")
        executor.schedule({
            try {
                block()
            } catch (e: Exception) {
                // A failing block is only logged, and nothing here schedules another run for it.
                Logger.warn(this, e)
            }
        }, wait, TimeUnit.MILLISECONDS)
    }

    companion object {
        const val INITIAL_WAIT_MS = 1000L
        const val MAX_WAIT_MS = 64000L
    }
}
