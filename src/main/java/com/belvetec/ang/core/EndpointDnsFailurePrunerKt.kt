@file:JvmName("EndpointDnsFailurePrunerKt")

package com.belvetec.ang.core

import com.belvetec.ang.dto.V2rayConfig

/**
 * Exactly one of outboundTag or balancerTag is set, and a non-blank primary balancer takes
 * precedence.
 */
fun routeRuleToPrimaryVpn(
    rule: V2rayConfig.RoutingBean.RulesBean,
    primaryOutboundTag: String,
    primaryBalancerTag: String?
) {
    if (!primaryBalancerTag.isNullOrBlank()) {
        rule.outboundTag = null
        rule.balancerTag = primaryBalancerTag
    } else {
        rule.outboundTag = primaryOutboundTag
        rule.balancerTag = null
    }
}
