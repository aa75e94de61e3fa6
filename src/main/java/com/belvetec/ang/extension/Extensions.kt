/*
 * Small checks on strings and profile kinds, plus a formatter for transfer rates that uses steps
 * of 1024.
 */
package com.belvetec.ang.extension

import com.belvetec.ang.enums.EConfigType
import java.util.Locale

fun String?.isNotNullEmpty(): Boolean = !isNullOrEmpty()

/** A group stands for several outbounds, so it is no single location. */
fun isGroupType(configType: EConfigType): Boolean = configType == EConfigType.POLICYGROUP

/** A full config or a group has no single server and port to pre-check. */
fun EConfigType.isComplexType(): Boolean = this == EConfigType.CUSTOM || isGroupType(this)

/** Bytes per second as "512 B/s", "1.5 KB/s", "12.0 MB/s". */
fun Long.toSpeedString(): String {
    val units = listOf("B/s", "KB/s", "MB/s", "GB/s")
    var value = coerceAtLeast(0L).toDouble()
    var unit = 0
    // Divides by 1024 until the value is below 1024 or the unit is GB/s. So 1536 gives 1.5 KB/s,
    // and a negative rate becomes 0 B/s.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Bytes per second are shown as a whole number. Larger units get one decimal, and Locale.US
    // makes the separator a dot.
    return if (unit == 0) "${value.toLong()} ${units[0]}" else String.format(Locale.US, "%.1f %s", value, units[unit])
}
