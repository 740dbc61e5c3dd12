/*
 * Maps Play Billing's integer response codes to enum values with labels for the logs. getByCode
 * searches the values in declaration order and falls back to UNKNOWN when none matches.
 * RETRYABLE_CODES holds raw integers, so callers test a result's responseCode against it directly,
 * with no lookup.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * Play Billing's response codes with a readable label for the logs.
 */
internal enum class BillingResponse(val code: Int, val label: String) {
    SERVICE_TIMEOUT(BillingResponseCode.SERVICE_TIMEOUT, "Service timeout"),
    FEATURE_NOT_SUPPORTED(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported"),
    SERVICE_DISCONNECTED(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected"),
    OK(BillingResponseCode.OK, "OK"),
    USER_CANCELED(BillingResponseCode.USER_CANCELED, "User canceled"),
    SERVICE_UNAVAILABLE(BillingResponseCode.SERVICE_UNAVAILABLE, "Service unavailable"),
    BILLING_UNAVAILABLE(BillingResponseCode.BILLING_UNAVAILABLE, "Billing unavailable"),
    ITEM_UNAVAILABLE(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable"),
    DEVELOPER_ERROR(BillingResponseCode.DEVELOPER_ERROR, "Developer error"),
    ERROR(BillingResponseCode.ERROR, "Error"),
    ITEM_ALREADY_OWNED(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"),
    ITEM_NOT_OWNED(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"),
    /**
     * The fallback that getByCode returns for any code not listed above.
     */
    UNKNOWN(Int.MIN_VALUE, "Unknown");

    companion object {
        /** The codes that a later try of the same call may get over. */
        val RETRYABLE_CODES = setOf(
            BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.SERVICE_TIMEOUT,
            BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.ERROR
        )

        /**
         * For example, BillingResponseCode.ITEM_NOT_OWNED gives ITEM_NOT_OWNED and its label "Item
         * not owned", while an unlisted code gives UNKNOWN.
         */
        fun getByCode(code: Int): BillingResponse = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
