/*
 * Declares sendEvent, the one call through which services emit analytics events.
 */
package com.beltatia.platform.services.analytics

/**
 * Where the services send their analytics events.
 */
interface IAnalyticsManager {
    fun sendEvent(name: String, parameters: Map<String, String>)
}
