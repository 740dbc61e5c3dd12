/*
 * Lets the game supply a player id on request; the return may be null.
 */
package com.beltatia.platform.services.purchases

interface CustomPlayerIdProvider {
    fun onCustomPlayerIdRequested(): String?
}
