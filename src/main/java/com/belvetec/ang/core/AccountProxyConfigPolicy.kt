package com.belvetec.ang.core

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

object AccountProxyConfigPolicy {
    const val INBOUND_TAG = "fluffy-account-http"
    const val PROXY_USER = "fluffy-account"

    /**
     * toString hides the content and password, so logging a Prepared never prints the generated
     * credential.
     */
    data class Prepared(val content: String, val port: Int? = null, val password: String? = null) {
        override fun toString(): String = "Prepared(port=$port, content=<redacted>, password=<redacted>)"
    }

    fun prepare(
        content: String,
        isCustom: Boolean,
        reservedPorts: Set<Int> = emptySet(),
        allocatePort: () -> Int = { allocateLoopbackPort() },
    ): Prepared = runCatching {
        // A non-object root, or an "outbounds" value that is not an array, throws here; getOrElse
        // then returns the input unchanged.
        val root = JsonParser.parseString(content).asJsonObject
        val outbounds = root.getAsJsonArray("outbounds") ?: return@runCatching Prepared(content)
        val routing = root.get("routing")?.takeIf { it.isJsonObject }?.asJsonObject
        val target = primaryTarget(outbounds, routing, isCustom)
            ?: return@runCatching Prepared(content)

        val inbounds = root.get("inbounds")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: JsonArray().also { root.add("inbounds", it) }
        // If an inbound with this tag already exists, the content comes back unchanged with a null
        // port and password, so repeated calls never add a second inbound.
        if (inbounds.any { it.isJsonObject && string(it.asJsonObject, "tag") == INBOUND_TAG }) {
            return@runCatching Prepared(content)
        }

        // Up to 8 attempts; skip reserved ports and ports already bound by an existing inbound.
        val port = generateSequence { allocatePort() }
            .take(8)
            .firstOrNull { it in 1..65535 && it !in reservedPorts && inbounds.none { item -> item.isJsonObject && portMatches(item.asJsonObject, it) } }
            ?: return@runCatching Prepared(content)
        // A fresh random UUID is made on every call, so each prepared config gets its own
        // password.
        val password = UUID.randomUUID().toString()

        inbounds.add(JsonObject().apply {
            addProperty("tag", INBOUND_TAG)
            addProperty("listen", "127.0.0.1")
            addProperty("port", port)
            addProperty("protocol", "http")
            add("settings", JsonObject().apply {
                add("accounts", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("user", PROXY_USER)
                        addProperty("pass", password)
                    })
                })
            })
        })

        // A config with no routing object gets an empty one here, so the rule below always has a
        // place to go.
        val effectiveRouting = routing ?: JsonObject().also { root.add("routing", it) }
        val oldRules = effectiveRouting.get("rules")?.takeIf { it.isJsonArray }?.asJsonArray
        // The new rule is first, and the old rules are copied after it in their original order.
        val rules = JsonArray().apply {
            add(JsonObject().apply {
                addProperty("type", "field")
                add("inboundTag", JsonArray().apply { add(INBOUND_TAG) })
                // target is either ("outboundTag", tag) or ("balancerTag", "balancer-main"), as
                // chosen by primaryTarget.
                addProperty(target.first, target.second)
            })
            oldRules?.forEach { add(it) }
        }
        effectiveRouting.add("rules", rules)
        Prepared(root.toString(), port, password)
    }.getOrElse { Prepared(content) }

    /**
     * Returns the routing key and value for the account rule. It returns null whenever the
     * candidate target is not entirely tunnel protocols.
     */
    private fun primaryTarget(outbounds: JsonArray, routing: JsonObject?, isCustom: Boolean): Pair<String, String>? {
        val objects = outbounds.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
        if (isCustom) {
            val first = objects.firstOrNull() ?: return null
            val tag = string(first, "tag")?.takeIf { it.isNotBlank() } ?: return null
            if (!isTunnel(first)) return null
            // In custom mode, any existing rule whose only keys are type, outboundTag, balancerTag
            // or network, or whose other values are JSON null, makes this return null.
            val hasUnqualifiedDefault = routing?.get("rules")?.takeIf { it.isJsonArray }?.asJsonArray?.any {
                it.isJsonObject && isUnqualifiedRule(it.asJsonObject)
            } == true
            return if (hasUnqualifiedDefault) null else "outboundTag" to tag
        }
        val balancer = routing?.get("balancers")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.firstOrNull { it.isJsonObject && string(it.asJsonObject, "tag") == "balancer-main" }
            ?.asJsonObject
        if (balancer != null) {
            val selectors = balancer.get("selector")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { if (it.isJsonPrimitive) it.asString else null }.orEmpty()
            // Selectors match by tag prefix, so the selector "proxy" picks both "proxy" and
            // "proxy-2". An empty selector list selects nothing, which returns null.
            val selected = objects.filter { item ->
                val tag = string(item, "tag").orEmpty()
                selectors.any { tag.startsWith(it) }
            }
            if (selected.isEmpty() || selected.any { !isTunnel(it) }) return null
            val fallback = string(balancer, "fallbackTag")
            // A non-blank fallbackTag must name a tunnel outbound, or the balancer is rejected.
            if (!fallback.isNullOrBlank() && objects.none { string(it, "tag") == fallback && isTunnel(it) }) return null
            return "balancerTag" to "balancer-main"
        }
        // Without balancer-main, only an outbound tagged "proxy" with a tunnel protocol qualifies.
        return objects.firstOrNull { string(it, "tag") == "proxy" && isTunnel(it) }?.let { "outboundTag" to "proxy" }
    }

    private fun isTunnel(outbound: JsonObject): Boolean =
        string(outbound, "protocol") in setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http", "wireguard", "hysteria", "hysteria2")

    // A rule with no matching conditions besides these keys applies to all traffic.
    private fun isUnqualifiedRule(rule: JsonObject): Boolean =
        rule.entrySet().all { (key, value) -> key in setOf("type", "outboundTag", "balancerTag", "network") || value.isJsonNull }

    /**
     * Reads the port as text, so the numeric 1080 and the string "1080" both match. For
     * "1080,2000-2010", port 2005 matches the second range. Parts that do not parse as numbers
     * never match.
     */
    private fun portMatches(inbound: JsonObject, port: Int): Boolean {
        val raw = inbound.get("port")?.takeIf { it.isJsonPrimitive }?.asString ?: return false
        return raw.split(',').any { part ->
            val range = part.trim().split('-')
            val start = range.firstOrNull()?.toIntOrNull()
            val end = range.lastOrNull()?.toIntOrNull()
            start != null && end != null && start <= port && port <= end
        }
    }

    private fun string(obj: JsonObject, key: String): String? {
        val value = obj.get(key)
        if (value == null || !value.isJsonPrimitive) return null
        return value.asString
    }

    private fun allocateLoopbackPort(): Int {
        // Binding port 0 lets the OS choose a free loopback port. The socket is closed before the
        // port number is returned.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { return it.localPort }
    }
}

/**
 * Classifies the account route: "direct" when no VPN is expected or running, "proxy" only when
 * the running, active transport provides a valid loopback port and a non-blank password,
 * otherwise "unavailable".
 */
fun accountVpnRouteSnapshot(
    vpnExpected: Boolean,
    coreRunning: Boolean,
    transportActive: Boolean,
    changingRuntime: Boolean,
    accountPort: Int?,
    accountPassword: String?,
): AccountVpnRouteSnapshot {
    // If only one of vpnExpected and coreRunning is true, the route is unavailable, not direct.
    // For example, an expected VPN whose core has stopped gives "unavailable".
    if (!vpnExpected && !coreRunning) return AccountVpnRouteSnapshot("direct")
    if (
        !vpnExpected ||
        !coreRunning ||
        !transportActive ||
        changingRuntime ||
        accountPort == null ||
        accountPort !in 1..65535 ||
        accountPassword.isNullOrBlank()
    ) {
        return AccountVpnRouteSnapshot("unavailable")
    }
    return AccountVpnRouteSnapshot("proxy", accountPort, accountPassword)
}
