/*
 * Requests the device token through Firebase messaging, backed by InstanceIdStandIn, and checks
 * what reaches the callback. With Firebase started, exactly one token arrives, and a second
 * request gives the same one; without Firebase the callback is never called.
 */
package com.beltatia.platform_unity.services.androidnotifications

import android.os.Looper
import com.beltatia.standins.InstanceIdStandIn
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DeviceTokenRetrieverTest {
    /**
     * The callback may add to this list off the test thread while the poll reads it.
     */
    private val tokens = CopyOnWriteArrayList<String>()

    @After
    fun tearDown() {
        // Both singletons are reset, or one test's retriever and Firebase app would carry into the
        // next.
        DeviceTokenRetriever.mInstance = null
        FirebaseApp.clearInstancesForTest()
    }

    private fun updateToken(): List<String> {
        val retriever = DeviceTokenRetriever.getDeviceTokenRetrieverImpl(RuntimeEnvironment.getApplication())
        retriever.setTokenRetrievedCallback { tokens.add(it) }
        retriever.updateDeviceToken()
        // Polls up to 100 times, 20 ms apart (about two seconds), idling the main looper each
        // time. The token arrives asynchronously and its callback may be posted there. The poll
        // returns as soon as any token has arrived.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (tokens.isNotEmpty()) return tokens
            Thread.sleep(20)
        }
        return tokens
    }

    @Test
    fun tokenReachesTheCallbackAndStaysTheSame() {
        InstanceIdStandIn.startFirebase(RuntimeEnvironment.getApplication(), "1:1234:android:abcd", "1234")
        val first = updateToken().single()
        // Cleared so that single() on the second request sees only that request's token.
        tokens.clear()
        assertEquals(first, updateToken().single())
    }

    @Test
    fun withoutFirebaseTheCallbackIsNotCalled() {
        assertTrue(updateToken().isEmpty())
    }
}
