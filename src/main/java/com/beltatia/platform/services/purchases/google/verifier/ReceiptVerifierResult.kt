package com.beltatia.platform.services.purchases.google.verifier

/**
 * What the verifier answered: the response with SUCCESS, the error with FAILURE or KEEP_TRYING.
 */
internal class ReceiptVerifierResult(
    val code: VerifierResultCode,
    val response: ReceiptVerifierResponse? = null,
    val errorCode: Int? = null,
    val errorMessage: String? = null
)
