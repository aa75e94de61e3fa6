/*
 * Groups the outbound, logical and balancer tag sets that a prune step reports, and each set
 * defaults to empty.
 */
package com.belvetec.ang.core

data class EndpointDnsPruneResult(
    val removedOutboundTags: Set<String> = emptySet(),
    val unavailableLogicalTags: Set<String> = emptySet(),
    val unavailableBalancerTags: Set<String> = emptySet(),
)
