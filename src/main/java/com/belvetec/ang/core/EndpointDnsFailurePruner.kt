/*
 * Applies endpoint DNS failures to a V2rayConfig by mapping each member outbound tag to its
 * topology, deciding per topology kind what to remove, then deleting outbounds and balancers and
 * pointing routing rules that used them at the primary topology. Invalid topology input (not
 * exactly one primary, a tag in two topologies, a failed tag in none) throws before the config is
 * touched. A failing primary throws from inside the loop, which also runs before any config
 * change, so the config is left unmodified.
 */
package com.belvetec.ang.core

import com.belvetec.ang.dto.V2rayConfig

/**
 * Removes an unavailable optional topology and repairs every route or balancer
 * that could still reference it. Failures in a required primary topology fail
 * closed immediately.
 */
object EndpointDnsFailurePruner {
    fun apply(
        config: V2rayConfig,
        topologies: List<EndpointOutboundTopology>,
        resolution: EndpointDnsResolutionResult
    ): EndpointDnsPruneResult {
        val failedOutbounds = resolution.failedOutboundTags
        // With no failures the topology list is not validated at all.
        if (failedOutbounds.isEmpty()) {
            return EndpointDnsPruneResult()
        }

        val primaryTopologies = topologies.filter { it.isPrimary }
        require(primaryTopologies.size == 1) {
            "Exactly one primary endpoint topology is required when pruning DNS failures"
        }
        val primary = primaryTopologies.single()
        val topologyByOutbound = LinkedHashMap<String, EndpointOutboundTopology>()
        topologies.forEach { topology ->
            topology.memberTags.forEach { tag ->
                check(topologyByOutbound.putIfAbsent(tag, topology) == null) {
                    "Outbound '$tag' belongs to more than one endpoint topology"
                }
            }
        }
        // Every failed tag must belong to some topology; otherwise it could not be pruned or
        // rerouted.
        val uncoveredFailures = failedOutbounds - topologyByOutbound.keys
        check(uncoveredFailures.isEmpty()) {
            "DNS-failed outbounds have no topology and cannot be pruned safely: $uncoveredFailures"
        }

        val removedOutbounds = LinkedHashSet<String>()
        val removedLogicalTags = LinkedHashSet<String>()
        val removedBalancers = LinkedHashSet<String>()

        topologies.forEach { topology ->
            val failedMembers = topology.memberTags.intersect(failedOutbounds)
            if (failedMembers.isEmpty()) return@forEach

            // For example, one failed hop in a three-outbound proxy chain removes all three
            // outbounds and the chain's logical tag.
            when (topology.kind) {
                EndpointOutboundTopologyKind.NORMAL,
                EndpointOutboundTopologyKind.PROXY_CHAIN -> {
                    if (topology.isPrimary) {
                        throw requiredFailure(topology, failedMembers, resolution)
                    }
                    removedOutbounds.addAll(topology.memberTags)
                    removedLogicalTags.add(topology.logicalTag)
                }

                EndpointOutboundTopologyKind.POLICY_GROUP -> {
                    // Only the failed members are removed; healthy members stay in the group.
                    removedOutbounds.addAll(failedMembers)
                    val memberCount = topology.memberTags.size
                    // With 2 of 3 members failed only those 2 go; with all 3 failed the group's
                    // logical tag and balancer are removed too.
                    if (failedMembers.size == memberCount) {
                        if (topology.isPrimary) {
                            throw requiredFailure(topology, failedMembers, resolution)
                        }
                        removedLogicalTags.add(topology.logicalTag)
                        topology.balancerTag?.let(removedBalancers::add)
                    }
                }
            }
        }

        config.outbounds.removeAll { it.tag in removedOutbounds }
        if (removedBalancers.isNotEmpty()) {
            // The balancer list becomes null rather than empty when no balancer remains.
            config.routing.balancers = config.routing.balancers
                ?.filterNot { it.tag in removedBalancers }
                ?.takeIf { it.isNotEmpty() }
        }

        // A rule is redirected if it names a removed logical tag, a removed member outbound or a
        // removed balancer.
        config.routing.rules.forEach { rule ->
            val referencesManagedDestination =
                rule.outboundTag in removedLogicalTags ||
                    rule.outboundTag in removedOutbounds ||
                    rule.balancerTag in removedBalancers
            if (referencesManagedDestination) {
                rule.routeToPrimary(primary)
            }
        }

        return EndpointDnsPruneResult(
            removedOutboundTags = removedOutbounds,
            unavailableLogicalTags = removedLogicalTags,
            unavailableBalancerTags = removedBalancers
        )
    }

    private fun requiredFailure(
        topology: EndpointOutboundTopology,
        failedMembers: Set<String>,
        resolution: EndpointDnsResolutionResult
    ): EndpointDnsRequiredOutboundException {
        // Uses the first failure that shares a tag with the failed members; without one, the
        // message says "Endpoint DNS" and names no host, for example "System DNS failed for 'h':
        // required primary outbound 'x' is unavailable".
        val failure = resolution.failures.firstOrNull { failure ->
            failure.outboundTags.any { it in failedMembers }
        }
        val dnsMode = failure?.mode?.label() ?: "Endpoint DNS"
        val host = failure?.host?.let { " for '$it'" }.orEmpty()
        val scope = if (topology.kind == EndpointOutboundTopologyKind.POLICY_GROUP) {
            "every member of primary policy group '${topology.logicalTag}' is unavailable"
        } else {
            "required primary outbound '${topology.logicalTag}' is unavailable"
        }
        return EndpointDnsRequiredOutboundException("$dnsMode failed$host: $scope")
    }

    private fun V2rayConfig.RoutingBean.RulesBean.routeToPrimary(
        primary: EndpointOutboundTopology
    ) {
        routeRuleToPrimaryVpn(
            rule = this,
            primaryOutboundTag = primary.logicalTag,
            primaryBalancerTag = primary.balancerTag
        )
    }

    private fun EndpointDnsMode.label(): String = when (this) {
        EndpointDnsMode.SECURE_BOOTSTRAP -> "Secure DNS bootstrap"
        EndpointDnsMode.SYSTEM -> "System DNS"
    }
}

fun routeRuleToPrimaryVpn(
    rule: V2rayConfig.RoutingBean.RulesBean,
    primaryOutboundTag: String,
    primaryBalancerTag: String?
) {
    // A non-blank balancer tag is preferred; afterwards exactly one of outboundTag and balancerTag
    // is set and the other is null.
    if (!primaryBalancerTag.isNullOrBlank()) {
        rule.outboundTag = null
        rule.balancerTag = primaryBalancerTag
    } else {
        rule.outboundTag = primaryOutboundTag
        rule.balancerTag = null
    }
}
