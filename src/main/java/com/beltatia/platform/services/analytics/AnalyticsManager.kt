/*
 * Sends analytics events to a server as JSON over HTTP. sendEvent builds the event on the caller's
 * thread and queues the POST on a single-thread executor. Events therefore go out in call order,
 * and a slow request holds up the ones behind it. A refused or failed request is only logged; the
 * event isn't retried.
 */
package com.beltatia.platform.services.analytics

import com.google.gson.Gson
import com.tfg.libs.core.Logger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Delivers each event to the analytics server as JSON over HTTP, one at a time and in order, off
 * the caller's thread. An event that can't be delivered is logged and dropped.
 */
class AnalyticsManager : IAnalyticsManager {
    private val executor = Executors.newSingleThreadExecutor()
    private val gson = Gson()

    override fun sendEvent(name: String, parameters: Map<String, String>) {
        // The timestamp is taken at call time, not when the queued request is sent.
        val event = mapOf("event" to name, "timestamp" to System.currentTimeMillis(), "parameters" to parameters)
        executor.execute {
            try {
                // serverAddress is read for each event, so changing the system property affects
                // events queued after the change.
                val connection = URL("$serverAddress/events").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(gson.toJson(event).toByteArray()) }
                // Reading responseCode waits for the server's answer. A non-2xx code is only
                // logged.
                if (connection.responseCode !in 200..299) {
                    Logger.warn(this, "Analytics event $name refused with HTTP ${connection.responseCode}")
                }
                connection.disconnect()
            } catch (e: Exception) {
                // Network or serialization errors end up here, and the event is lost.
                Logger.warn(this, e)
            }
        }
    }

    companion object {
        private const val ANALYTICS_URL = "https://analytics.example"

        /** The system property beltatia.analytics.url points runs elsewhere. */
        val serverAddress: String
            get() = System.getProperty("beltatia.analytics.url") ?: ANALYTICS_URL
    }
}
