/*
 * Assembles the Google Play billing stack from a BillingManagerSettings and returns it wrapped in
 * a GoogleBilling. Objects are built in dependency order: analytics and telemetry first, then the
 * listener chain, receipt verification, acknowledgement and consumption, then the BillingClient,
 * whose listener is the PurchaseUpdatedListener built before it. PurchasedProductsManager,
 * RetryHelper, the analytics object, the internal listener and the purchase telemetry are single
 * instances shared by several collaborators, so state one records is seen by the others. The
 * acknowledger and consumer exist before the client, so they receive it afterwards through their
 * setters.
 */
package com.beltatia.platform.services.purchases

import android.content.Context

import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import com.tfg.libs.core.DeviceInfoRetriever
import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.GoogleBilling
import com.beltatia.platform.services.purchases.google.InternalGoogleBillingListener
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseConsumer
import com.beltatia.platform.services.purchases.google.PurchaseUpdatedListener
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.PurchasesHandler
import com.beltatia.platform.services.purchases.google.RetryHelper
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager
import com.beltatia.platform.services.purchases.google.products.ProductDetailsManager
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import com.beltatia.platform.services.purchases.google.products.SkuDetailsManager
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform.services.purchases.google.verifier.VerifierEventsSender
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry

import java.util.concurrent.Executors

import kotlin.jvm.JvmStatic

object BillingManagerFactory {
    /**
     * The preference file shared by analytics, purchase telemetry and the unfinished-transaction
     * store.
     */
    private const val SHARED_PREFS_KEY = "com.topfreegames.billing"
    private const val RECEIPTS_VERIFIER_SHARED_PREFS_KEY = "gbrvpp"

    @JvmStatic
    fun createBillingManager(settings: BillingManagerSettings): IBilling {
        // The when covers every BillingManagerType, so adding an enum constant stops this
        // compiling until a branch is added.
        return when (settings.type) {
            BillingManagerType.GOOGLE -> createGoogleBillingManager(settings)
        }
    }

    private fun createGoogleBillingManager(settings: BillingManagerSettings): IBilling {
        val billingListener = settings.billingListener
        val context = settings.context

        val sharedPreferences = context
            .getSharedPreferences(
                SHARED_PREFS_KEY,
                Context.MODE_PRIVATE
            )
        val gson = Gson()

        val analytics = BillingAnalytics(
            sharedPreferences,
            settings.analyticsManager,
            gson
        )

        val telemetry = Telemetry()
        // RetryHelper gets a one-thread scheduled pool, so tasks it schedules run one after
        // another.
        val scheduledExecutorService = Executors.newScheduledThreadPool(1)
        val retryHelper = RetryHelper(scheduledExecutorService)
        val purchasesTelemetry = PurchasesTelemetry(telemetry, sharedPreferences, gson)
        val verifierServer = ReceiptVerifierServer()
        // A missing entry or a value of another type becomes null through the safe cast instead of
        // throwing.
        val customPlayerIdProvider =
            settings.getProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER) as? CustomPlayerIdProvider
        val deviceModel = DeviceInfoRetriever.getDeviceModel()

        val internalListener = InternalGoogleBillingListener(
            billingListener, analytics, purchasesTelemetry
        )

        val unfinishedTransactionsManager = UnfinishedTransactionsManager(sharedPreferences)

        // Receipt verification keeps its state in its own preference file, separate from the main
        // billing preferences.
        val receiptVerifierPreferences =
            context.getSharedPreferences(
                RECEIPTS_VERIFIER_SHARED_PREFS_KEY,
                Context.MODE_PRIVATE
            )
        // Built with the settings' device id, enabled services and payload builder, plus the
        // advertising id read at this moment.
        val receiptVerifier = ReceiptVerifier(
            receiptVerifierPreferences,
            verifierServer,
            settings.deviceId,
            deviceModel,
            settings.enabledServices,
            AnalyticsInfoRetriever.getLegacyAdvertisingId(),
            customPlayerIdProvider,
            retryHelper,
            settings.payloadBuilder,
            purchasesTelemetry
        )
        val purchasedProducts = PurchasedProductsManager()

        val purchaseAcknowledger = PurchaseAcknowledger(retryHelper)
        val purchaseConsumer =
            PurchaseConsumer(settings.consumables, analytics, purchasedProducts, retryHelper)
        val verifierEventsSender = VerifierEventsSender(analytics)

        val purchaseVerifier = PurchaseVerifier(
            receiptVerifier,
            internalListener,
            verifierEventsSender,
            purchasedProducts,
            purchaseAcknowledger
        )
        val purchasesHandler = PurchasesHandler(
            analytics,
            internalListener,
            purchaseVerifier,
            receiptVerifier,
            purchasedProducts,
            unfinishedTransactionsManager
        )

        val purchaseUpdatedListener = PurchaseUpdatedListener(
            analytics,
            internalListener,
            purchasesHandler,
            purchasedProducts
        )

        // setListener sends every purchase update for this client to the PurchaseUpdatedListener.
        val billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(purchaseUpdatedListener)
            .build()

        purchaseAcknowledger.setBillingClient(billingClient)
        purchaseConsumer.setBillingClient(billingClient)

        val productDetailsSupport =
            billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
        // Any response code other than OK picks SkuDetailsManager; for example,
        // FEATURE_NOT_SUPPORTED selects SkuDetailsManager.
        val productsManager: ProductsManager =
            if (productDetailsSupport.responseCode == BillingClient.BillingResponseCode.OK) {
                ProductDetailsManager()
            } else {
                SkuDetailsManager()
            }

        // Analytics is built before the products manager is known, so the manager is given to it
        // here.
        analytics.setProductsManager(productsManager)

        // settings.products is empty when the builder never set a products list.
        return GoogleBilling(
            billingClient,
            settings.products,
            analytics,
            internalListener,
            purchaseUpdatedListener,
            purchasesHandler,
            receiptVerifier,
            purchasedProducts,
            retryHelper,
            productsManager,
            purchaseConsumer,
            unfinishedTransactionsManager,
            settings.payloadBuilder,
            purchasesTelemetry
        )
    }
}
