// Stand-in for libv2ray's CoreController (the proxy engine of a Go AAR, not rebuilt here). It reads the
// engine's JSON config, listens on its `socks` (SOCKS5) and `http` (HTTP proxy, CONNECT included)
// inbounds, routes each connection by the config's simple field rules (else the first outbound) and
// carries it: a proxy outbound is reached at its server address with an HTTP CONNECT (the engine's
// own wire protocols are not rebuilt, the stand-in servers are CONNECT relays), `freedom` connects
// directly, `blackhole` closes. Bytes are counted per outbound tag and direction when the config
// enables outbound stats. The tun descriptor is not read (the tun side belongs to the HEV worker).
package libv2ray

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    private class Outbound(val tag: String, val protocol: String, val host: String?, val port: Int)

    private class Inbound(val tag: String, val protocol: String, val accounts: Map<String, String>)

    @Volatile
    var isRunning = false
        private set

    private val sockets: MutableSet<Closeable> = ConcurrentHashMap.newKeySet()
    private val counters = ConcurrentHashMap<String, AtomicLong>()
    private var outbounds = emptyList<Outbound>()
    private var rules = emptyList<JsonObject>()
    private var acceptors = emptyList<Thread>()
    private var countUplink = false
    private var countDownlink = false

    /** Starts listening on every socks/http inbound before it returns; throws on a bad config or a busy port. */
    @Synchronized
    fun startLoop(configContent: String, tunFd: Int) {
        check(!isRunning) { "core is already running" }
        val config = JsonParser.parseString(configContent).asJsonObject
        outbounds = config.array("outbounds").map { it.asJsonObject }.mapIndexed { index, outbound ->
            val settings = outbound.obj("settings")
            val server = settings?.array("vnext")?.firstOrNull()?.asJsonObject
                ?: settings?.array("servers")?.firstOrNull()?.asJsonObject
                ?: settings
            val endpoint = settings?.array("peers")?.firstOrNull()?.asJsonObject?.str("endpoint")
            val protocol = outbound.str("protocol") ?: throw IllegalArgumentException("outbound $index has no protocol")
            Outbound(
                outbound.str("tag") ?: "",
                protocol,
                endpoint?.substringBeforeLast(':')?.removeSurrounding("[", "]") ?: server?.str("address"),
                endpoint?.substringAfterLast(':')?.toIntOrNull() ?: server?.get("port")?.asInt ?: 0,
            ).also {
                require(protocol in setOf("freedom", "blackhole", "dns") || (it.host != null && it.port > 0)) {
                    "outbound ${it.tag} ($protocol) has no server address"
                }
            }
        }
        require(outbounds.isNotEmpty()) { "config has no outbound" }
        rules = config.obj("routing")?.array("rules")?.map { it.asJsonObject }.orEmpty()
        val system = config.obj("policy")?.obj("system")
        countUplink = config.has("stats") && system?.get("statsOutboundUplink")?.asBoolean == true
        countDownlink = config.has("stats") && system?.get("statsOutboundDownlink")?.asBoolean == true
        val listeners = ArrayList<Pair<ServerSocket, Inbound>>()
        try {
            for (element in config.array("inbounds")) {
                val inbound = element.asJsonObject
                val protocol = inbound.str("protocol")
                if (protocol != "socks" && protocol != "http") continue
                val accounts = inbound.obj("settings")?.array("accounts")
                    ?.associate { it.asJsonObject.str("user").orEmpty() to it.asJsonObject.str("pass").orEmpty() }
                    .orEmpty()
                val server = ServerSocket()
                listeners += server to Inbound(inbound.str("tag") ?: "", protocol, accounts)
                server.reuseAddress = true
                val address = InetSocketAddress(inbound.str("listen") ?: "0.0.0.0", inbound.get("port").asInt)
                try {
                    server.bind(address, 64)
                } catch (error: java.net.BindException) {
                    throw java.net.BindException("${error.message}: $address").apply { initCause(error) }
                }
            }
        } catch (error: Exception) {
            listeners.forEach { it.first.close() }
            throw error
        }
        isRunning = true
        acceptors = listeners.map { (server, inbound) ->
            sockets += server
            thread(isDaemon = true, name = "libv2ray-${inbound.protocol}-${server.localPort}") {
                while (!server.isClosed) {
                    val client = try { server.accept() } catch (_: IOException) { break }
                    if (!isRunning) client.close().also { break }
                    sockets += client
                    thread(isDaemon = true) { serve(client, inbound) }
                }
            }
        }
        handler.startup()
    }

    /** Closes every listener and connection, then tells the handler. */
    fun stopLoop() {
        synchronized(this) {
            if (!isRunning) return
            isRunning = false
        }
        sockets.forEach { runCatching { it.close() } }
        // A listener is only gone once its blocked accept has returned, so the ports are free on return.
        acceptors.forEach { it.join(1_000L) }
        sockets.clear()
        handler.shutdown()
    }

    /** Bytes counted for outbound [tag] in direction [direct] ("uplink"/"downlink") since the last query. */
    fun queryStats(tag: String, direct: String): Long = counters["$tag>>>$direct"]?.getAndSet(0L) ?: 0L

    private fun serve(client: Socket, inbound: Inbound) {
        try {
            val input = client.getInputStream()
            val output = client.getOutputStream()
            if (inbound.protocol == "socks") serveSocks(client, input, output, inbound) else serveHttp(client, input, output, inbound)
        } catch (_: Exception) {
        } finally {
            client.close()
            sockets -= client
        }
    }

    private fun serveSocks(client: Socket, input: InputStream, output: OutputStream, inbound: Inbound) {
        // Only SOCKS5 is served: a greeting with any other version closes the connection, while
        // Xray's socks inbound also accepts SOCKS4 and 4a.
        if (input.read() != 5) return
        val methods = ByteArray(input.read()).also { readFully(input, it) }
        // Password auth is required whenever accounts are listed, and the inbound's auth setting
        // is not read; Xray instead takes the method from that setting.
        val method = if (inbound.accounts.isEmpty()) 0 else 2
        if (method.toByte() !in methods) return output.write(byteArrayOf(5, 0xFF.toByte()))
        output.write(byteArrayOf(5, method.toByte()))
        if (method == 2) {
            input.read()
            val user = String(ByteArray(input.read()).also { readFully(input, it) })
            val pass = String(ByteArray(input.read()).also { readFully(input, it) })
            val ok = inbound.accounts[user] == pass
            output.write(byteArrayOf(1, if (ok) 0 else 1))
            if (!ok) return
        }
        val head = ByteArray(4).also { readFully(input, it) }
        val host = when (head[3].toInt()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { readFully(input, it) }).hostAddress
            4 -> InetAddress.getByAddress(ByteArray(16).also { readFully(input, it) }).hostAddress
            3 -> String(ByteArray(input.read()).also { readFully(input, it) })
            else -> return
        }
        val port = (input.read() shl 8) or input.read()
        // Only CONNECT is carried. Any other command, UDP ASSOCIATE included, gets reply 7
        // (command not supported), whereas Xray's socks inbound relays UDP when its udp setting is
        // on.
        if (head[1].toInt() != 1) return output.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
        val (outbound, remote) = dial(inbound.tag, host, port)
        if (remote == null) return output.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0))
        output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        relay(client, remote, outbound.tag)
    }

    private fun serveHttp(client: Socket, input: InputStream, output: OutputStream, inbound: Inbound) {
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val (method, target, version) = lines[0].split(" ").takeIf { it.size == 3 } ?: return
        if (inbound.accounts.isNotEmpty()) {
            val credentials = lines.firstOrNull { it.startsWith("Proxy-Authorization:", ignoreCase = true) }
                ?.substringAfter("Basic ", "")?.trim()
                ?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }
            if (credentials == null || inbound.accounts[credentials.substringBefore(':')] != credentials.substringAfter(':', "")) {
                return output.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        }
        val connect = method.equals("CONNECT", ignoreCase = true)
        val authority = if (connect) target else target.substringAfter("://").substringBefore('/')
        val host = authority.substringBeforeLast(':').removeSurrounding("[", "]")
        val port = authority.substringAfterLast(':', "").toIntOrNull() ?: if (connect) 443 else 80
        val (outbound, remote) = dial(inbound.tag, host, port)
        if (remote == null) return output.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
        if (connect) {
            output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        } else {
            // A plain request goes on in origin form, the proxy headers left out.
            val path = "/" + target.substringAfter("://").substringAfter('/', "")
            val forwarded = (listOf("$method $path $version") + lines.drop(1).filterNot { it.startsWith("Proxy-", ignoreCase = true) })
                .joinToString("\r\n", postfix = "\r\n\r\n")
            remote.getOutputStream().write(forwarded.toByteArray())
            count(outbound.tag, "uplink", forwarded.length.toLong())
        }
        relay(client, remote, outbound.tag)
    }

    /** The routed outbound and a connection to [host]:[port] through it, or null when blocked or unreachable. */
    private fun dial(inboundTag: String, host: String, port: Int): Pair<Outbound, Socket?> {
        val rule = rules.firstOrNull { matches(it, inboundTag, host, port) }
        val outbound = rule?.str("outboundTag")?.let { tag -> outbounds.firstOrNull { it.tag == tag } } ?: outbounds.first()
        // A dns outbound closes the connection here the way blackhole does, while Xray's dns
        // outbound answers the DNS queries sent through it.
        val socket = when (outbound.protocol) {
            "blackhole", "dns" -> return outbound to null
            "freedom" -> connect(host, port)
            else -> connect(outbound.host!!, outbound.port)?.takeIf { proxy ->
                try {
                    proxy.getOutputStream().write("CONNECT $host:$port HTTP/1.1\r\nHost: $host:$port\r\n\r\n".toByteArray())
                    val status = readHead(proxy.getInputStream())?.substringBefore("\r\n")?.split(" ")?.getOrNull(1)
                    (status == "200").also { if (!it) proxy.close() }
                } catch (_: IOException) {
                    proxy.close()
                    false
                }
            }
        }
        socket?.let { sockets += it }
        return outbound to socket
    }

    private fun connect(host: String, port: Int): Socket? = try {
        Socket().apply { connect(InetSocketAddress(host, port), 10_000) }
    } catch (_: IOException) {
        null
    }

    /** A rule matches when every condition it holds does; a condition this stand-in cannot judge never matches. */
    private fun matches(rule: JsonObject, inboundTag: String, host: String, port: Int): Boolean = rule.entrySet().all { (key, value) ->
        when {
            value.isJsonNull || key in setOf("type", "outboundTag", "ruleTag", "domainMatcher") -> true
            key == "inboundTag" -> value.strings().contains(inboundTag)
            key == "network" -> "tcp" in value.asString.split(",").map { it.trim() }
            key == "port" -> value.asString.split(",").any { range ->
                val bounds = range.trim().split("-").map { it.trim().toInt() }
                port in bounds.first()..bounds.last()
            }
            key == "domain" -> value.strings().any { domainMatches(it, host.lowercase()) }
            key == "ip" -> value.strings().any { ipMatches(it, host) }
            else -> false
        }
    }

    /**
     * Prefixed patterns other than these four, such as geosite:, never match because no site lists
     * are loaded, unlike Xray, which reads them from its geosite data.
     */
    private fun domainMatches(pattern: String, host: String): Boolean = when {
        pattern.startsWith("domain:") -> pattern.substring(7).let { host == it || host.endsWith(".$it") }
        pattern.startsWith("full:") -> host == pattern.substring(5)
        pattern.startsWith("regexp:") -> Regex(pattern.substring(7)).containsMatchIn(host)
        pattern.startsWith("keyword:") -> pattern.substring(8) in host
        ':' in pattern -> false
        else -> pattern in host
    }

    /** Only literal addresses are judged (no lookups); geoip data is not held, except "private". */
    private fun ipMatches(pattern: String, host: String): Boolean {
        if (!host.matches(Regex("[0-9.]+|.*:.*"))) return false
        val address = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return false
        // Here private covers only what Java calls loopback, site-local, link-local and any-local.
        // Java's IPv6 site-local is fec0::/10, so fc00::/7 addresses do not match, though Xray's
        // private list includes them.
        if (pattern == "geoip:private") {
            return address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress || address.isAnyLocalAddress
        }
        if (pattern.startsWith("geoip:")) return false
        val network = runCatching { InetAddress.getByName(pattern.substringBefore('/')).address }.getOrNull() ?: return false
        val bytes = address.address
        if (network.size != bytes.size) return false
        val bits = pattern.substringAfter('/', "").toIntOrNull() ?: (bytes.size * 8)
        return (0 until bits).all { bit -> (network[bit / 8].toInt() xor bytes[bit / 8].toInt()) and (0x80 ushr (bit % 8)) == 0 }
    }

    /**
     * No idle timeout is kept, so a relay lasts until both directions end, whereas Xray's policy
     * drops connections that stay idle past connIdle.
     */
    private fun relay(client: Socket, remote: Socket, tag: String) {
        val upstream = thread(isDaemon = true) { pipe(client, remote, tag, "uplink") }
        pipe(remote, client, tag, "downlink")
        upstream.join()
        remote.close()
        sockets -= remote
    }

    private fun pipe(from: Socket, to: Socket, tag: String, direction: String) {
        val buffer = ByteArray(16 * 1024)
        try {
            val input = from.getInputStream()
            val output = to.getOutputStream()
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                count(tag, direction, read.toLong())
            }
            to.shutdownOutput()
        } catch (_: IOException) {
            from.close()
            to.close()
        }
    }

    private fun count(tag: String, direction: String, bytes: Long) {
        if (if (direction == "uplink") countUplink else countDownlink) {
            counters.getOrPut("$tag>>>$direction") { AtomicLong() }.addAndGet(bytes)
        }
    }

    /** Reads a request or response head up to the blank line, byte by byte so nothing after it is consumed. */
    private fun readHead(input: InputStream): String? {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val byte = input.read()
            if (byte < 0 || head.length > 64 * 1024) return null
            head.append(byte.toChar())
        }
        return head.removeSuffix("\r\n\r\n").toString()
    }

    private fun readFully(input: InputStream, into: ByteArray) {
        var offset = 0
        while (offset < into.size) {
            val read = input.read(into, offset, into.size - offset)
            if (read < 0) throw IOException("connection closed")
            offset += read
        }
    }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.array(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

    private fun JsonElement.strings(): List<String> = if (isJsonArray) asJsonArray.map { it.asString } else listOf(asString)
}
