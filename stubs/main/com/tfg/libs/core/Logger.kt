// Stand-in for the outside core library's Logger (com.tfg.libs.core), which can't be had here:
// writes to Android's log, debug lines only once enabled, warnings always.
package com.tfg.libs.core

import android.util.Log

object Logger {
    @Volatile
    private var enabled = false

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun log(source: Any, message: String) {
        if (enabled) Log.d(tag(source), message)
    }

    @JvmStatic
    fun warn(source: Any, message: String) {
        Log.w(tag(source), message)
    }

    @JvmStatic
    fun warn(source: Any, error: Throwable) {
        Log.w(tag(source), error.message, error)
    }

    private fun tag(source: Any) = (source as? Class<*> ?: source.javaClass).simpleName
}
