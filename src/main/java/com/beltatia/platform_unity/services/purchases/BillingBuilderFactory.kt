/*
 * Creates the BillingManagerBuilder used by BillingWrapper. It puts the activity, the shared
 * analytics wrapper, a new UnityBillingListener and the device id into its settings, and attaches
 * a payload builder that returns customPayload.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingManagerBuilder
import com.beltatia.platform.services.purchases.BillingManagerSettings
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper

object BillingBuilderFactory {
    /**
     * The payload builder reads this property each time it builds rather than copying it, so
     * assigning a new map later also changes payloads from builders already created.
     */
    var customPayload: Map<String, String> = emptyMap()

    fun createBuilder(
        activity: Activity,
        debug: Boolean,
        deviceId: String
    ): BillingManagerBuilder {
        if (debug) {
            // Debug only turns logging on; passing false never turns it off.
            Logger.setEnabled(true)
        }

        return BillingManagerBuilder(
            BillingManagerSettings(activity,
                AnalyticsWrapper.instance,
                UnityBillingListener(),
                deviceId)
        ).withPayloadBuilder(object : PayloadBuilder {
            override fun build(): Map<String, String> {
                return customPayload
            }
        })
    }
}
