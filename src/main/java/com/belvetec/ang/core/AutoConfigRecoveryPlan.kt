/*
 * Builds a failover order from the eligible guids. It drops the failed guid and splits the rest
 * into primary and reserve groups. Within each group, guids on a node not seen yet come first.
 * nextConfigAlternative then pulls guids from that plan until the optional handover plan accepts
 * one.
 */
package com.belvetec.ang.core

import com.belvetec.ang.service.AutoSelectionCostPolicy

/** Order failover candidates: primary before reserve, each preferring nodes not yet used. */
fun autoConfigRecoveryPlan(
    failedGuid: String?,
    eligible: List<String>,
    nodeKey: (String) -> String,
    isReserve: (String) -> Boolean,
): HandoverFailoverPlan {
    val candidates = eligible.filter { it != failedGuid }
    val partition = AutoSelectionCostPolicy.partition(candidates, isReserve)
    val usedNodes = mutableSetOf<String>()
    // The failed guid's node counts as already used, and this one set is shared by both groups.
    if (failedGuid != null) usedNodes += nodeKey(failedGuid)

    fun orderedByNode(ordered: List<String>): List<String> {
        val first = mutableListOf<String>()
        val later = mutableListOf<String>()
        // Example: primary [a, b, c] on nodes [n1, n1, n2], with the failed guid on n2, orders as
        // a, b, c. Here b repeats n1 and c repeats the failed node.
        ordered.forEach { guid ->
            if (usedNodes.add(nodeKey(guid))) first += guid
            else later += guid
        }
        return first + later
    }

    return HandoverFailoverPlan(
        orderedByNode(partition.primary) + orderedByNode(partition.reserve),
    )
}

/** Skip candidates the handover plan cannot choose. */
fun HandoverFailoverPlan.nextConfigAlternative(
    handover: HandoverFailoverPlan?,
): String? {
    while (true) {
        val guid = next() ?: return null
        if (handover == null || handover.choose(guid) != null) return guid
    }
}
