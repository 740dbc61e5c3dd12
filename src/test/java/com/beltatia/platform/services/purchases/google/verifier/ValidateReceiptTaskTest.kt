/*
 * Drives ValidateReceiptTask against a local HTTP server whose status and body each case sets.
 * Every outcome is recorded as a string in a queue: valid, invalid with code and message, or retry
 * with message. Also checks that a settled SyncData drops an answer and that Security accepts only
 * a matching RSA signature.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ValidateReceiptTaskTest {
    /** A verifier of the test's own that gives one answer, status and body. */
    private var answer = 200 to "{}"
    /**
     * Port 0 lets the system pick a free loopback port, which run reads back through
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = answer.second.toByteArray()
            exchange.sendResponseHeaders(answer.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val outcomes = LinkedBlockingQueue<String>()
    private val purchase = PurchaseCompat("gems", "t1", "GPA.1", "t1", "sig", "{}", 0, 0, "inapp", false, "USD", null)
    private val body = ReceiptVerifierBody("gems", "GPA.1", "t1", "inapp", "{}", "sig", "d", "m", null, null, emptyMap(), emptyList())

    @After
    fun tearDown() = server.stop(0)

    private fun run(status: Int, reply: String, address: String = "http://localhost:${server.address.port}", sync: SyncData = SyncData()): String? {
        answer = status to reply
        val listener = object : ReceiptVerifier.ReceiptValidatorListener {
            override fun onValidReceipt(purchase: PurchaseCompat) { outcomes.add("valid") }
            override fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String) {
                outcomes.add("invalid $errorCode $errorMessage")
            }
        }
        ValidateReceiptTask(ReceiptVerifierServer(), address, listOf("rewards"), body, purchase, sync, listener) {
            // errorMessage is read from the task this block runs on, so the recorded retry text is
            // the task's error message.
            outcomes.add("retry $errorMessage")
        }.startTask()
        // Waits up to five seconds for one outcome and returns null if none arrives.
        return outcomes.poll(5, TimeUnit.SECONDS)
    }

    @Test
    fun answersMapToTheirOutcomes() {
        // A 200 whose signature does not check out is refused with the signature code rather than
        // accepted.
        assertEquals("invalid ${PurchaseErrorType.SIGNATURE_INVALID.errorCode} Signature did not match.",
            run(200, "{\"timestamp\":5,\"signature\":\"AAAA\"}"))
        assertEquals("invalid 12 Refused", run(403, "{\"errorCode\":12,\"message\":\"Refused\"}"))
        // An empty 400 body keeps the status as the code and gets the task's default message
        // naming the order id.
        assertEquals("invalid 400 The receipt for GPA.1 was considered invalid.", run(400, ""))
        assertEquals("retry HTTP 503", run(503, ""))
        assertEquals("retry HTTP 429", run(429, ""))
        // A connection that cannot be made leads to a retry as well.
        assertTrue(run(200, "", "http://localhost:1")!!.startsWith("retry "))
    }

    @Test
    fun anAnswerAfterAnotherAttemptSettledIsDropped() {
        // Marked finished in advance, as if another attempt had already settled, so the 403 answer
        // yields no outcome and poll returns null.
        val sync = SyncData().apply { finished = true }
        assertEquals(null, run(403, "{}", sync = sync))
    }

    @Test
    fun securityChecksAnRsaSignature() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val signed = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            // The signed string joins token, SKU, signature and timestamp in the order the
            // response documents: t1, gems, sig and 5.
            update("t1gemssig5".toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        val key = Security.generatePublicKey(Base64.getEncoder().encodeToString(keys.public.encoded))
        assertTrue(Security.verify(key, "t1gemssig5", signed))
        // Changing one character of the data fails the check.
        assertFalse(Security.verify(key, "t1gemssig6", signed))
        assertFalse(Security.verify(key, "t1gemssig5", "not base64!"))
    }
}
