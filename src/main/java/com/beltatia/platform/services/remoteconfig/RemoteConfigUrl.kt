/*
 * Builds the remote-config request URL and the Basic authorization header value that goes with it.
 * The three-argument get picks the staging or production base from the debug flag and appends the
 * /config path. It then adds the device and app query parameters from getQueryBasicParameters,
 * followed by any caller-supplied pairs, and caches the result in url. The no-argument get returns
 * that cached string, which stays empty until the builder has run once. Every value goes through
 * encode, which URL-encodes it as UTF-8 and maps an empty value to an empty string.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context
import android.os.Build
import android.util.Base64
import com.tfg.libs.core.Cipher
import com.tfg.libs.core.DeviceInfoRetriever
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object RemoteConfigUrl {
    private const val REMOTE_CONFIG_ENCRYPTED_CREDENTIALS = "DUrijYEHxjo2i2wi8WxTsJH5XN2NBJk1Sj0aaQrjPdl="
    private const val REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS = "bGy1+pCGrBy8IvFJXYR2cV=="
    private const val REMOTE_CONFIG_PRODUCTION_URL = "https://remote-config.example"
    private const val REMOTE_CONFIG_STAGING_URL = "https://remote-config-staging.example"
    
    /**
     * Shared across calls, and each call to the three-argument get overwrites it.
     */
    private var url: String = ""

    @JvmStatic
    fun get(): String {
        return url
    }
    
    @JvmStatic
    fun get(context: Context, additionalParams: Map<String, String>?, debug: Boolean): String {
        val builder = StringBuilder().apply {
            append(if (debug) REMOTE_CONFIG_STAGING_URL else REMOTE_CONFIG_PRODUCTION_URL)
            append("/config?")
            append(getQueryBasicParameters(context))
            if (additionalParams != null) {
                for ((key, value) in additionalParams) {
                    // Only the value is URL-encoded; the key is appended as given. Pairs follow
                    // the basic parameters in the map's iteration order.
                    append("&$key=${encode(value)}")
                }
            }
        }
        url = builder.toString()
        return url
    }

    @JvmStatic
    fun getAuthProperty(debug: Boolean): String {
        // Picks the debug or production ciphertext and decrypts it with Cipher. The result is
        // Base64-encoded without line breaks to form the value of an HTTP Basic Authorization
        // header.
        val code = Cipher.decrypt(if (debug) REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS else REMOTE_CONFIG_ENCRYPTED_CREDENTIALS)
        return "Basic " + Base64.encodeToString(code.toByteArray(), Base64.NO_WRAP)
    }

    @JvmStatic
    fun getQueryBasicParameters(context: Context): String {
        val builder = StringBuilder()
        builder.append("bundle_id=")
        builder.append(encode(context.packageName))
        val versionCode: Int = DeviceInfoRetriever.getAppVersionCode(context)
        var versionName: String = DeviceInfoRetriever.getAppVersionName(context)
        val regionCode = DeviceInfoRetriever.getRegionCode()
        val languageCode = DeviceInfoRetriever.getLanguageCode()
        val deviceModel = DeviceInfoRetriever.getDeviceModel()
        // A missing advertising id is sent as an empty adid value.
        val advertisingId = AnalyticsInfoRetriever.getLegacyAdvertisingId() ?: ""
        val activationDate = AnalyticsInfoRetriever.getLegacyActivationDate(context)
        val firstInstallId = AnalyticsInfoRetriever.getLegacyFirstInstallId(context)
        val isFirstRun = AnalyticsInfoRetriever.getLegacyIsFirstRun(context)
        // Drop any suffix after the first '-' in the version name
        val i = versionName.indexOf('-')
        // The check i > 0 leaves a name unchanged if it has no '-' or starts with '-'. For
        // example, 2.3.1-beta becomes 2.3.1.
        if (i > 0) {
            versionName = versionName.substring(0, i)
        }
        // versionCode and isFirstRun are appended directly without encode, for example
        // fresh_install=true. Every other value passes through encode.
        builder.append("&platform=")
                .append(encode("android"))
                .append("&build_n=")
                .append(versionCode)
                .append("&game_v=")
                .append(encode(versionName))
                .append("&lib_v=")
                .append(encode("1.42.0-alpha-nogpg.1"))
                .append("&os_v=")
                .append(encode(Build.VERSION.RELEASE))
                .append("&region=")
                .append(encode(regionCode))
                .append("&language=")
                .append(encode(languageCode))
                .append("&device_type=")
                .append(encode(deviceModel))
                .append("&adid=")
                .append(encode(advertisingId))
                .append("&activation_date=")
                .append(encode(activationDate))
                .append("&fiu=")
                .append(encode(firstInstallId))
                .append("&fresh_install=")
                .append(isFirstRun)
        return builder.toString()
    }

    private fun encode(value: String): String {
        // Empty input returns empty, so the parameter still appears with no value, for example
        // adid=.
        return if (value.isNotEmpty()) {
            try {
                URLEncoder.encode(value, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                // An unsupported charset is logged and yields an empty value, so the rest of the
                // URL is still built.
                Logger.warn(RemoteConfigUrl::class.java, e)
                ""
            }
        } else {
            ""
        }
    }
}
