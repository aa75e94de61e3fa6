/*
 * Describes one logical outbound and its member tags. The constructor rejects a blank logical tag,
 * an empty member set and blank members.
 */
package com.belvetec.ang.core

data class EndpointOutboundTopology(
    val logicalTag: String,
    val kind: EndpointOutboundTopologyKind,
    val memberTags: Set<String>,
    val isPrimary: Boolean,
    val balancerTag: String? = null,
) {
    init {
        require(logicalTag.isNotBlank()) { "Logical outbound tag must not be blank" }
        require(memberTags.isNotEmpty()) { "Endpoint topology must contain at least one member" }
        require(memberTags.all(String::isNotBlank)) { "Endpoint topology member tags must not be blank" }
        // A balancer tag is required exactly when kind is POLICY_GROUP, and a blank balancerTag
        // counts as absent.
        require((kind == EndpointOutboundTopologyKind.POLICY_GROUP) == !balancerTag.isNullOrBlank()) {
            "Only policy groups may own a balancer tag, and every policy group must own one"
        }
    }
}
