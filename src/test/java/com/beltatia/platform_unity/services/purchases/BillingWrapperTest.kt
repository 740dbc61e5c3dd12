package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import android.os.Looper
import com.beltatia.standins.PlayStoreStandIn
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingWrapperTest {
    private lateinit var store: PlayStoreStandIn
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        store = PlayStoreStandIn(RuntimeEnvironment.getApplication()).install()
        store.addProduct("gems", "inapp", "0.99", "USD", "Gems")
        store.addProduct("vip", "subs", "4.99", "USD", "VIP")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.messages.clear()
    }

    @After
    fun tearDown() {
        BillingWrapper.instance = null
    }

    private fun waitForMessage(method: String): String {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            UnityPlayer.messages.firstOrNull { it.method == method }?.let { return it.message }
            Thread.sleep(10)
        }
        throw AssertionError("no $method; got ${UnityPlayer.messages}")
    }

    @Test
    fun initLoadsProducts() {
        BillingWrapper.init(activity, arrayOf("gems", "vip", "missing"), arrayOf("gems"), arrayOf(), emptyMap(), true, "device-1")
        assertEquals("{\"notLoadedSkus\":[\"missing\"]}", waitForMessage("OnProductsUpdateFinished"))
        assertEquals(
            "gems;inapp;Gems;Gems;0.99 USD;990000;USD|vip;subs;VIP;VIP;4.99 USD;4990000;USD",
            BillingWrapper.getProductsList()
        )
    }
}
