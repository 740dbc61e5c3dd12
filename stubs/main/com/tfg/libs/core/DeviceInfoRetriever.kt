// Stand-in for the outside core library's DeviceInfoRetriever (com.tfg.libs.core), which can't be
// had here: reads the app's version from the package manager, region and language from the
// default locale, and the device model from Build.
package com.tfg.libs.core

import android.content.Context
import android.os.Build
import java.util.Locale

object DeviceInfoRetriever {
    @JvmStatic
    fun getAppVersionCode(context: Context): Int = packageInfo(context)?.versionCode ?: 0

    @JvmStatic
    fun getAppVersionName(context: Context): String = packageInfo(context)?.versionName ?: ""

    @JvmStatic
    fun getRegionCode(): String = Locale.getDefault().country

    @JvmStatic
    fun getLanguageCode(): String = Locale.getDefault().language

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL

    @Suppress("DEPRECATION")
    private fun packageInfo(context: Context) = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: Exception) {
        Logger.warn(this, e)
        null
    }
}
