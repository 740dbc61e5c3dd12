/*
 * Turns ReceiptVerifier's callback into a suspend call that returns whether the receipt was
 * accepted. On acceptance the purchase goes to PurchasedProductsManager and PurchaseAcknowledger
 * before analytics and the game hear of it. On refusal or an exception, only the analytics event
 * and, when allowed, an error go out. Whether the game hears anything is decided once, up front,
 * from sendEvents, isPurchaseRestore and isAlreadyOwned.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Verifies one purchase's receipt and settles it: an accepted purchase is recorded, acknowledged
 * and told to the game; a refused one is reported. A restore reports through its own end instead,
 * unless the purchase came from the already-owned flow.
 */
internal class PurchaseVerifier(
    private val receiptVerifier: ReceiptVerifier,
    private val billingListener: BillingListener,
    private val verifierEventsSender: VerifierEventsSender,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger
) {

    /**
     * Returns whether the receipt was accepted. With sendEvents false, the result is neither sent
     * to analytics nor told to the game.
     */
    suspend fun validatePurchase(
        purchase: PurchaseCompat,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean,
        sendEvents: Boolean = true
    ): Boolean {
        // A plain restore stays silent to the game: sendEvents true, isPurchaseRestore true and
        // isAlreadyOwned false give false, while the same restore with isAlreadyOwned true gives
        // true.
        val tellGame = sendEvents && (!isPurchaseRestore || isAlreadyOwned)
        return try {
            // The coroutine waits until the verifier calls one listener method. Each method
            // resumes exactly once, and a second resume of the same continuation would throw.
            suspendCoroutine { continuation ->
                receiptVerifier.verify(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
                    override fun onValidReceipt(purchase: PurchaseCompat) {
                        // Recording and acknowledging come first, so when the game is told, the
                        // purchase is already known here and its acknowledgement has started.
                        purchasedProductsManager.addPurchase(purchase)
                        purchaseAcknowledger.acknowledge(purchase)
                        if (sendEvents) verifierEventsSender.sendSuccessEvents(purchase, isPurchaseRestore, isAlreadyOwned)
                        if (tellGame) billingListener.onPurchaseVerified(purchase)
                        continuation.resume(true)
                    }

                    override fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String) {
                        if (sendEvents) {
                            verifierEventsSender.sendDeniedEvent(purchase, isPurchaseRestore, isAlreadyOwned, errorCode, errorMessage)
                        }
                        if (tellGame) {
                            // Only the signature error code keeps its own type; every other
                            // refusal code, such as 12, becomes RECEIPT_INVALID.
                            val type = if (errorCode == PurchaseErrorType.SIGNATURE_INVALID.errorCode) {
                                PurchaseErrorType.SIGNATURE_INVALID
                            } else {
                                PurchaseErrorType.RECEIPT_INVALID
                            }
                            billingListener.onPurchaseError(PurchaseErrorResult(purchase.sku, type, errorMessage))
                        }
                        continuation.resume(false)
                    }
                })
            }
        } catch (e: Exception) {
            // An exception thrown out of the verification call is reported as
            // RECEIPT_FAILED_TO_VALIDATE, with "Unknown" when it has no message, and counts as not
            // accepted.
            Logger.warn(this, e)
            if (sendEvents) verifierEventsSender.sendFailedEvent(purchase, isPurchaseRestore, isAlreadyOwned, e)
            if (tellGame) {
                billingListener.onPurchaseError(
                    PurchaseErrorResult(purchase.sku, PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE, e.message ?: "Unknown")
                )
            }
            false
        }
    }
}
