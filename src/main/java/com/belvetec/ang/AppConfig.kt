/*
 * Holds constants shared across the app: the log tag, the IPv4 routes that keep local, private and
 * reserved ranges out of the tunnel, the backoff and probe-timeout ladders, and the managed
 * DNS-over-HTTPS servers with fixed addresses for their hosts. Nothing here is computed at run
 * time. The delay and timeout lists are read by position, so their order carries meaning: entry i
 * applies to the i-th attempt or failure, and for reconnects the last entry keeps applying.
 */
package com.belvetec.ang

/** Constants the app reads in several places. */
object AppConfig {
    /** Log tag of the app; the rest of the code passes the same literal. */
    const val TAG = "com.fluffytunnel.android"

    /**
     * IPv4 routes taken into the tunnel when LAN traffic bypasses it: the whole IPv4 space less
     * 0.0.0.0/8, 10.0.0.0/8, 127.0.0.0/8, 169.254.0.0/16, 172.16.0.0/12, 192.168.0.0/16 and
     * 224.0.0.0/3 (multicast and reserved). Each entry is "address/prefix".
     */
    val ROUTED_IP_LIST = listOf(
        "1.0.0.0/8", "2.0.0.0/7", "4.0.0.0/6", "8.0.0.0/7", "11.0.0.0/8", "12.0.0.0/6",
        "16.0.0.0/4", "32.0.0.0/3", "64.0.0.0/3", "96.0.0.0/4", "112.0.0.0/5", "120.0.0.0/6",
        "124.0.0.0/7", "126.0.0.0/8", "128.0.0.0/3", "160.0.0.0/5", "168.0.0.0/8", "169.0.0.0/9",
        "169.128.0.0/10", "169.192.0.0/11", "169.224.0.0/12", "169.240.0.0/13", "169.248.0.0/14",
        "169.252.0.0/15", "169.255.0.0/16", "170.0.0.0/7", "172.0.0.0/12", "172.32.0.0/11",
        "172.64.0.0/10", "172.128.0.0/9", "173.0.0.0/8", "174.0.0.0/7", "176.0.0.0/4",
        "192.0.0.0/9", "192.128.0.0/11", "192.160.0.0/13", "192.169.0.0/16", "192.170.0.0/15",
        "192.172.0.0/14", "192.176.0.0/12", "192.192.0.0/10", "193.0.0.0/8", "194.0.0.0/7",
        "196.0.0.0/6", "200.0.0.0/5", "208.0.0.0/4"
    )

    /** Waits between automatic reconnect attempts; the last one repeats. Positive, non-decreasing. */
    val AUTO_SELECTION_RECONNECT_DELAYS_MS = listOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L)

    /**
     * Probe timeouts of the adaptive initial verification, entry i after i failures; they grow to
     * the 4000 ms used once a connection is verified.
     */
    val CONNECTION_VERIFY_PROBE_TIMEOUTS_MS = listOf(2_000L, 3_000L, 4_000L)

    /** DNS-over-HTTPS servers of the managed DNS module; their hosts are pinned below. */
    val MANAGED_DNS_SERVERS = listOf(
        "https://dns.adguard-dns.com/dns-query",
        "https://cloudflare-dns.com/dns-query"
    )

    /** Addresses of the DNS hosts, so the DNS module needs no lookup to reach them. */
    val DNS_ADGUARD_ADDRESSES = listOf("94.140.14.14", "94.140.15.15")
    /**
     * The addresses of the second managed DNS host, kept apart from the first host's list so each
     * list belongs to exactly one entry of MANAGED_DNS_SERVERS.
     */
    val DNS_CLOUDFLARE_DNS_ADDRESSES = listOf("1.1.1.1", "1.0.0.1")
}
