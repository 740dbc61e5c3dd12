/*
 * Robolectric tests that connect a real BillingClient to a Play Store installed into the test
 * application, then drive the two products managers, PurchaseConsumer and PurchaseAcknowledger
 * against it. setUp registers an in-app product gems and a subscription vip and waits until the
 * client is ready. Each test then polls store or callback state through waitUntil.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.products.ProductDetailsManager
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import com.beltatia.platform.services.purchases.google.products.SkuDetailsManager
import com.beltatia.standins.PlayStoreStandIn
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/** The products managers, the consumer and the acknowledger against the Play Store stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoreClientTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created and installed with the test instance, before setUp builds and connects the client.
     */
    private val store = PlayStoreStandIn(app).install()
    private lateinit var client: BillingClient
    private val retryHelper = RetryHelper(Executors.newScheduledThreadPool(1))

    @Before
    fun setUp() {
        store.addProduct("gems", "inapp", "0.99", "USD", "Gems")
        store.addProduct("vip", "subs", "4.99", "EUR", "VIP")
        // The purchases listener does nothing; these tests check the store and their own callbacks
        // instead.
        client = BillingClient.newBuilder(app).enablePendingPurchases().setListener { _, _ -> }.build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {}
            override fun onBillingServiceDisconnected() {}
        })
        waitUntil { client.isReady }
    }

    /**
     * Billing callbacks are posted to the main looper, which Robolectric runs only when idled, so
     * each poll idles it first. 500 polls 10 ms apart give roughly five seconds before failing.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Asks for gems, vip and nope with one type. Only products of that type that the store knows
     * come back, so nope never does, and the result is added to the manager as a caller would add
     * it.
     */
    private fun load(manager: ProductsManager, type: String): List<ProductInfo> {
        var loaded: List<ProductInfo>? = null
        manager.queryProductDetails(client, type, listOf("gems", "vip", "nope")) { result, list ->
            assertEquals(0, result.responseCode)
            loaded = list
        }
        waitUntil { loaded != null }
        manager.addProducts(loaded!!)
        return loaded!!
    }

    /**
     * Response code 0 is BillingResponseCode.OK, meaning the flow launched with the details
     * setDetails put in.
     */
    private fun launches(manager: ProductsManager, sku: String): Boolean {
        val params = BillingFlowParams.newBuilder()
        manager.setDetails(params, sku)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return client.launchBillingFlow(activity, params.build()).responseCode == 0
    }

    @Test
    fun bothProductsApisLoadOnlyKnownSkusOfTheTypeAndLaunchTheirFlow() {
        for (manager in listOf(SkuDetailsManager(), ProductDetailsManager())) {
            // The subscription's price, 4.99 EUR in micros, is 4.99 × 1,000,000 = 4,990,000, and
            // the store gives VIP as both title and description.
            assertEquals(listOf(ProductInfo("vip", "subs", "VIP", "VIP", "4.99 EUR", 4_990_000, "EUR")), load(manager, "subs"))
            assertEquals(listOf("gems"), load(manager, "inapp").map { it.sku })
            // Order follows loading: vip was added before gems.
            assertEquals(listOf("vip", "gems"), manager.getProductInfoList().map { it.sku })
            assertTrue(launches(manager, "vip"))
            assertTrue(launches(manager, "gems"))
        }
    }

    private fun purchase(sku: String, token: String) =
        PurchaseCompat(sku, token, "GPA.1", token, "sig", "{}", 0, 0, "inapp", false, "USD", null)

    @Test
    fun consumablesAreConsumedAndOthersOnlyFinished() {
        val events = mutableListOf<String>()
        val analytics = BillingAnalytics(app.getSharedPreferences("t", 0), object : IAnalyticsManager {
            override fun sendEvent(name: String, parameters: Map<String, String>) { events.add(name) }
        }, Gson())
        // Only gems is listed as consumable, so vip is finished without being consumed.
        val consumer = PurchaseConsumer(listOf("gems"), analytics, PurchasedProductsManager(), retryHelper)
        consumer.setBillingClient(client)
        val gemsToken = store.holdPurchase("gems")
        val vipToken = store.holdPurchase("vip")
        var finished = 0
        consumer.consumeProduct(purchase("gems", gemsToken)) { finished++ }
        consumer.consumeProduct(purchase("vip", vipToken)) { finished++ }
        waitUntil { finished == 2 }
        // Both callbacks ran, but only the gems token reached the store's consumed list.
        assertEquals(listOf(gemsToken), store.consumedTokens)
        // Consuming the same gems token again must fail: the test waits for the failure event and
        // checks that the callback does not run a third time.
        consumer.consumeProduct(purchase("gems", gemsToken)) { finished++ }
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("purchase_consume_failed"), events)
        assertEquals(2, finished)
    }

    @Test
    fun unacknowledgedPurchasesAreAcknowledged() {
        val acknowledger = PurchaseAcknowledger(retryHelper)
        acknowledger.setBillingClient(client)
        val token = store.holdPurchase("vip")
        // The held vip purchase starts unacknowledged, so the wait below shows that acknowledge
        // reached the store.
        assertFalse(store.isAcknowledged(token))
        acknowledger.acknowledge(purchase("vip", token))
        waitUntil { store.isAcknowledged(token) }
    }
}
