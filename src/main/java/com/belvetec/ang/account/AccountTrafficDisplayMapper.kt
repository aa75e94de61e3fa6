/*
 * Turns a session's byte counts into the gigabyte strings and the progress value in thousandths
 * that the account screen shows.
 */
package com.belvetec.ang.account

import java.text.NumberFormat

/** Gigabytes as the account screen shows them; limitGigabytes is null for unlimited traffic. */
data class AccountTrafficDisplay(
    val usedGigabytes: String,
    val limitGigabytes: String?,
    val progressPermille: Int,
)

object AccountTrafficDisplayMapper {
    /**
     * Binary gigabytes: 1,073,741,824 bytes each.
     */
    private const val BYTES_PER_GIGABYTE = 1024.0 * 1024.0 * 1024.0

    /** Null when the server sent no used traffic, so there is nothing to show. */
    fun from(session: AccountSession): AccountTrafficDisplay? {
        val used = session.trafficUsedBytes ?: return null
        val limit = session.trafficLimitBytes?.takeIf { it > 0L }
        // Progress example: 1.5 GiB used of a 2 GiB limit gives 750. Usage above the limit is
        // capped at 1000, and unlimited traffic shows 0.
        return AccountTrafficDisplay(
            usedGigabytes = gigabytes(used),
            limitGigabytes = limit?.let(::gigabytes),
            progressPermille = limit?.let { (used * 1000.0 / it).toInt().coerceIn(0, 1000) } ?: 0,
        )
    }

    /**
     * Formats with the device locale's separators and at most one fraction digit, so 0.46 GiB
     * prints as 0.5, or as 0,5 in locales that use a decimal comma.
     */
    private fun gigabytes(bytes: Long): String =
        NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }.format(bytes / BYTES_PER_GIGABYTE)
}
