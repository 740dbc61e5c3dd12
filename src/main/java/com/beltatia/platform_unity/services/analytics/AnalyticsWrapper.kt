/*
 * Holds one AnalyticsManager, created on first access of instance; @JvmStatic exposes it to Java
 * as a static getter.
 */
package com.beltatia.platform_unity.services.analytics

import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.analytics.IAnalyticsManager

object AnalyticsWrapper {
    /** The analytics manager that the game's services share. */
    @JvmStatic
    val instance: IAnalyticsManager by lazy { AnalyticsManager() }
}
