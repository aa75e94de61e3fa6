/*
 * Finds a core config inbound that the local machine can reach and that needs no credentials, and
 * describes it as a java.net.Proxy on 127.0.0.1. fromCoreConfig checks each inbound's listen
 * address, port range, protocol and auth settings, then picks one match by protocol preference or
 * by a required SOCKS port. Any exception while parsing or reading the JSON is caught by
 * runCatching and gives null.
 */
package com.belvetec.ang.service

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Locale

internal data class RuntimeHealthProxyEndpoint(
    val type: Proxy.Type,
    val port: Int,
) {
    fun asProxy(): Proxy = Proxy(type, InetSocketAddress("127.0.0.1", port))

    companion object {
        // Listen values are compared after lowercasing; an inbound with no listen field is also
        // accepted.
        private val LOOPBACK_REACHABLE_LISTENERS = setOf(
            "127.0.0.1",
            "0.0.0.0",
            "localhost",
        )

        fun fromCoreConfig(
            json: String,
            requiredSocksPort: Int? = null,
        ): RuntimeHealthProxyEndpoint? = runCatching {
            // A missing inbounds array returns null at once; a root that is not an object throws,
            // which also ends in null.
            val inbounds = JsonParser.parseString(json).asJsonObject
                .getAsJsonArray("inbounds") ?: return null
            val endpoints = inbounds.mapNotNull { element ->
                val inbound = element.takeIf(JsonElement::isJsonObject)?.asJsonObject
                    ?: return@mapNotNull null
                val listen = inbound.get("listen")?.let {
                    // A listen field that is present but not a string drops the inbound, unlike an
                    // absent field, which is allowed.
                    it.takeIf { item -> item.isJsonPrimitive && item.asJsonPrimitive.isString }
                        ?.asString
                        ?.lowercase(Locale.ROOT)
                        ?: return@mapNotNull null
                }
                if (listen != null && listen !in LOOPBACK_REACHABLE_LISTENERS) return@mapNotNull null
                // The port must be a primitive in 1..65535, so 0 or 70000 drops the inbound.
                val port = inbound.get("port")
                    ?.takeIf(JsonElement::isJsonPrimitive)
                    ?.asInt
                    ?.takeIf { it in 1..0xffff }
                    ?: return@mapNotNull null
                val settings = inbound.get("settings")
                    ?.takeIf(JsonElement::isJsonObject)
                    ?.asJsonObject
                when (inbound.get("protocol")?.asString?.lowercase(Locale.ROOT)) {
                    "http" -> {
                        val accounts = settings?.get("accounts")
                        // HTTP qualifies only when accounts is absent or an empty array; a
                        // non-empty list or any non-array value rejects it.
                        if (accounts == null || accounts.isJsonArray && accounts.asJsonArray.size() <= 0) {
                            RuntimeHealthProxyEndpoint(Proxy.Type.HTTP, port)
                        } else null
                    }
                    "socks" -> {
                        val auth = settings?.get("auth")
                            ?.takeIf(JsonElement::isJsonPrimitive)
                            ?.asString
                            ?.lowercase(Locale.ROOT)
                        // SOCKS qualifies when auth is absent or equals "noauth" in any letter
                        // case.
                        if (auth == null || auth == "noauth") {
                            RuntimeHealthProxyEndpoint(Proxy.Type.SOCKS, port)
                        } else null
                    }
                    else -> null
                }
            }
            // With a required port, only a SOCKS endpoint on exactly that port can match and HTTP
            // is ignored; otherwise HTTP wins, and the first match in inbound order is the
            // fallback.
            if (requiredSocksPort != null) {
                endpoints.firstOrNull { endpoint ->
                    endpoint.type == Proxy.Type.SOCKS && endpoint.port == requiredSocksPort
                }
            } else {
                endpoints.firstOrNull { it.type == Proxy.Type.HTTP } ?: endpoints.firstOrNull()
            }
        }.getOrNull()
    }
}
