/*
 * Turns Play Billing purchase-update callbacks into app-level results. On OK, each returned
 * purchase is mapped to a PurchaseCompat and passed to PurchasesHandler as a normal purchase, not
 * a restore. Every other response code becomes a PurchaseErrorResult on BillingListener, and some
 * of these also fire an analytics event. The three mutable fields are read only when the callback
 * arrives, so they must already describe the product whose flow is in progress. For
 * ITEM_ALREADY_OWNED, the cached purchase is taken from PurchasedProductsManager and reprocessed.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseRequestInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

internal class PurchaseUpdatedListener(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchasesHandler: PurchasesHandler,
    private val purchasedProductsManager: PurchasedProductsManager
) : PurchasesUpdatedListener {

    /**
     * Passed to the mapper as-is; it stays null unless something assigns it.
     */
    var gameProductId: String? = null
    /**
     * Its sku names the product in every error result. Its isSubscription picks SUBS or INAPP when
     * mapping, so with the default a purchase maps as INAPP.
     */
    var currentProduct = PurchaseRequestInfo("unknown", false)
    /**
     * Handed to the mapper for every purchase in an OK result; it stays empty unless assigned.
     */
    var currencyCode = ""

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        Logger.log(this, "onPurchasesUpdated resultCode: ${BillingResponse.getByCode(responseCode).label}")
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val purchasesList = mutableListOf<PurchaseCompat>()
                // A null purchases list on OK yields an empty list, so processPurchases validates
                // nothing and sends no callback.
                purchases?.forEach {
                    val purchase = PurchaseMapper.mapToDomain(
                        it,
                        currencyCode,
                        if (currentProduct.isSubscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP,
                        gameProductId
                    )
                    // A purchase the mapper returns as null is dropped without any error.
                    if (purchase != null) {
                        if (purchase.purchaseState == PURCHASE_STATE_PENDING) {
                            billingListener.onPurchaseError(
                                PurchaseErrorResult(
                                    purchase.sku,
                                    PurchaseErrorType.PURCHASE_PENDING,
                                    "The purchase of ${purchase.sku} is waiting for the payment in a later date."
                                )
                            )
                        }
                        // A pending purchase is still added after its error is sent, but the
                        // purchaseState == 0 filter in processPurchases keeps it from being
                        // validated.
                        purchasesList.add(purchase)
                    }
                }
                // false marks this as a normal purchase, so no restore-finished callback follows.
                purchasesHandler.processPurchases(purchasesList, false)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // This only finds the product if it was already cached in
                // PurchasedProductsManager; otherwise a FAILED error carries Play's debug message.
                val item = purchasedProductsManager.getPurchase(currentProduct.sku)
                if (item == null) {
                    billingListener.onPurchaseError(
                        PurchaseErrorResult(
                            currentProduct.sku,
                            PurchaseErrorType.FAILED,
                            billingResult.debugMessage
                        )
                    )
                } else {
                    billingAnalytics.switchToAlreadyOwnedFlow(item.sku)
                    // Both flags true: validate skips its receipt-only shortcut, and
                    // processPurchases sends no restore-finished callback.
                    purchasesHandler.processPurchases(listOf(item), true, true)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.log(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                // Analytics records the cancel before the listener is told.
                billingAnalytics.onPurchaseCanceled(currentProduct.sku)

                billingListener.onPurchaseError(
                    PurchaseErrorResult(
                        currentProduct.sku,
                        PurchaseErrorType.USER_CANCELED,
                        "User canceled the purchase of ${currentProduct.sku}"
                    )
                )
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                // The text ends with the numeric response code, so the log and the error show the
                // same message.
                val errorMessage = "Item unavailable, please make sure the app is at least in the alpha track" +
                    " and the version code is equal or bigger than the published app." +
                    " ResultCode: ${billingResult.responseCode}"
                Logger.log(this, errorMessage)
                billingListener.onPurchaseError(
                    PurchaseErrorResult(
                        currentProduct.sku,
                        PurchaseErrorType.SKU_INVALID,
                        errorMessage
                    )
                )
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                // A pending purchase for the same item is reported as a developer error
                if (billingResult.debugMessage.contains("pending purchase")) {
                    // The check is a case-sensitive substring test on Play's debug text. Any other
                    // DEVELOPER_ERROR goes to the generic failure.
                    billingListener.onPurchaseError(
                        PurchaseErrorResult(
                            currentProduct.sku,
                            PurchaseErrorType.PURCHASE_PENDING,
                            billingResult.debugMessage
                        )
                    )
                } else {
                    sendGenericError(
                        currentProduct.sku,
                        billingResult.responseCode,
                        billingResult
                    )
                }
            }
            else -> {
                // Every code not matched above, such as SERVICE_DISCONNECTED or ERROR, gets the
                // same generic failure.
                sendGenericError(
                    currentProduct.sku,
                    billingResult.responseCode,
                    billingResult
                )
            }
        }
    }

    /**
     * Records onPaymentFailed with itemId and the debug message, then reports FAILED. For example,
     * code 6 with message "x" gives "Failed to make a purchase with code 6 and message x".
     */
    private fun sendGenericError(itemId: String, resultCode: Int, billingResult: BillingResult) {
        billingAnalytics.onPaymentFailed(itemId, resultCode, billingResult.debugMessage)
        billingListener.onPurchaseError(
            PurchaseErrorResult(
                currentProduct.sku,
                PurchaseErrorType.FAILED,
                "Failed to make a purchase with code $resultCode and message ${billingResult.debugMessage}"
            )
        )
    }

}

/**
 * Compared with purchaseState in the OK branch to decide whether to send a PURCHASE_PENDING error.
 */
const val PURCHASE_STATE_PENDING = 4
