/*
 * Assigns each outbound tag an endpoint DNS mode, then turns tagged endpoints into a plan keyed by
 * tag and by normalized host. buildPlan reads modes through modeForTag, so only registrations made
 * before it runs are reflected. Unregistered tags fall back to SECURE_BOOTSTRAP.
 */
package com.belvetec.ang.core

import java.net.IDN

class EndpointDnsPolicyRegistry {
    private val modesByTag = linkedMapOf<String, EndpointDnsMode>()

    fun register(outboundTag: String, useSystemDnsForEndpoint: Boolean) {
        require(outboundTag.isNotBlank()) { "Outbound tag must not be blank" }

        val mode = if (useSystemDnsForEndpoint) EndpointDnsMode.SYSTEM else EndpointDnsMode.SECURE_BOOTSTRAP
        // Registering a tag again with the same mode does nothing. A different mode fails the
        // check, and the first mode stays stored.
        val existing = modesByTag.putIfAbsent(outboundTag, mode)
        check(existing == null || existing == mode) {
            "Outbound '$outboundTag' was registered with conflicting endpoint DNS policies"
        }
    }

    fun modeForTag(outboundTag: String): EndpointDnsMode {
        return modesByTag[outboundTag] ?: EndpointDnsMode.SECURE_BOOTSTRAP
    }

    fun buildPlan(endpoints: Iterable<TaggedEndpoint>): EndpointDnsResolutionPlan {
        val modesByRuntimeTag = linkedMapOf<String, EndpointDnsMode>()
        val modesByHost = linkedMapOf<String, EndpointDnsMode>()
        val tagsByHost = linkedMapOf<String, String>()

        endpoints.forEach { endpoint ->
            require(endpoint.outboundTag.isNotBlank()) { "Outbound tag must not be blank" }
            val normalizedHost = normalizeHost(endpoint.host)
            val mode = modeForTag(endpoint.outboundTag)
            val existingMode = modesByHost[normalizedHost]
            // Hosts are compared after normalization, so "Example.com." and "example.com" collide.
            // The error names the first tag that claimed the host.
            if (existingMode != null && existingMode != mode) {
                throw EndpointDnsPolicyConflictException(
                    host = normalizedHost,
                    firstOutboundTag = tagsByHost.getValue(normalizedHost),
                    secondOutboundTag = endpoint.outboundTag,
                )
            }
            modesByRuntimeTag[endpoint.outboundTag] = mode
            modesByHost[normalizedHost] = mode
            // putIfAbsent keeps the earliest tag per host for conflict messages, while the mode
            // maps are simply overwritten with the same value.
            tagsByHost.putIfAbsent(normalizedHost, endpoint.outboundTag)
        }

        return EndpointDnsResolutionPlan(
            modesByTag = modesByRuntimeTag.toMap(),
            modesByHost = modesByHost.toMap(),
        )
    }

    companion object {
        // Falls back to the trimmed host when IDN conversion fails.
        internal fun normalizeHost(host: String): String {
            val trimmed = host.trim().trimEnd('.')
            require(trimmed.isNotEmpty()) { "Endpoint host must not be blank" }
            // IDN.toASCII converts Unicode labels to their ASCII form, and lowercasing afterwards
            // makes host keys case-insensitive.
            return runCatching { IDN.toASCII(trimmed) }.getOrElse { trimmed }.lowercase()
        }
    }
}
