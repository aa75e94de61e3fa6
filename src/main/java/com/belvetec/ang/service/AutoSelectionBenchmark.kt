/*
 * Logs automatic-selection timing marks at warning level with the stage and the milliseconds since
 * boot. Blank details are omitted, and other details are trimmed and added after one space.
 */
package com.belvetec.ang.service

import android.os.SystemClock
import android.util.Log

object AutoSelectionBenchmark {
    private const val TAG = "FluffyAutoBench"

    fun mark(stage: String, details: String = "") {
        val suffix = details.trim().takeIf { it.isNotEmpty() }?.let { " $it" }.orEmpty()
        Log.w(
            TAG,
            "profile=PROD stage=$stage uptime_ms=${SystemClock.elapsedRealtime()}$suffix"
        )
    }
}
