/*
 * Collects purchase configuration into a BillingManagerSettings and turns it into a
 * BillingManager. Each with-method changes the settings object in place and returns the same
 * builder, so calls chain in any order and a repeated call overwrites the earlier value. build
 * hands the settings to BillingManagerFactory and wraps the returned IBilling.
 */
package com.beltatia.platform.services.purchases

class BillingManagerBuilder(private val billingManagerSettings: BillingManagerSettings) {
    fun withProducts(products: List<String>): BillingManagerBuilder {
        billingManagerSettings.putProperty(BillingManagerSettings.PRODUCTS_KEY, products)
        return this
    }

    fun withConsumables(products: List<String>): BillingManagerBuilder {
        // The factory hands these to PurchaseConsumer.
        billingManagerSettings.putProperty(BillingManagerSettings.CONSUMABLES_KEY, products)
        return this
    }

    fun withEnabledServices(enabledServices: List<String>): BillingManagerBuilder {
        // Stored as a typed field rather than a map entry, then passed to ReceiptVerifier by the
        // factory.
        billingManagerSettings.enabledServices = enabledServices
        return this
    }

    fun withGoogle(): BillingManagerBuilder {
        billingManagerSettings.type = BillingManagerType.GOOGLE
        return this
    }

    fun withPayloadBuilder(builder: PayloadBuilder): BillingManagerBuilder {
        billingManagerSettings.payloadBuilder = builder
        return this
    }

    fun withCustomPlayerId(provider: CustomPlayerIdProvider): BillingManagerBuilder {
        billingManagerSettings.putProperty(
            BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER,
            provider
        )
        return this
    }


    /**
     * Each call builds a whole new billing stack from the current settings and makes the new
     * manager the current instance.
     */
    fun build(): BillingManager {
        val billing = BillingManagerFactory.createBillingManager(billingManagerSettings)
        return BillingManager(billing)
    }
}
