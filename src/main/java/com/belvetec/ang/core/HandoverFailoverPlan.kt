/*
 * Hands out failover candidate guids at most once each, in input order without blanks or
 * duplicates, under the object lock. Only chooseForRunningCore records its pick for
 * takeReusedCoreReload, which clears it; choose and next discard any pending pick.
 */
package com.belvetec.ang.core

class HandoverFailoverPlan(candidates: List<String>) {
    private val orderedCandidates = candidates.filter { it.isNotBlank() }.distinct()
    private val attempted = linkedSetOf<String>()
    private var pendingReusedCoreReload: String? = null

    @Synchronized
    fun choose(guid: String): String? {
        pendingReusedCoreReload = null
        return chooseLocked(guid)
    }

    @Synchronized
    fun chooseForRunningCore(guid: String): String? =
        chooseLocked(guid)?.also { pendingReusedCoreReload = it }

    @Synchronized
    fun takeReusedCoreReload(): String? {
        val guid = pendingReusedCoreReload
        pendingReusedCoreReload = null
        return guid
    }

    @Synchronized
    fun next(): String? {
        pendingReusedCoreReload = null
        // firstOrNull with add returns the first unattempted guid and marks it attempted.
        return orderedCandidates.firstOrNull(attempted::add)
    }

    @Synchronized
    fun remainingCandidates(): List<String> =
        orderedCandidates.filterNot(attempted::contains)

    @Synchronized
    fun isExhausted(): Boolean = attempted.size >= orderedCandidates.size

    private fun chooseLocked(guid: String): String? =
        guid.takeIf { it in orderedCandidates && attempted.add(it) }
}
