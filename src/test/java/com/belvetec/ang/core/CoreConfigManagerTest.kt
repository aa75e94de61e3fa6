/*
 * Builds engine configs from profiles and settings stored in MMKV under Robolectric, then inspects
 * the resulting JSON. setUp must run in its order: initialize MMKV, start and reset the local
 * responder, bring up the physical network, point the secure DNS setting at the responder and give
 * de.example an answer. store saves profiles by guid. The helpers parse getV2rayConfig output and
 * pick array entries by their tag.
 */
package com.belvetec.ang.core

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.fmt.CustomFmt
import com.belvetec.ang.fmt.TrojanFmt
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.testing.PhysicalNetwork
import com.belvetec.ang.util.HostSelectionRemark
import com.belvetec.ang.util.JsonUtil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInDns
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CoreConfigManagerTest {
    /**
     * The property is read on every access, so each test uses the Robolectric application that is
     * current for it.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** Server names resolve on the physical network, by secure DNS the setting points at the stand-in. */
    @Before
    fun setUp() {
        MMKV.initialize(context)
        StandInServer.start()
        StandInServer.reset()
        PhysicalNetwork.up()
        MmkvManager.encodeSettings("pref_secure_dns_endpoints", "https://dns.example/dns-query")
        StandInDns.answer("de.example", "192.0.2.1")
    }

    /**
     * Saves the profile JSON under guid and, when raw is given, the raw server text as well.
     */
    private fun store(guid: String, profile: ProfileItem, raw: String? = null) {
        MmkvManager.encodeProfileDirect(guid, JsonUtil.toJson(profile))
        raw?.let { MmkvManager.encodeServerRaw(guid, it) }
    }

    private fun vpnConfig(guid: String): JsonObject = JsonParser.parseString(CoreConfigManager.getV2rayConfig(context, guid).content).asJsonObject

    private fun JsonObject.tags(name: String) = getAsJsonArray(name).map { it.asJsonObject.get("tag").asString }

    /**
     * first throws NoSuchElementException when no entry has the tag, so a missing inbound or
     * outbound fails the test right there.
     */
    private fun JsonObject.byTag(name: String, tag: String) = getAsJsonArray(name).first { it.asJsonObject.get("tag").asString == tag }.asJsonObject

    /** The stored rule set, the Russian-sites preset when on and the domain strategy reach the next VPN config. */
    @Test
    fun storedRoutingReachesTheConfig() {
        store("g1", TrojanFmt.parse("trojan://pw@de.example:443#DE")!!)
        MmkvManager.encodeRoutingRulesets(listOf(RulesetItem(remarks = "r", domain = listOf("domain:example.org"), outboundTag = "direct")))
        MmkvManager.encodeSettings("pref_routing_domain_strategy", "IPIfNonMatch")
        MmkvManager.encodeSettings("pref_russian_sites_bypass", true)
        // The settings are written before the config is built, so these assertions see their
        // values.
        val routing = vpnConfig("g1").getAsJsonObject("routing")
        assertEquals("IPIfNonMatch", routing.get("domainStrategy").asString)
        val domainRules = routing.getAsJsonArray("rules").map { it.asJsonObject }.filter { it.has("domain") }
        // Both domain rules route direct: the user's own rule, then the Russian-sites preset.
        assertEquals(listOf("direct", "direct"), domainRules.map { it.get("outboundTag").asString })
        // The user's rule first; the preset goes before the first catch-all rule, here at the end.
        assertEquals("domain:example.org", domainRules[0].getAsJsonArray("domain")[0].asString)
        assertTrue(domainRules[1].getAsJsonArray("domain").any { it.asString == "domain:gosuslugi.ru" })
    }

    /** The VPN config holds the profile's outbound with its transport, the loopback inbounds and what each policy adds. */
    @Test
    fun vpnConfigHoldsTheProfileOutboundAndThePolicies() {
        store("g1", VlessFmt.parse("vless://id-1@de.example:443?security=reality&sni=www.example&pbk=KEY&type=ws&path=%2Fws&host=cdn.example#DE")!!)
        MmkvManager.encodeSettings("pref_speed_enabled", true)
        val result = CoreConfigManager.getV2rayConfig(context, "g1")
        assertTrue(result.status)
        val config = JsonParser.parseString(result.content).asJsonObject

        // The inbound order is fixed: socks, http, then the account proxy inbound, whose port and
        // password the result also reports.
        assertEquals(listOf("socks", "http", AccountProxyConfigPolicy.INBOUND_TAG), config.tags("inbounds"))
        assertEquals(SettingsManager.getSocksPort(), config.byTag("inbounds", "socks").get("port").asInt)
        assertEquals(SettingsManager.getHttpPort(), config.byTag("inbounds", "http").get("port").asInt)
        val account = config.byTag("inbounds", AccountProxyConfigPolicy.INBOUND_TAG)
        assertEquals(result.accountProxyPort, account.get("port").asInt)
        assertEquals(result.accountProxyPassword, account.getAsJsonObject("settings").getAsJsonArray("accounts")[0].asJsonObject.get("pass").asString)

        // The outbounds are, in order: the profile's proxy, then direct, block and dns-out.
        assertEquals(listOf("proxy", "direct", "block", "dns-out"), config.tags("outbounds"))
        val proxy = config.byTag("outbounds", "proxy")
        val user = proxy.getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject
        assertEquals(listOf("vless", "de.example", "443", "id-1"),
            listOf(proxy.get("protocol").asString, user.get("address").asString, user.get("port").asString, user.getAsJsonArray("users")[0].asJsonObject.get("id").asString))
        val stream = proxy.getAsJsonObject("streamSettings")
        // The transport fields come from the link: ws with its path and host, and reality with its
        // public key.
        assertEquals(listOf("ws", "/ws", "cdn.example", "reality", "KEY"), listOf(stream.get("network").asString,
            stream.getAsJsonObject("wsSettings").get("path").asString, stream.getAsJsonObject("wsSettings").get("host").asString,
            stream.get("security").asString, stream.getAsJsonObject("realitySettings").get("publicKey").asString))

        // Account traffic first, then DNS queries from the tun worker, then the DNS module's own.
        val rules = config.getAsJsonObject("routing").getAsJsonArray("rules").map { it.asJsonObject }
        // Each rule is keyed by its first inbound tag, so the order shown here is the order the
        // rules sit in the config.
        assertEquals(listOf(AccountProxyConfigPolicy.INBOUND_TAG to "proxy", "socks" to "dns-out", "dns-module" to "proxy"),
            rules.map { it.getAsJsonArray("inboundTag")[0].asString to it.get("outboundTag").asString })
        assertEquals("dns-module", config.getAsJsonObject("dns").get("tag").asString)
        assertTrue(config.getAsJsonObject("dns").getAsJsonObject("hosts").has("cloudflare-dns.com"))
        // The stats block and the uplink counter appear only while pref_speed_enabled is on.
        assertTrue(config.has("stats") && config.getAsJsonObject("policy").getAsJsonObject("system").get("statsOutboundUplink").asBoolean)

        // Without the speed notification there are no counters; without a profile, no config.
        MmkvManager.encodeSettings("pref_speed_enabled", false)
        assertFalse(vpnConfig("g1").has("stats"))
        // A guid with no stored profile yields status false instead of a config.
        assertFalse(CoreConfigManager.getV2rayConfig(context, "missing").status)
    }

    /**
     * Endpoint DNS on the physical network pins each server's answer for the engine: a server by the
     * secure DNS-over-HTTPS bootstrap (the setting points it at the stand-in), an "| FT:DNS:SYSTEM"
     * one by the network's own resolver. A rule's server that does not resolve is pruned and its
     * rules go to the VPN's server; the VPN's own server not resolving fails the config.
     */
    @Test
    @Config(shadows = [PhysicalNetwork.Resolver::class])
    fun endpointDnsPinsTheAnswersAndFailsClosed() {
        // secure.example gets an answer; gone.example is registered with none, so it does not
        // resolve.
        StandInDns.answer("secure.example", "192.0.2.7")
        StandInDns.answer("gone.example")
        val marked = HostSelectionRemark.parse("FI | FT:DNS:SYSTEM")
        // A remark with nothing before the marker does not set the system DNS flag.
        assertFalse(HostSelectionRemark.parse("| FT:DNS:SYSTEM").useSystemDnsForEndpoint)
        store("g1", TrojanFmt.parse("trojan://pw@secure.example:443#DE")!!)
        store("g2", TrojanFmt.parse("trojan://pw@responder.example:443#FI")!!.copy(useSystemDnsForEndpoint = marked.useSystemDnsForEndpoint))
        store("g3", TrojanFmt.parse("trojan://pw@gone.example:443#NL")!!)
        MmkvManager.commitServerListReplacement("sub", listOf("g1", "g2", "g3"), emptySet(), null, null, null)
        // The rule targets outbound tag NL, the remark of g3, whose host does not resolve.
        MmkvManager.encodeRoutingRulesets(listOf(RulesetItem(remarks = "r", domain = listOf("domain:example.org"), outboundTag = "NL")))

        val secure = vpnConfig("g1")
        assertEquals("192.0.2.7", secure.getAsJsonObject("dns").getAsJsonObject("hosts").getAsJsonArray("secure.example")[0].asString)
        // The proxy outbound's sockopt uses domainStrategy UseIP alongside the pinned hosts entry.
        assertEquals("UseIP", secure.byTag("outbounds", "proxy").getAsJsonObject("streamSettings").getAsJsonObject("sockopt").get("domainStrategy").asString)
        assertFalse("NL" in secure.tags("outbounds"))
        val rule = secure.getAsJsonObject("routing").getAsJsonArray("rules").map { it.asJsonObject }.first { it.has("domain") }
        // The unresolvable NL outbound is gone, and its rule now points at proxy.
        assertEquals("proxy", rule.get("outboundTag").asString)

        val system = vpnConfig("g2").getAsJsonObject("dns").getAsJsonObject("hosts")
        // The pinned answer for responder.example is the address held in the standin.address
        // system property.
        assertEquals(System.getProperty("standin.address"), system.getAsJsonArray("responder.example")[0].asString)
        // No DNS-over-HTTPS query naming responder.example reached the responder, so this host did
        // not go through secure DNS.
        assertTrue(StandInServer.received.none { it.path == "/dns-query" && "responder.example" in it.query.orEmpty() })
        assertTrue(CoreConfigManager.getV2rayConfig(context, "g2").usesSystemDnsForEndpoint)
        // g3's own host does not resolve, so building its config fails.
        assertFalse(CoreConfigManager.getV2rayConfig(context, "g3").status)
    }

    /** A custom profile's test config is its own JSON with the test's inbound, udp-hop settings migrated. */
    @Test
    fun customTransferTestConfig() {
        // A hysteria outbound with an old-style quicParams udpHop block, which the test build must
        // migrate.
        val raw = """{"remarks":"C","inbounds":[{"tag":"socks","port":10808,"protocol":"socks"}],"routing":{"rules":[]},""" +
            """"outbounds":[{"tag":"proxy","protocol":"hysteria","settings":{"address":"h.example","port":443},""" +
            """"streamSettings":{"finalmask":{"quicParams":{"udpHop":{"ports":"20000-30000","interval":"10"}}}}}]}"""
        store("g3", CustomFmt.parse(raw)!!, raw)
        val result = CoreConfigManager.getV2rayConfig4TransferTest(context, "g3", 23456)
        val custom = JsonParser.parseString(result.content).asJsonObject
        // The file's socks inbound on 10808 is replaced by a single inbound on the requested test
        // port, 23456.
        assertEquals(listOf(23456), custom.getAsJsonArray("inbounds").map { it.asJsonObject.get("port").asInt })
        val mask = custom.byTag("outbounds", "proxy").getAsJsonObject("streamSettings").getAsJsonObject("finalmask").getAsJsonArray("udp")[0].asJsonObject
        // The quicParams udpHop ports reappear as the first udp mask entry, of type udphop, with
        // remotePorts.
        assertEquals(listOf("udphop", "20000-30000"), listOf(mask.get("type").asString, mask.getAsJsonObject("settings").get("remotePorts").asString))
    }
}
