/*
 * Supplies a string map on demand; EMPTY is a ready builder whose build always returns an empty
 * map.
 */
package com.beltatia.platform.services.purchases

/**
 * Gives the custom payload that goes with analytics and receipt verification.
 */
interface PayloadBuilder {
    fun build(): Map<String, String>

    companion object {
        val EMPTY = object : PayloadBuilder {
            override fun build(): Map<String, String> = emptyMap()
        }
    }
}
