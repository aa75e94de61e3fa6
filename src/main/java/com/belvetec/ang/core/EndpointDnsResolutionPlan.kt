/*
 * Holds the immutable result of buildPlan. Both lookups default to SECURE_BOOTSTRAP, and
 * modeForHost normalizes its argument the same way the plan's host keys were built.
 */
package com.belvetec.ang.core

data class EndpointDnsResolutionPlan(
    val modesByTag: Map<String, EndpointDnsMode>,
    val modesByHost: Map<String, EndpointDnsMode>,
) {
    fun modeForTag(outboundTag: String): EndpointDnsMode {
        return modesByTag[outboundTag] ?: EndpointDnsMode.SECURE_BOOTSTRAP
    }

    fun modeForHost(host: String): EndpointDnsMode {
        return modesByHost[EndpointDnsPolicyRegistry.normalizeHost(host)] ?: EndpointDnsMode.SECURE_BOOTSTRAP
    }
}
