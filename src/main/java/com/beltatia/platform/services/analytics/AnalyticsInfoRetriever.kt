/*
 * Keeps the install's analytics values in one private SharedPreferences file, whose object is
 * cached from the first context that any method receives. The activation date and the first
 * install id are made on first request, stored, and read back from then on. The first-run answer
 * is worked out once per process and cached. getLegacyAdvertisingId only reads, so it returns null
 * until another method has cached the preferences.
 */
package com.beltatia.platform.services.analytics

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * The install's analytics values, kept in SharedPreferences: the first install id and the
 * activation date are made once, and the first run is the process that recorded it.
 */
object AnalyticsInfoRetriever {
    private const val PREFS_NAME = "com.beltatia.platform.analytics"
    private const val ADVERTISING_ID_KEY = "advertisingId"
    private const val ACTIVATION_DATE_KEY = "activationDate"
    private const val FIRST_INSTALL_ID_KEY = "firstInstallId"
    private const val FIRST_RUN_RECORDED_KEY = "firstRunRecorded"

    /**
     * Set by preferences() on first use and reused after that, whichever context later calls pass.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Null until first asked, then fixed for the life of the process. The process that records the
     * flag keeps answering true, while later processes find it stored and answer false.
     */
    private var isFirstRun: Boolean? = null

    /** Null while no advertising id has been stored, or no context has been seen yet. */
    @JvmStatic
    @Synchronized
    fun getLegacyAdvertisingId(): String? = preferences?.getString(ADVERTISING_ID_KEY, null)

    /** The day of the first call, as yyyy-MM-dd in UTC. */
    @JvmStatic
    fun getLegacyActivationDate(context: Context): String = getOrCreate(context, ACTIVATION_DATE_KEY) {
        // Formatted in UTC, so the stored day doesn't depend on the device's time zone.
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    }

    @JvmStatic
    fun getLegacyFirstInstallId(context: Context): String =
        getOrCreate(context, FIRST_INSTALL_ID_KEY) { UUID.randomUUID().toString() }

    @JvmStatic
    @Synchronized
    fun getLegacyIsFirstRun(context: Context): Boolean = isFirstRun ?: run {
        val prefs = preferences(context)
        val firstRun = !prefs.getBoolean(FIRST_RUN_RECORDED_KEY, false)
        // apply() writes in the background, and the cached isFirstRun covers this process whether
        // or not the write has finished.
        if (firstRun) prefs.edit().putBoolean(FIRST_RUN_RECORDED_KEY, true).apply()
        isFirstRun = firstRun
        firstRun
    }

    @Synchronized
    private fun getOrCreate(context: Context, key: String, create: () -> String): String {
        val prefs = preferences(context)
        // If the key is missing, create() runs and its value is stored. The method is
        // synchronized, so two threads can't both create and store different ids.
        return prefs.getString(key, null) ?: create().also { prefs.edit().putString(key, it).apply() }
    }

    @Synchronized
    private fun preferences(context: Context): SharedPreferences = preferences
        ?: context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { preferences = it }
}
