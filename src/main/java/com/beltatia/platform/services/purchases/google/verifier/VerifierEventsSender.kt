/*
 * Maps the three receipt outcomes onto BillingAnalytics calls: validated, denied by the verifier,
 * or failed with an exception. Each method sends restore-specific events when isPurchaseRestore is
 * true, two events in that case and one otherwise. isAlreadyOwned reaches only the restore events.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.PurchaseCompat

internal class VerifierEventsSender(private val billingAnalytics: BillingAnalytics) {

    fun sendSuccessEvents(purchase: PurchaseCompat, isPurchaseRestore: Boolean, isAlreadyOwned: Boolean) {

        if (isPurchaseRestore) {
            billingAnalytics.onRestoreReceiptValidated(purchase, isAlreadyOwned)
            billingAnalytics.onRestoreSucceeded(purchase, isAlreadyOwned)
        } else {
            billingAnalytics.onReceiptValidated(purchase)
        }
    }

    /**
     * The verifier's code and message are passed through unchanged. On restore they go both to the
     * per-receipt event and to the general restore-failed event.
     */
    fun sendDeniedEvent(purchase: PurchaseCompat, isPurchaseRestore: Boolean, isAlreadyOwned: Boolean, errorCode: Int, errorMessage: String) {

        if (isPurchaseRestore) {
            billingAnalytics.onRestoreReceiptNotValidated(purchase, isAlreadyOwned, errorCode, errorMessage)
            billingAnalytics.onRestoreFailed(errorCode, errorMessage)
        } else {
            billingAnalytics.onReceiptNotValidated(purchase, errorCode, errorMessage)
        }
    }

    /**
     * A failure always reports the VERIFICATION_FAILED code instead of anything carried by the
     * exception. An exception with no message is reported as "Unknown".
     */
    fun sendFailedEvent(purchase: PurchaseCompat, isPurchaseRestore: Boolean, isAlreadyOwned: Boolean, exception: Exception) {

        val message = exception.message ?: "Unknown"

        if (isPurchaseRestore) {
            billingAnalytics.onRestoreFailedToValidate(purchase, isAlreadyOwned, PurchaseErrorType.VERIFICATION_FAILED.errorCode, message)
            billingAnalytics.onRestoreFailed(PurchaseErrorType.VERIFICATION_FAILED.errorCode, message)
        } else {
            billingAnalytics.onFailedToValidate(purchase, PurchaseErrorType.VERIFICATION_FAILED.errorCode, message)
        }
    }
}
