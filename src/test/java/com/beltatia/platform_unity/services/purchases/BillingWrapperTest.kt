/*
 * Runs BillingWrapper against PlayStoreStandIn, which answers the billing library in process, and
 * ServerStandIn, a local verifier and analytics server. It checks the JSON messages the wrapper
 * sends Unity. Tests init with gems and vip. await then idles the main looper, answers any
 * purchase screen and polls UnityPlayer.messages for the expected method. The store cancels every
 * purchase unless a test sets purchaseAnswer, and the server refuses every receipt, so paid
 * purchases and restores end in errors.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import android.os.Looper
import com.beltatia.standins.PlayStoreStandIn
import com.beltatia.standins.ServerStandIn
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingWrapperTest {
    /**
     * Installed when the test object is built, so the wrapper's bind reaches this store.
     */
    private val store = PlayStoreStandIn(RuntimeEnvironment.getApplication()).install()
    /**
     * Sets the system properties for both server addresses before any request is made.
     */
    private val server = ServerStandIn().pointAtThis()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        store.addProduct("gems", "inapp", "0.99", "USD", "Gems")
        store.addProduct("vip", "subs", "4.99", "USD", "VIP")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // UnityPlayer.messages is shared by all tests, so earlier messages are dropped.
        UnityPlayer.messages.clear()
    }

    @After
    fun tearDown() {
        // The wrapper keeps one shared instance; without this reset, the next test's init would
        // find the old one.
        BillingWrapper.instance = null
        server.close()
    }

    private fun init(vararg products: String) =
        BillingWrapper.init(activity, arrayOf(*products), arrayOf("gems"), arrayOf("rewards"), emptyMap(), true, "device-1")

    /** Plays the host until Unity gets a message for method, and takes that message. */
    private fun await(method: String, timeoutMs: Long = 10_000): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Each pass also completes any purchase screen the wrapper started, so buy flows
            // finish inside the wait.
            store.completePurchaseFlow(activity)
            UnityPlayer.messages.firstOrNull { it.method == method }?.let {
                // The message is removed, so a later await for the same method waits for a new
                // one.
                UnityPlayer.messages.remove(it)
                return it.message
            }
            Thread.sleep(10)
        }
        throw AssertionError("no $method; got ${UnityPlayer.messages}")
    }

    private fun initialized() {
        init("gems", "vip")
        await("OnProductsUpdateFinished")
    }

    @Test
    fun initLoadsProductsAndASecondInitUpdatesTheLists() {
        init("gems", "vip", "missing")
        // "missing" is not in the store's catalog, so it is the one SKU reported as not loaded.
        assertEquals("{\"notLoadedSkus\":[\"missing\"]}", await("OnProductsUpdateFinished"))
        // A second init with only gems loads everything it asks for, so none is reported missing.
        init("gems")
        assertEquals("{\"notLoadedSkus\":[]}", await("OnProductsUpdateFinished"))
    }

    @Test
    fun requestProductsAndReadThemBack() {
        initialized()
        BillingWrapper.requestProducts()
        await("OnProductsUpdateFinished")
        // Fields are joined by ; and products by |. The name appears twice, and the micros value
        // is the price times a million (0.99 gives 990000).
        assertEquals("gems;inapp;Gems;Gems;0.99 USD;990000;USD|vip;subs;VIP;VIP;4.99 USD;4990000;USD", BillingWrapper.getProductsList())
    }

    @Test
    fun buyProductUnknownIsNotLoadedAndKnownComesBackCanceled() {
        initialized()
        BillingWrapper.buyProduct(activity, "nothere", "shop")
        // An unknown SKU fails in the wrapper without reaching the store.
        assertTrue(await("OnPurchaseError").contains("\"error\":\"PRODUCT_NOT_LOADED\""))
        BillingWrapper.buyProduct(activity, "gems", "shop")
        // A known SKU reaches the store, which cancels by default.
        assertTrue(await("OnPurchaseError").contains("{\"sku\":\"gems\",\"error\":\"USER_CANCELED\""))
    }

    @Test
    fun buySubscriptionWithAndWithoutAnIdToReplace() {
        initialized()
        BillingWrapper.buySubscription(activity, "vip", "shop", null)
        // With or without a subscription to replace, the flow reaches the store and comes back
        // canceled.
        assertTrue(await("OnPurchaseError").contains("{\"sku\":\"vip\",\"error\":\"USER_CANCELED\""))
        BillingWrapper.buySubscription(activity, "vip", "shop", "vip")
        assertTrue(await("OnPurchaseError").contains("{\"sku\":\"vip\",\"error\":\"USER_CANCELED\""))
    }

    @Test
    fun restoreFinishesWithTheOwnedList() {
        initialized()
        BillingWrapper.restorePurchases()
        // The store owns nothing, so the restore succeeds with an empty list.
        assertEquals("{\"success\":true,\"purchases\":[]}", await("OnPurchasesRestoreFinished"))
    }

    @Test
    fun finishTransactionWithoutAStoredPurchaseDoesNothing() {
        initialized()
        BillingWrapper.finishTransaction("gems", false)
        // The wait gives any background work time to run; afterwards no Unity message and no
        // success event may have appeared.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(UnityPlayer.messages.isEmpty())
        assertTrue(server.events.none { "purchase_succeeded" in it })
    }

    @Test
    fun aPaidPurchaseIsRefusedByTheVerifierWithPlayerIdAndPayloadInTheBody() {
        initialized()
        BillingWrapper.setCustomPlayerId("player-9")
        BillingWrapper.setCustomPayload(mapOf("__wildlife_platform_productid" to "pack-7"))
        // With answer 0 the store returns a purchased item. Unity first gets OnPaymentOk, then
        // RECEIPT_INVALID once the server refuses the receipt.
        store.purchaseAnswer = 0
        BillingWrapper.buyProduct(activity, "gems", "shop")
        assertTrue(await("OnPaymentOk").startsWith("{\"sku\":\"gems\",\"orderId\":\"GPA."))
        assertTrue(await("OnPurchaseError").contains("\"error\":\"RECEIPT_INVALID\""))
        val body = server.receipts.single()
        assertTrue(body, "\"customPlayerId\":\"player-9\"" in body && "\"payload\":{\"__wildlife_platform_productid\":\"pack-7\"}" in body)
        // Analytics events are delivered off the caller's thread, so the event may land after the error.
        val refused = { server.events.any { "purchase_receipt_not_validated" in it && "\"game_product_id\":\"pack-7\"" in it } }
        val deadline = System.currentTimeMillis() + 10_000
        while (!refused() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(refused())
    }

    @Test
    fun aRestoreWithARefusedReceiptFails() {
        initialized()
        // The held vip purchase goes to the verifier on restore; the refusal makes the restore
        // fail with an empty list.
        store.holdPurchase("vip")
        BillingWrapper.restorePurchases()
        assertEquals("{\"success\":false,\"purchases\":[]}", await("OnPurchasesRestoreFinished"))
    }

    @Test
    fun purchaseResultCodesReachUnityAsTheirErrors() {
        initialized()
        // Each row holds the store's answer code, its debug message and the error Unity should
        // get. For code 5 the message alone picks PURCHASE_PENDING or FAILED.
        for ((answer, message, error) in listOf(
            Triple(0, "", "PURCHASE_PENDING"),
            Triple(7, "Item already owned", "FAILED"),
            Triple(4, "", "SKU_INVALID"),
            Triple(5, "There is a pending purchase", "PURCHASE_PENDING"),
            Triple(5, "Bad request", "FAILED")
        )) {
            store.purchaseAnswer = answer
            store.purchaseMessage = message
            // State 4 holds a purchase as pending. It applies only to the answer-0 row, which
            // therefore ends in PURCHASE_PENDING.
            store.paidState = 4
            BillingWrapper.buyProduct(activity, "gems", "shop")
            assertTrue("$answer $message", await("OnPurchaseError").contains("\"error\":\"$error\""))
        }
    }

    @Test
    fun aFailedProductLoadIsRetried() {
        store.detailsAnswer = 6
        init("gems", "vip")
        assertEquals("{\"message\":\"Google SDK failed with code 6\"}", await("OnProductsUpdateFailed"))
        // No new init follows: the wrapper retries the load on its own, and await's ten seconds
        // cover the wait for it.
        store.detailsAnswer = 0
        assertEquals("{\"notLoadedSkus\":[]}", await("OnProductsUpdateFinished"))
    }
}
