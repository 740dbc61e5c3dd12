package com.beltatia.platform.services.purchases

/**
 * A store product as loaded from Play. price is the text Play formats for display.
 */
data class ProductInfo(
    val sku: String,
    val type: String,
    val title: String,
    val description: String,
    val price: String,
    val priceAmountMicros: Long,
    val currencyCode: String
) {
    /**
     * The fields that the game builds its product from, joined by ';' in this order.
     */
    fun toBuilderString(): String =
        listOf(sku, type, title, description, price, priceAmountMicros.toString(), currencyCode).joinToString(";")
}
