/*
 * A Runnable that asks Play for owned in-app purchases and then subscriptions, starting the second
 * query in the first one's callback. When both succeed, it resets the shared retry wait and
 * removes from PurchasedProductsManager every kept purchase whose id Play didn't return. It then
 * hands the combined list, in-app first, to the listener. A failure in either query schedules run
 * again, so both queries repeat; during a restore, each failure is also reported to analytics.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.QueryPurchasesParams
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

/**
 * Queries the purchases that Play says are owned, in-app products first and then subscriptions,
 * and hands the whole list on. A failed query is retried from the start.
 */
internal class PurchaseQuery(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val listener: (List<PurchaseCompat>) -> Unit,
    private val currencyCode: String,
    private val gameProductId: String?,
    private val retryHelper: RetryHelper,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val isRestore: Boolean
) : Runnable {

    override fun run() {
        query(BillingClient.SkuType.INAPP) { inapp ->
            query(BillingClient.SkuType.SUBS) { subs ->
                retryHelper.resetWaitTime(TAG)
                // Matched by id, which PurchaseMapper sets to the purchase token.
                val owned = inapp + subs
                // Purchases that Play no longer reports (consumed or refunded) are dropped.
                purchasedProductsManager.getPurchasedProducts()
                    .filter { kept -> owned.none { it.id == kept.id } }
                    .forEach { purchasedProductsManager.removePurchase(it) }
                listener(owned)
            }
        }
    }

    private fun query(type: String, onOk: (List<PurchaseCompat>) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            Logger.log(this, "onQueryPurchasesResponse($type) resultCode: ${BillingResponse.getByCode(result.responseCode).label}")
            if (result.responseCode == BillingResponseCode.OK) {
                // mapNotNull drops purchases that name no product.
                onOk(purchases.mapNotNull { PurchaseMapper.mapToDomain(it, currencyCode, type, gameProductId) })
            } else {
                if (isRestore) {
                    billingAnalytics.onRestoreFailed(result.responseCode, result.debugMessage)
                }
                // The whole run is retried, so an in-app result that succeeded before a failing
                // subscription query is thrown away, and the listener is called only after both
                // succeed.
                retryHelper.retryInfinitely(TAG) { run() }
            }
        }
    }

    companion object {
        /**
         * A single constant tag, so every PurchaseQuery instance shares one retry wait.
         */
        private const val TAG = "queryPurchases"
    }
}
