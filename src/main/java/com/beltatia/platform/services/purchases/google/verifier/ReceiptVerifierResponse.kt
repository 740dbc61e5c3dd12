package com.beltatia.platform.services.purchases.google.verifier

/**
 * The verifier's answer for an accepted receipt. signature signs the purchase's token, SKU and
 * signature, then timestamp and, when positive, subscriptionExpireTimestampSec.
 */
internal class ReceiptVerifierResponse(
    val timestamp: Long = 0,
    val signature: String = "",
    val subscriptionExpireTimestampSec: Long = 0,
    val isFreeTrial: Boolean = false,
    val account: String? = null,
    val isUpgraded: Boolean = false,
    val cancellationDateTime: Long = 0,
    val receiptType: String? = null
)
