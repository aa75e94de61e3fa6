/*
 * Holds one failed host together with the DNS mode it was under and the outbound tags that share
 * it.
 */
package com.belvetec.ang.core

data class EndpointDnsResolutionFailure(
    val host: String,
    val mode: EndpointDnsMode,
    val outboundTags: Set<String>,
)
