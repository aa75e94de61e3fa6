// Stand-in for the servers the app calls (gateway, mirrors, account, updates, vpn-service and probe
// hosts, all named `*.example` in the code) and for the VPN servers it connects through. One HTTPS
// server on port 443 answers every such host; a small router keyed by host and path hands each
// request to its handler. The VPN servers are loopback HTTP CONNECT relays, each with its own delay,
// any of which can be marked down. The services behind the hosts live beside this file
// (StandInAccounts, StandInUpdates, StandInDns); any host can be made to fail. Names reach it through
// the hosts file and its certificate through the trust store that the build writes into
// target/standin (see the README).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

object StandInServer {
    const val PROBE_RESOURCE_BYTES = 262_144

    /** The key store the build generates, holding the certificate for every `.example` host. */
    private val keyStore = File(System.getProperty("standin.dir", "target/standin"), "server.p12")
    private const val STORE_PASSWORD = "changeit"

    private class Route(val host: String, val path: String, val handler: (HttpExchange) -> Unit)

    /** A request as it arrived; header names are lowercased. */
    class Received(val method: String, val host: String, val path: String, val query: String?, val headers: Map<String, String>)

    private val routes = CopyOnWriteArrayList<Route>()
    private val failures = ConcurrentHashMap<String, Int>()
    private var server: HttpsServer? = null
    private val openRelays = CopyOnWriteArrayList<Relay>()

    /** The open relays, oldest first: the subscriptions list each of them. */
    val relays: List<Relay> get() = openRelays.toList()

    /** Every request since the last [reset], in order of arrival. */
    val received = CopyOnWriteArrayList<Received>()

    init {
        route("*", "/probe/204") { respond(it, 204, ByteArray(0)) }
        val resource = ByteArray(PROBE_RESOURCE_BYTES) { (it % 251).toByte() }
        route("*", "/probe/256k.bin") { serveRanged(it, resource) }
        StandInAccounts.install()
        StandInUpdates.install()
        StandInDns.install()
    }

    /** Fresh state: relays closed, no failing host, no requests seen, the services as new. */
    fun reset() {
        openRelays.forEach { it.close() }
        failures.clear()
        received.clear()
        StandInAccounts.reset()
        StandInUpdates.reset()
        StandInDns.reset()
    }

    /**
     * Makes every request to [host] fail, so that fail-over can be seen: answered with [status], or with
     * the connection closed unanswered when [status] is 0. [healHost] ends it.
     */
    fun failHost(host: String, status: Int = 503) {
        failures[host.lowercase()] = status
    }

    fun healHost(host: String) {
        failures.remove(host.lowercase())
    }

    /**
     * Hands requests for [path] on [host] to [handler]; [host] "*" stands for every host and a [path]
     * ending in "*" matches by prefix. An exact host wins over "*", an exact path over a prefix, and
     * among equals the later registration wins.
     */
    fun route(host: String, path: String, handler: (HttpExchange) -> Unit) {
        routes.add(0, Route(host.lowercase(), path, handler))
    }

    /**
     * Binds port 443 on the address the system property `standin.address` names, 127.0.0.1 unless
     * set, so that test runs beside each other each have their own (once per process; later calls
     * do nothing). In tests, start it from a Robolectric test, so that it takes the TLS provider
     * every later test runs with.
     */
    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, STORE_PASSWORD.toCharArray()) }.keyManagers
        // The first TLS provider: under Robolectric that is Conscrypt, whose EC parameters the JDK's
        // own TLS code cannot read once Conscrypt is installed ahead of it.
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), 443), 64).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { task -> Thread(task, "standin-https").apply { isDaemon = true } }
            createContext("/") { exchange -> dispatch(exchange) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * Starts a relay on a free loopback port; see [Relay]. [remarks] name it in the subscriptions, in
     * the "NODE | Country | Variant" form the location list groups by; by default the countries take
     * turns (NL1, DE1, FI1, NL2, ...).
     */
    fun relay(connectDelayMillis: Long = 0L, chunkDelayMillis: Long = 0L, remarks: String? = null): Relay {
        val index = openRelays.size
        val (code, country) = listOf("NL" to "Netherlands", "DE" to "Germany", "FI" to "Finland")[index % 3]
        return Relay(connectDelayMillis, chunkDelayMillis, remarks ?: "$code${index / 3 + 1} | $country | Standard")
            .also { openRelays += it }
    }

    /** Reads a request body as text. */
    fun bodyText(exchange: HttpExchange): String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    /** The query parameters of a request, decoded; the first value of each name. */
    fun queryParameters(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
            URLDecoder.decode(part.substringBefore('='), "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }

    /** Sends [body] with [status]; a 204 or an empty body goes without one. */
    fun respond(exchange: HttpExchange, status: Int, body: ByteArray, contentType: String = "application/octet-stream") {
        if (body.isNotEmpty()) exchange.responseHeaders["Content-Type"] = contentType
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun dispatch(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = exchange.requestURI.path
        val hostRoutes = routes.filter { it.host == host } + routes.filter { it.host == "*" }
        val route = hostRoutes.firstOrNull { it.path == path }
            ?: hostRoutes.firstOrNull { it.path.endsWith("*") && path.startsWith(it.path.dropLast(1)) }
        val headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.first() }
        received += Received(exchange.requestMethod, host, path, exchange.requestURI.rawQuery, headers)
        try {
            // A failing host answers with its status, or (0) closes the connection with no answer.
            val failure = failures[host]
            if (failure != null) {
                if (failure > 0) respond(exchange, failure, "$host is failing".toByteArray(), "text/plain")
            } else if (route == null) respond(exchange, 404, "no handler for $host$path".toByteArray(), "text/plain") else route.handler(exchange)
        } catch (error: Exception) {
            runCatching { respond(exchange, 500, error.toString().toByteArray(), "text/plain") }
        } finally {
            exchange.close()
        }
    }

    /** Serves [resource] whole (200) or the one byte range asked for (206), 416 for a range outside it. */
    private fun serveRanged(exchange: HttpExchange, resource: ByteArray) {
        // Only a single byte range is understood. A list such as bytes=0-9,20-29 or another unit
        // such as items=0-5 fails to parse, and dispatch answers 500. An HTTP server may send a
        // multipart 206 for a list, and it ignores a Range in a unit it does not know, sending
        // 200.
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
            ?: return respond(exchange, 200, resource)
        val size = resource.size
        val (first, last) = when {
            // A suffix range asks for the last N bytes, so bytes=-100 on the 262144-byte probe
            // gives 262044-262143. A suffix longer than the resource makes first negative and gets
            // 416 here, whereas HTTP range rules serve the whole resource in that case.
            range[0].isEmpty() -> size - range[1].toInt() to size - 1
            range[1].isEmpty() -> range[0].toInt() to size - 1
            else -> range[0].toInt() to minOf(range[1].toInt(), size - 1)
        }
        if (first < 0 || first > last) {
            exchange.responseHeaders["Content-Range"] = "bytes */$size"
            return respond(exchange, 416, ByteArray(0))
        }
        exchange.responseHeaders["Content-Range"] = "bytes $first-$last/$size"
        respond(exchange, 206, resource.copyOfRange(first, last + 1))
    }

    /**
     * A VPN server: an HTTP CONNECT relay on a free loopback port. It waits [connectDelayMillis]
     * before answering a CONNECT and [chunkDelayMillis] before passing on each chunk. While [down],
     * it closes every connection without an answer.
     */
    class Relay internal constructor(@Volatile var connectDelayMillis: Long, val chunkDelayMillis: Long, @Volatile var remarks: String) : Closeable {
        private val listener = ServerSocket(0, 64, InetAddress.getLoopbackAddress())
        private val open: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
        val port: Int = listener.localPort

        @Volatile
        var down = false

        init {
            thread(isDaemon = true, name = "standin-relay-$port") {
                while (!listener.isClosed) {
                    val client = try { listener.accept() } catch (_: IOException) { break }
                    open += client
                    thread(isDaemon = true) { serve(client) }
                }
            }
        }

        private fun serve(client: Socket) {
            var target: Socket? = null
            try {
                if (down) return
                val request = readHead(client.getInputStream())?.substringBefore("\r\n")?.split(" ") ?: return
                val out = client.getOutputStream()
                if (request.size != 3 || request[0] != "CONNECT") {
                    return out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
                }
                Thread.sleep(connectDelayMillis)
                if (down) return
                target = try {
                    Socket().apply { connect(InetSocketAddress(request[1].substringBeforeLast(':'), request[1].substringAfterLast(':').toInt()), 10_000) }
                } catch (_: IOException) {
                    return out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
                }
                open += target
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                val remote = target
                val upstream = thread(isDaemon = true) { pipe(client, remote) }
                pipe(remote, client)
                upstream.join()
            } catch (_: Exception) {
            } finally {
                listOfNotNull(client, target).forEach { it.close(); open -= it }
            }
        }

        private fun pipe(from: Socket, to: Socket) {
            val buffer = ByteArray(16 * 1024)
            try {
                while (true) {
                    val read = from.getInputStream().read(buffer)
                    if (read < 0 || down) break
                    if (chunkDelayMillis > 0L) Thread.sleep(chunkDelayMillis)
                    to.getOutputStream().write(buffer, 0, read)
                }
                to.shutdownOutput()
            } catch (_: Exception) {
                from.close()
                to.close()
            }
        }

        override fun close() {
            openRelays -= this
            listener.close()
            open.forEach { runCatching { it.close() } }
        }
    }

    private fun readHead(input: InputStream): String? {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val byte = input.read()
            if (byte < 0 || head.length > 64 * 1024) return null
            head.append(byte.toChar())
        }
        return head.toString()
    }

    /** By hand: starts the HTTPS server and one relay per argument (its connect delay in ms; default 20 80 200). */
    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("HTTPS stand-in on ${server!!.address}")
        (args.map { it.toLong() }.ifEmpty { listOf(20L, 80L, 200L) }).forEach { delay ->
            println("relay 127.0.0.1:${relay(connectDelayMillis = delay).port} (connect delay $delay ms)")
        }
        Thread.currentThread().join()
    }
}
