package com.beltatia.platform.services.purchases.google.verifier

/**
 * What is posted to the verifier for one purchase; receipt is Play's purchase data.
 */
internal class ReceiptVerifierBody(
    val sku: String,
    val orderId: String,
    val token: String,
    val type: String,
    val receipt: String,
    val signature: String,
    val deviceId: String,
    val deviceModel: String,
    val advertisingId: String?,
    val customPlayerId: String?,
    val payload: Map<String, String>,
    val enabledServices: List<String>
)
