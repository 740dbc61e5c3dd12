/*
 * The three outcomes ReceiptVerifierServer maps an HTTP status to.
 */
package com.beltatia.platform.services.purchases.google.verifier

internal enum class VerifierResultCode {
    SUCCESS,
    FAILURE,
    KEEP_TRYING
}
