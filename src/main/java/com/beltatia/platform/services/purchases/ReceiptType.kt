/*
 * mapType matches the verifier's text ignoring case, so "sandbox" gives SANDBOX, while null or any
 * other text gives UNKNOWN.
 */
package com.beltatia.platform.services.purchases

/**
 * Where the verifier says a receipt comes from.
 */
enum class ReceiptType {
    PRODUCTION,
    SANDBOX,
    UNKNOWN;

    companion object {
        fun mapType(type: String?): ReceiptType =
            values().firstOrNull { it.name.equals(type, ignoreCase = true) } ?: UNKNOWN
    }
}
