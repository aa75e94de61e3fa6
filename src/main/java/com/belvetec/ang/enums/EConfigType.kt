/*
 * The parsers pass protocolScheme to ShareLink.parse, so changing a prefix changes which links are
 * accepted.
 */
package com.belvetec.ang.enums

/** Profile kinds; protocolScheme is the share-link prefix ("" for kinds without share links). */
enum class EConfigType(val protocolScheme: String) {
    VMESS("vmess://"),
    CUSTOM(""),
    SHADOWSOCKS("ss://"),
    SOCKS("socks://"),
    VLESS("vless://"),
    TROJAN("trojan://"),
    WIREGUARD("wireguard://"),
    HYSTERIA2("hysteria2://"),
    POLICYGROUP("")
}
