/*
 * Feeds each share-link parser one well-formed input and one malformed one. It compares the parsed
 * profile fields against expected lists and expects null on refusal. The parsers are independent
 * objects. The b64 helper builds the base64 payloads that the vmess, shadowsocks and socks links
 * carry.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.enums.EConfigType
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShareLinkFormatsTest {
    /**
     * Standard base64 alphabet with padding, over the UTF-8 bytes of the text.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /** Each format reads a real link of its kind into the profile and refuses a malformed one. */
    @Test
    fun formatsParseTheirLinksAndRefuseMalformedOnes() {
        val vmessJson = """{"v":"2","ps":"DE 1","add":"de.example","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811",""" +
            """"aid":"0","scy":"auto","net":"ws","type":"none","host":"cdn.example","path":"/ws","tls":"tls","sni":"cdn.example"}"""
        // In the vmess JSON, id becomes password, net becomes network and tls becomes security.
        val vmess = VmessFmt.parse("vmess://" + b64(vmessJson))!!
        assertEquals(
            listOf(EConfigType.VMESS, "DE 1", "de.example", "443", "b831381d-6324-4d53-ad4f-8cda48b30811", "ws", "cdn.example", "/ws", "tls"),
            listOf(vmess.configType, vmess.remarks, vmess.server, vmess.serverPort, vmess.password, vmess.network, vmess.host, vmess.path, vmess.security)
        )
        // JSON with only an address and a port is refused.
        assertNull(VmessFmt.parse("vmess://" + b64("""{"add":"de.example","port":"443"}""")))

        val vless = VlessFmt.parse(
            "vless://id-1@[2001:db8::1]:8443?encryption=none&flow=xtls-rprx-vision&security=reality&sni=www.example&fp=chrome" +
                "&pbk=KEY&sid=ab12&type=grpc&serviceName=svc#NL%20%7C%20LAST"
        )!!
        // The bracketed IPv6 host comes back without brackets, and the percent-encoded fragment is
        // decoded into the remark. encryption maps to method and serviceName to path.
        assertEquals(
            listOf("NL | LAST", "2001:db8::1", "8443", "id-1", "none", "xtls-rprx-vision", "reality", "www.example", "KEY", "ab12", "grpc", "svc"),
            listOf(vless.remarks, vless.server, vless.serverPort, vless.password, vless.method, vless.flow, vless.security, vless.sni,
                vless.publicKey, vless.shortId, vless.network, vless.path)
        )
        // A port that is not a number makes the link invalid.
        assertNull(VlessFmt.parse("vless://id-1@host.example:port"))

        val trojan = TrojanFmt.parse("trojan://p%40ss@tr.example:443?type=ws&path=%2Fws&host=h.example#Trojan")!!
        // The userinfo is percent-decoded, and security is tls although the link names none.
        assertEquals(listOf("p@ss", "tls", "ws", "/ws", "h.example"), listOf(trojan.password, trojan.security, trojan.network, trojan.path, trojan.host))
        // A link with no password before the host is refused.
        assertNull(TrojanFmt.parse("trojan://tr.example:443"))

        // SIP002 form: base64 userinfo with its padding stripped, followed by the host and port in
        // clear text.
        val sip002 = ShadowsocksFmt.parse("ss://" + b64("chacha20-ietf-poly1305:secret").trimEnd('=') + "@192.0.2.1:8388/?plugin=x#SS")!!
        // Legacy form: the whole method:password@host:port string is base64, with only the remark
        // outside it.
        val legacy = ShadowsocksFmt.parse("ss://" + b64("aes-256-gcm:pw@ss.example:8389") + "#Old")!!
        assertEquals(listOf("chacha20-ietf-poly1305", "secret", "192.0.2.1", "8388"), listOf(sip002.method, sip002.password, sip002.server, sip002.serverPort))
        assertEquals(listOf("aes-256-gcm", "pw", "ss.example", "8389", "Old"), listOf(legacy.method, legacy.password, legacy.server, legacy.serverPort, legacy.remarks))
        // Userinfo with no colon between method and password is refused.
        assertNull(ShadowsocksFmt.parse("ss://" + b64("no-colon") + "@192.0.2.1:8388"))

        val socks = SocksFmt.parse("socks://" + b64("user:pass") + "@10.0.0.1:1080#S")!!
        assertEquals(listOf("user", "pass", "1080"), listOf(socks.username, socks.password, socks.serverPort))
        // The socks5 prefix is accepted too, and with no userinfo the username stays null.
        assertNull(SocksFmt.parse("socks5://10.0.0.1:1080")!!.username)
        // A socks link without a port is refused.
        assertNull(SocksFmt.parse("socks://10.0.0.1"))

        val wg = WireguardFmt.parse("wireguard://PRIV%2Bkey%3D@wg.example:51820?publickey=PUB%2Bkey%3D&address=10.0.0.2%2F32&mtu=1280&reserved=1,2,3#WG")!!
        // Percent-escaped keys and the address are decoded; mtu is an Int while reserved stays as
        // text.
        assertEquals(listOf("PRIV+key=", "PUB+key=", "10.0.0.2/32", 1280, "1,2,3"), listOf(wg.secretKey, wg.publicKey, wg.localAddress, wg.mtu, wg.reserved))
        val conf = WireguardFmt.parseWireguardConfFile(
            "[Interface]\nPrivateKey = abc=\nAddress = 10.1.0.2/32\n\n[Peer]\nPublicKey = def=\nEndpoint = [2001:db8::5]:51820\n"
        )!!
        // The Endpoint's bracketed IPv6 host is unwrapped and its port split off.
        assertEquals(listOf("abc=", "def=", "2001:db8::5", "51820", "10.1.0.2/32"), listOf(conf.secretKey, conf.publicKey, conf.server, conf.serverPort, conf.localAddress))
        // A link without a publickey query parameter is refused.
        assertNull(WireguardFmt.parse("wireguard://PRIV@wg.example:51820"))
        // A conf file with keys but no Address or Endpoint is refused.
        assertNull(WireguardFmt.parseWireguardConfFile("[Interface]\nPrivateKey = a\n[Peer]\nPublicKey = b\n"))

        val hy2 = Hysteria2Fmt.parse("hy2://auth@hy.example:443,20000-30000/?sni=s.example&obfs=salamander&obfs-password=ob#HY")!!
        // serverPort is the first port before the comma, while portHopping keeps the whole list.
        assertEquals(listOf("443", "443,20000-30000", "ob", "s.example", "auth"), listOf(hy2.serverPort, hy2.portHopping, hy2.obfsPassword, hy2.sni, hy2.password))
        // With no port in the link 443 is used, and insecure=1 reads as true.
        assertEquals(listOf("443", true), Hysteria2Fmt.parse("hysteria2://a@hy.example/?insecure=1#x")!!.let { listOf(it.serverPort, it.insecure) })
        // Hysteria2Fmt also takes every line no other prefix matches, so it must refuse them.
        assertNull(Hysteria2Fmt.parse("# servers of 2024"))
        // An empty host is refused.
        assertNull(Hysteria2Fmt.parse("hysteria2://a@:443"))

        val custom = CustomFmt.parse(
            """{"remarks":"Mine","inbounds":[],"routing":{},"outbounds":[{"protocol":"freedom","settings":{}},""" +
                """{"protocol":"vless","settings":{"vnext":[{"address":"c.example","port":443}]}}]}"""
        )!!
        // The server and port come from the vless outbound's vnext, past the freedom outbound that
        // has none.
        assertEquals(listOf(EConfigType.CUSTOM, "Mine", "c.example", "443"), listOf(custom.configType, custom.remarks, custom.server, custom.serverPort))
        // A top-level JSON array is refused.
        assertNull(CustomFmt.parse("""[{"outbounds":[]}]"""))
    }
}
