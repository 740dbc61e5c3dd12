/*
 * @Volatile makes one attempt's finished flag visible to attempts on other threads.
 */
package com.beltatia.platform.services.purchases.google.verifier

/**
 * Shared by every verification attempt of one purchase; set once an attempt has settled.
 */
internal class SyncData {
    @Volatile
    var finished = false
}
