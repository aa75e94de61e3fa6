package com.belvetec.ang.service

import android.content.Context
import android.provider.Settings

/**
 * Returns the device boot count from global settings, or -1 when it is missing or reading it
 * throws.
 */
object VpnBootEpoch {
    fun read(context: Context): Int =
        runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        }.getOrDefault(-1)
}
