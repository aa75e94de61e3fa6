/*
 * Lists host failures. failedOutboundTags takes the union of every failure's tags in first-seen
 * order and is recomputed on each read.
 */
package com.belvetec.ang.core

data class EndpointDnsResolutionResult(
    val failures: List<EndpointDnsResolutionFailure> = emptyList(),
) {
    val failedOutboundTags: Set<String>
        get() = failures.flatMapTo(linkedSetOf()) { it.outboundTags }
}
