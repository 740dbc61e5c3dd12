/*
 * Lists the billing backends the factory can build; GOOGLE is the only one.
 */
package com.beltatia.platform.services.purchases

enum class BillingManagerType {
    GOOGLE
}
