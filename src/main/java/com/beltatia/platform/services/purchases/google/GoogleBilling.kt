/*
 * Connects the game's purchase layer to Google Play billing by opening the billing connection,
 * loading product details, launching purchase and subscription flows, consuming finished purchases
 * and restoring owned ones. Work that needs a ready connection runs on a single-thread executor.
 * Otherwise it waits in pendingOperations under a tag until onBillingSetupFinished reports OK,
 * which drains that map and then runs a callback. Product loading queries subscriptions first and
 * in-app products second, merges both into productsManager and retries through retryHelper on
 * failure. Purchase requests wait for a loaded product list, and the results of a launched flow
 * arrive through purchaseUpdated, which this class primes with the requested product, game product
 * id and currency.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.IBilling
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseRequestInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class GoogleBilling(
    private val billingClient: BillingClient,
    private var skuList: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchaseUpdated: PurchaseUpdatedListener,
    private val purchasesHandler: PurchasesHandler,
    private val validator: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHelper: RetryHelper,
    private val productsManager: ProductsManager,
    private val purchaseConsumer: PurchaseConsumer,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager,
    private val payloadBuilder: PayloadBuilder,
    private val purchasesTelemetry: PurchasesTelemetry,
) : IBilling {
    /**
     * One thread, so queued runnables run one at a time in the order they were submitted.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Keyed by tag, so a second request with the same tag made before the connection is ready
     * replaces the first; for example, two restorePurchases calls while disconnected produce a
     * single restore.
     */
    private val pendingOperations = mutableMapOf<String, Runnable>()
    /**
     * Stays empty until a product load succeeds, then takes the first product's currency;
     * queryPurchases reads it when it builds each PurchaseQuery.
     */
    private var currencyCode: String = ""

    /**
     * Initial setup is passed as onConnected, so it runs only after the first connection attempt
     * returns OK.
     */
    init {
        purchasesTelemetry.setupTelemetry()
        startConnection { loadInitialSetup() }
    }

    /**
     * Keeps the listener's copy in step so that purchase results report the same currency as this
     * class.
     */
    private fun setCurrencyCode(code: String) {
        currencyCode = code
        purchaseUpdated.currencyCode = code
    }

    /**
     * Only an OK result drains the pending work and calls onConnected. BILLING_UNAVAILABLE reports
     * purchases as disabled, and any other code is only logged, leaving pending runnables queued
     * for a later connection. Pending runnables are handed to the executor before onConnected
     * runs, so they start ahead of any work that onConnected itself queues.
     */
    private fun startConnection(onConnected: () -> Unit = {}) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val resultCode = result.responseCode
                val billingResult = BillingResponse.getByCode(resultCode)
                Logger.log(this@GoogleBilling, "onBillingSetupFinished resultCode: ${billingResult.label}")
                when (resultCode) {
                    BillingResponseCode.OK -> {
                        retryHelper.resetWaitTime("requestProductsData")
                        for ((_, runnable) in pendingOperations) {
                            executor.execute(runnable)
                        }
                        // Cleared after submission so the same runnables are not executed again on
                        // a later reconnect.
                        pendingOperations.clear()
                        onConnected()
                    }
                    BillingResponseCode.BILLING_UNAVAILABLE -> {
                        billingListener.onPurchasesDisabled(result.debugMessage)
                    }
                }
            }

            // No reconnect happens here; the next executeWhenInitialized call sees the
            // DISCONNECTED state and starts a new connection.
            override fun onBillingServiceDisconnected() {
                Logger.log(this@GoogleBilling, "onBillingServiceDisconnected")
            }
        })
    }

    /**
     * Swaps in the new lists, then reloads products and re-queries owned purchases through the
     * same path used after the first connection.
     */
    override fun updateInstance(
        productsList: List<String>,
        consumablesList: List<String>,
        enabledServicesList: List<String>,
    ) {
        skuList = productsList
        purchaseConsumer.consumableSkus = consumablesList
        validator.enabledServices = enabledServicesList
        purchasesTelemetry.setupTelemetry()
        loadInitialSetup()
    }

    /**
     * Products load before purchases are queried, and the purchase query runs with isRestore
     * false.
     */
    private fun loadInitialSetup() = startProductsListUpdate {
        queryPurchases(false) { purchasesList ->
            purchasesHandler.processPurchases(purchasesList, false)
        }
    }

    private val isBillingAvailable get() = billingClient.isReady

    override fun requestPurchase(sku: String, activity: Activity, gameLocation: String) =
        executeWhenProductsLoaded {
            Logger.log(this, "Requesting purchase; sku=$sku")
            try {
                setupPurchase(sku, gameLocation, false)
            } catch (e: ProductNotAvailableException) {
                return@executeWhenProductsLoaded
            }
            val purchaseParams = BillingFlowParams.newBuilder()
            productsManager.setDetails(purchaseParams, sku)
            launchBillingFlow(sku, activity, purchaseParams)
        }

    override fun requestSubscription(
        sku: String,
        activity: Activity,
        gameLocation: String,
        idToReplace: String?,
    ) = executeWhenProductsLoaded {
        Logger.log(this, "Requesting subscription; sku=$sku")
        try {
            setupPurchase(sku, gameLocation, true)
        } catch (e: ProductNotAvailableException) {
            return@executeWhenProductsLoaded
        }
        val purchaseParams = BillingFlowParams.newBuilder()
        productsManager.setDetails(purchaseParams, sku)
        // A null idToReplace is looked up as an empty string. Update params are set only when a
        // stored purchase has a non-empty token; otherwise this launches a plain new subscription.
        val oldPurchase = getPurchase(idToReplace ?: "")
        val oldToken = oldPurchase?.token
        if (!oldToken.isNullOrEmpty()) {
            productsManager.setUpdateParams(purchaseParams, oldToken)
        }
        launchBillingFlow(sku, activity, purchaseParams)
    }

    /**
     * Analytics and telemetry are recorded before the product check, so an attempt for an unknown
     * sku still counts as started. That case resets the product-request wait time and throws, and
     * both callers catch the exception.
     */
    private fun setupPurchase(sku: String, gameLocation: String, isSubs: Boolean) {
        val product = getProduct(sku)
        val gameProductId = getGameProductId()
        billingAnalytics.onPurchaseStarted(sku, gameLocation, gameProductId)
        purchasesTelemetry.preparePurchaseFlowMetric(sku)
        if (product == null) {
            retryHelper.resetWaitTime("requestProductsData")
            sendProductNotFoundEvent(sku)
            throw ProductNotAvailableException()
        }
        // Stored on the listener so the asynchronous purchase result can be matched to this
        // request and its game product id.
        purchaseUpdated.currentProduct = PurchaseRequestInfo(sku, isSubs)
        purchaseUpdated.gameProductId = gameProductId
    }

    private fun sendProductNotFoundEvent(sku: String) {
        billingAnalytics.onProductNotLoaded(sku)
        billingListener.onPurchaseError(
            PurchaseErrorResult(sku, PurchaseErrorType.PRODUCT_NOT_LOADED, "Product $sku not found")
        )
    }

    private fun launchBillingFlow(
        sku: String,
        activity: Activity,
        purchaseParams: BillingFlowParams.Builder,
    ) {
        Logger.log(this, "Google billing launching purchase")
        val resultCode = billingClient.launchBillingFlow(activity, purchaseParams.build())
        // A failed launch is reported both to analytics with the raw code and debug message and to
        // the listener as a FAILED error.
        if (resultCode.responseCode != BillingResponseCode.OK) {
            billingAnalytics.onPaymentFailed(sku, resultCode.responseCode, resultCode.debugMessage)
            billingListener.onPurchaseError(
                PurchaseErrorResult(
                    sku,
                    PurchaseErrorType.FAILED,
                    "Google SDK Failed with code ${resultCode.responseCode}",
                )
            )
        }
        // Otherwise the response will be handled by the PurchaseUpdatedListener
    }

    /**
     * Does nothing when no purchase is stored for the sku. After consumption, the unfinished
     * transaction is removed before the duplicate check, so it is cleared even for purchases
     * already handled.
     */
    override fun finishTransaction(sku: String, isRestore: Boolean) {
        Logger.log(this, "Finishing transaction for $sku")
        getPurchase(sku)?.let { purchase ->
            purchaseConsumer.consumeProduct(purchase) {
                unfinishedTransactionsManager.removeUnfinishedTransaction(sku)
                // Purchases that purchasesHandler has already processed do not report success a
                // second time.
                if (purchasesHandler.alreadyProcessedPurchases.contains(purchase.id)) {
                    return@consumeProduct
                }
                val isConsumable = purchaseConsumer.consumableSkus.contains(sku)
                // Restored non-consumables are not reported as new purchases.
                if (!isRestore || isConsumable) {
                    billingAnalytics.onPurchaseSucceeded(sku)
                }
            }
        }
    }

    override fun requestProducts() {
        startProductsListUpdate()
    }

    /**
     * The subscription query runs first and the in-app query runs inside its callback, so both
     * results are available together. With an empty skuList nothing is queried and onComplete is
     * not called.
     */
    private fun startProductsListUpdate(onComplete: () -> Unit = {}) =
        executeWhenInitialized("updateProducts") {
            if (skuList.isNotEmpty()) {
                purchasesTelemetry.prepareLoadProductMetric()
                productsManager.queryProductDetails(billingClient, BillingClient.SkuType.SUBS, skuList, { subsResult, subsDetailsList ->
                    val resultCode = subsResult.responseCode
                    Logger.log(this, "onSkuDetailsResponse(SUBS) resultCode: ${BillingResponse.getByCode(resultCode).label}")
                    if (resultCode != BillingResponseCode.OK) {
                        // Nothing loaded yet, so zero is passed and all skus count as missing.
                        handleProductsListUpdateError(subsResult, 0, onComplete)
                        return@queryProductDetails
                    }
                    productsManager.queryProductDetails(billingClient, BillingClient.SkuType.INAPP, skuList, { inappResult, inappDetailsList ->
                        val responseCode = inappResult.responseCode
                        Logger.log(this, "onSkuDetailsResponse(INAPP) response code: ${BillingResponse.getByCode(responseCode).label}")
                        if (responseCode == BillingResponseCode.OK) {
                            retryHelper.resetWaitTime("requestProductsData")
                            val productDetailList = inappDetailsList + subsDetailsList
                            Logger.log(this, "Adding products, totalling ${productDetailList.size} products")
                            productsManager.addProducts(productDetailList)
                            // Counts skus without details; for example, 10 skus with 7 details
                            // returned gives 3.
                            purchasesTelemetry.sendLoadProductSuccessMetric(skuList.size - productDetailList.size)
                            getProductsList().firstOrNull()?.let { setCurrencyCode(it.currencyCode) }
                            billingListener.onProductsUpdateFinished(getNotLoadedSkus())
                            onComplete()
                        } else {
                            // Subscriptions did load, so their count is subtracted; for example,
                            // 10 skus with 2 subscriptions reports 8 missing.
                            handleProductsListUpdateError(inappResult, subsDetailsList.size, onComplete)
                        }
                    })
                })
            }
        }

    private fun handleProductsListUpdateError(result: BillingResult, loadedSubs: Int, onComplete: () -> Unit) {
        billingListener.onProductsUpdateFailed("Google SDK failed with code ${result.responseCode}")
        val errorDetails = "${result.responseCode} ${result.debugMessage}"
        purchasesTelemetry.sendLoadProductErrorMetric(errorDetails, skuList.size - loadedSubs)
        purchasesTelemetry.increaseLoadProductMetricRetries()
        // The retry repeats both queries and keeps the same onComplete, so a purchase waiting in
        // executeWhenProductsLoaded still runs once a later attempt succeeds.
        retryHelper.retryInfinitely("requestProductsData") { startProductsListUpdate(onComplete) }
    }

    /**
     * For example, skuList [a, b, c] with products a and c loaded returns [b].
     */
    private fun getNotLoadedSkus(): List<String> {
        val productsList = getProductsList()
        return skuList.filter { sku -> productsList.none { it.sku == sku } }
    }

    override fun getProductsList(): List<ProductInfo> = productsManager.getProductInfoList()

    private fun getProduct(sku: String): ProductInfo? {
        Logger.log(this@GoogleBilling, "Retrieving product; sku=$sku")
        return productsManager.getProductInfo(sku)
    }

    /**
     * Clears the validator's stored purchases before querying with isRestore true, so restored
     * purchases are processed afresh.
     */
    override fun restorePurchases() =
        executeWhenInitialized("restorePurchases") {
            billingAnalytics.onRestoreRequested()
            Logger.log(this@GoogleBilling, "Restoring purchases")
            validator.removeAllPurchases()
            queryPurchases(true) { purchases ->
                purchasesHandler.processPurchases(purchases, true)
            }
        }

    private fun getPurchase(sku: String): PurchaseCompat? = purchasedProductsManager.getPurchase(sku)

    private fun executeWhenInitialized(tag: String, runnable: Runnable) {
        if (isBillingAvailable) {
            executor.execute(runnable)
        } else {
            pendingOperations[tag] = runnable
            // This is to avoid calling billingClient.startConnection every time
            if (billingClient.connectionState == BillingClient.ConnectionState.DISCONNECTED) {
                startConnection()
            }
        }
    }

    /**
     * When products exist and billing is ready, the runnable runs at once on the caller's thread.
     * Otherwise the product list reloads first, even if products are already loaded but the
     * connection is down, and the runnable then runs from the in-app query callback.
     */
    private fun executeWhenProductsLoaded(runnable: Runnable) =
        if (!productsManager.isEmpty() && isBillingAvailable) {
            runnable.run()
        } else {
            startProductsListUpdate {
                runnable.run()
            }
        }

    /**
     * The PurchaseQuery is built at call time, so it captures the currency code and game product
     * id as they are at that moment, even if it waits in pendingOperations.
     */
    private fun queryPurchases(isRestore: Boolean, listener: (List<PurchaseCompat>) -> Unit) =
        executeWhenInitialized(
            "queryPurchases", PurchaseQuery(
                billingClient,
                billingAnalytics,
                listener,
                currencyCode,
                getGameProductId(),
                retryHelper,
                purchasedProductsManager,
                isRestore,
            )
        )

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) =
        validator.setCustomPlayerIdProvider(provider)

    /**
     * Returns null when the builder returns no map or the map lacks that key.
     */
    private fun getGameProductId(): String? {
        val payloadMap = payloadBuilder.build()
        return payloadMap?.get("__wildlife_platform_productid")
    }
}
