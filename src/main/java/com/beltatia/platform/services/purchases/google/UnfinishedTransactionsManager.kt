/*
 * Keeps a set of SKUs in SharedPreferences under one key. Each change reads the stored set, adds
 * or removes one SKU and writes the whole set back, and @Synchronized keeps those
 * read-modify-write steps from interleaving.
 */
package com.beltatia.platform.services.purchases.google

import android.content.SharedPreferences

/**
 * The SKUs whose purchase the game has not finished yet, kept across restarts.
 */
internal class UnfinishedTransactionsManager(private val sharedPreferences: SharedPreferences) {

    @Synchronized
    fun getUnfinishedTransactions(): Set<String> =
        sharedPreferences.getStringSet(UNFINISHED_TRANSACTIONS_KEY, null)?.toSet() ?: emptySet()

    @Synchronized
    fun saveUnfinishedTransaction(sku: String) = store(getUnfinishedTransactions() + sku)

    @Synchronized
    fun removeUnfinishedTransaction(sku: String) = store(getUnfinishedTransactions() - sku)

    private fun store(skus: Set<String>) {
        sharedPreferences.edit().putStringSet(UNFINISHED_TRANSACTIONS_KEY, skus).apply()
    }

    companion object {
        const val UNFINISHED_TRANSACTIONS_KEY = "UNFINISHED_TRANSACTIONS_KEY"
    }
}
