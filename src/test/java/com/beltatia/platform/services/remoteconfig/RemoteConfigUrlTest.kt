/*
 * Checks that RemoteConfigUrl.get() with no arguments gives an empty string until a URL is built,
 * then the last URL built. It also checks how a build puts together the host, the package's
 * version, the extra parameters and the flag.
 */
package com.beltatia.platform.services.remoteconfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteConfigUrlTest {
    @Test
    fun urlIsEmptyBeforeAnyBuildThenTheLatestOne() {
        assertEquals("", RemoteConfigUrl.get())
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // The suffix after the version number is left out: game_v carries only 2.3.1.
            versionName = "2.3.1-beta"
            versionCode = 42
        }
        // Extra parameters are form-encoded and come last: the space becomes + and & becomes %26.
        val staging = RemoteConfigUrl.get(app, mapOf("level" to "a b&c"), true)
        assertTrue(staging, staging.startsWith(
            "https://remote-config-staging.example/config?bundle_id=org.robolectric.default&platform=android&build_n=42&game_v=2.3.1&"
        ))
        assertTrue(staging, staging.endsWith("&fresh_install=true&level=a+b%26c"))
        val production = RemoteConfigUrl.get(app, null, false)
        assertEquals(production, RemoteConfigUrl.get())
        // Only the host and the extra parameter differ from staging. fresh_install=true appears in
        // both URLs, so it does not follow the third argument.
        assertEquals("https://remote-config.example" + staging.removePrefix("https://remote-config-staging.example")
            .removeSuffix("&level=a+b%26c"), production)
    }
}
