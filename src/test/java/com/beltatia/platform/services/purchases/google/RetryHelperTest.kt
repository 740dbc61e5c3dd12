/*
 * Checks RetryHelper's per-tag backoff by recording the delay of every schedule call instead of
 * waiting it out.
 */
package com.beltatia.platform.services.purchases.google

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class RetryHelperTest {
    @Test
    fun theWaitDoublesPerTagUpToTheMaximumUntilReset() {
        val waits = mutableListOf<Long>()
        val executor = object : ScheduledThreadPoolExecutor(1) {
            override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> {
                waits.add(unit.toMillis(delay))
                // The requested delay is recorded, but an empty task runs at once, so the test
                // never sleeps.
                return super.schedule({}, 0, unit)
            }
        }
        val helper = RetryHelper(executor)
        repeat(8) { helper.retryInfinitely("a") {} }
        helper.retryInfinitely("b") {}
        helper.resetWaitTime("a")
        helper.retryInfinitely("a") {}
        // Eight retries of a reach the 64000 cap twice, b starts fresh at 1000, and a starts at
        // 1000 again after the reset.
        assertEquals(listOf(1000L, 2000, 4000, 8000, 16000, 32000, 64000, 64000, 1000, 1000), waits)
    }
}
