/*
 * Names the three shapes an EndpointOutboundTopology can take, and only POLICY_GROUP carries a
 * balancer tag.
 */
package com.belvetec.ang.core

enum class EndpointOutboundTopologyKind {
    NORMAL,
    PROXY_CHAIN,
    POLICY_GROUP,
}
