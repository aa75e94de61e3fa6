package com.belvetec.ang.util

import android.util.Log
import com.belvetec.ang.handler.MmkvManager

/** Logcat output filtered by the core log level setting ("pref_core_loglevel"). */
object LogUtil {
    @Volatile
    private var minPriority = Log.WARN

    /** Called when the setting changes, so later messages follow the new level. */
    fun refreshLogLevel() {
        val level = runCatching { MmkvManager.decodeSettingsString("pref_core_loglevel") }.getOrNull()
        minPriority = when (level) {
            "debug" -> Log.DEBUG
            "info" -> Log.INFO
            "error" -> Log.ERROR
            "none" -> Int.MAX_VALUE
            else -> Log.WARN
        }
    }

    fun d(tag: String, msg: String) {
        if (minPriority <= Log.DEBUG) Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        if (minPriority <= Log.INFO) Log.i(tag, msg)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        if (minPriority <= Log.WARN) Log.w(tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        if (minPriority <= Log.ERROR) Log.e(tag, msg, tr)
    }
}
