/*
 * Validates purchases reported as bought. processPurchases keeps only entries in state 0 and runs
 * processOKPurchase for each one concurrently in a new coroutine. processOKPurchase notifies the
 * listener of the payment, then validate either just caches a purchase already found in verified
 * receipts, or records an unfinished transaction, sends analytics and calls PurchaseVerifier. For
 * restores that are not already-owned, the results are gathered into one restore-finished
 * callback.
 */
package com.beltatia.platform.services.purchases.google

import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

internal class PurchasesHandler(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchaseVerifier: PurchaseVerifier,
    private val receiptVerifier: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager
) {

    /**
     * Filled only with ids of subscriptions already present in receipts; this class never reads
     * it.
     */
    val alreadyProcessedPurchases = mutableSetOf<String>()

    private suspend fun processOKPurchase(
        purchase: PurchaseCompat,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean
    ): Boolean {
        // Sent before validation, so the listener hears of the payment even if validation later
        // returns false.
        billingListener.onPaymentOk(purchase.sku, purchase.orderId)
        return validate(purchase, isPurchaseRestore, isAlreadyOwned)
    }

    private suspend fun validate(purchase: PurchaseCompat, isPurchaseRestore: Boolean, isAlreadyOwned: Boolean): Boolean {
        // Fetched separately for each purchase, once per concurrent call.
        val receipts = receiptVerifier.getVerifiedPurchases()
        val isAlreadyInReceipt = receipts.any { it.id == purchase.id }
        return when {
            // Subscriptions are recorded as unfinished and sent to the verifier every time. The
            // last argument is true when the purchase is new or a restore, so a normal purchase
            // already in receipts passes false.
            purchase.isSubscription -> {
                unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
                if (!isAlreadyInReceipt) {
                    sendPaymentSucceededEvent(purchase, isPurchaseRestore)
                } else {
                    alreadyProcessedPurchases.add(purchase.id)
                }

                purchaseVerifier.validatePurchase(
                    purchase, isPurchaseRestore, isAlreadyOwned,
                    !isAlreadyInReceipt || isPurchaseRestore
                )
            }
            // A one-time purchase that is already verified, has no unfinished transaction and is
            // not already-owned is only cached. It counts as success without reaching the
            // verifier.
            isAlreadyInReceipt && purchase.sku !in unfinishedTransactionsManager.getUnfinishedTransactions() && !isAlreadyOwned -> {
                purchasedProductsManager.addPurchase(purchase)
                true
            }
            else -> {
                unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
                sendPaymentSucceededEvent(purchase, isPurchaseRestore)
                purchaseVerifier.validatePurchase(purchase, isPurchaseRestore, isAlreadyOwned)
            }
        }
    }

    private fun sendPaymentSucceededEvent(purchase: PurchaseCompat, isPurchaseRestore: Boolean) {
        // Restores never emit payment-succeeded analytics.
        if (!isPurchaseRestore) {
            billingAnalytics.onPaymentSucceeded(
                purchase.sku,
                purchase.orderId,
                purchase.purchaseTime,
                purchase.gameProductId
            )
        }
    }

    fun processPurchases(
        purchasesList: List<PurchaseCompat>,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean = false
    ) {
        Logger.log(this, "handlePurchasesUpdate")

        // launch returns at once, and Unconfined runs the work on the calling thread until its
        // first suspension. Results arrive only through listener callbacks.
        CoroutineScope(Dispatchers.Unconfined).launch {
            purchasesList
                // only purchases in the purchased state (0) are processed
                .filter { it.purchaseState == 0 }
                .map {
                    async {
                        processOKPurchase(it, isPurchaseRestore, isAlreadyOwned)
                    }
                }.awaitAll().apply {
                    if (isPurchaseRestore && !isAlreadyOwned) {
                        // Results [true, false] give finished(false, empty list). Results [true,
                        // true], or no eligible purchases at all, give finished(true) with the
                        // cached products.
                        if (contains(false)) {
                            billingListener.onPurchasesRestoreFinished(false, emptyList())
                        } else {
                            billingListener.onPurchasesRestoreFinished(true, purchasedProductsManager.getPurchasedProducts())
                        }
                    }
                }
        }
    }
}
