/*
 * Reads option markers appended to a host remark as trailing "| TOKEN" segments, matched
 * case-insensitively. It returns the remark without them, plus flags for last-resort and
 * system-DNS endpoint use.
 */
package com.belvetec.ang.util

import java.util.Locale
import kotlin.text.Regex

object HostSelectionRemark {
    private const val LAST = "LAST"
    private const val LEGACY_LAST = "COST:LAST"
    private const val SYSTEM_DNS = "FT:DNS:SYSTEM"
    /**
     * Captures the final pipe-separated segment, e.g. "Tokyo | last" yields "last".
     */
    private val terminalTokenSuffix = Regex("""\s*\|\s*([^|]+?)\s*$""")

    data class Parsed(
        val displayRemark: String,
        val lastResort: Boolean,
        val useSystemDnsForEndpoint: Boolean,
    )

    /** Strips known trailing "| TOKEN" markers from the remark and reports which were present. */
    fun parse(rawRemark: String): Parsed {
        var remark = rawRemark
        var lastResort = false
        var useSystemDnsForEndpoint = false

        // Peels tokens from the end and stops at the first unknown one, so "A | x | LAST" becomes
        // "A | x" with lastResort set.
        while (true) {
            val match = terminalTokenSuffix.find(remark) ?: break
            when (match.groupValues[1].trim().uppercase(Locale.ROOT)) {
                LEGACY_LAST -> lastResort = true
                LAST -> lastResort = true
                SYSTEM_DNS -> useSystemDnsForEndpoint = true
                else -> break
            }
            remark = remark.removeRange(match.range).trimEnd()
        }

        val blank = remark.isBlank()
        // If only markers were present, the raw remark is shown and both flags are cleared.
        if (blank) remark = rawRemark

        return Parsed(
            displayRemark = remark,
            lastResort = lastResort && !blank,
            useSystemDnsForEndpoint = useSystemDnsForEndpoint && !blank,
        )
    }
}
