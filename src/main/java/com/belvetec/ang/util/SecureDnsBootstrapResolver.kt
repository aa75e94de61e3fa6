/*
 * Resolves a hostname to IP literals by sending DNS JSON queries over HTTPS through an OkHttp
 * client whose sockets are bound to the selected physical network. resolve gets or rebuilds the
 * per-network client and checks its answer cache. On a miss it sends A and AAAA queries to every
 * configured endpoint in parallel and waits a bounded time for the first valid body of each type.
 * Addresses are merged in the preferred family order and deduplicated, and they are kept only if
 * acceptResponse confirms that the same client is still current for the same network. The current
 * client and its cache are shared state guarded by the object's monitor.
 */
package com.belvetec.ang.util

import android.net.ConnectivityManager
import android.net.Network
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.service.AutoSelectionBenchmark
import com.belvetec.ang.service.NetworkMonitor
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Resolves bootstrap hosts over DNS-over-HTTPS (JSON). The query stays inside
 * the fluffyTunnel process: bound OkHttp sockets use the physical network.
 */
object SecureDnsBootstrapResolver {
    /**
     * Standard DNS record type numbers, sent as the type query parameter and matched against each
     * answer's type field.
     */
    private const val TYPE_A = 1
    private const val TYPE_AAAA = 28
    /**
     * Caps how long requestDnsJsonBatch blocks for the whole batch; it exceeds the per-call
     * timeouts, so single calls usually end on their own first.
     */
    private const val BATCH_TIMEOUT_MS = 2_500L

    /**
     * Pairs a client bound to one Network with that network's answer cache and a one-shot
     * readiness flag; a network change builds a new instance, so the cache starts empty.
     */
    class NetworkClient(val network: Network) {
        val http = OkHttpClient.Builder()
            .socketFactory(network.socketFactory)
            .dispatcher(
                Dispatcher().apply {
                    // Each batch enqueues one call per endpoint per query type, all on this
                    // dispatcher.
                    maxRequests = 128
                    maxRequestsPerHost = 64
                }
            )
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(2300, TimeUnit.MILLISECONDS)
            .callTimeout(2300, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .build()
        val answers = SecureDnsAnswerCache()
        /**
         * Read and written only inside acceptResponse's lock, so the readiness mark is emitted at
         * most once per client.
         */
        var reportedReady = false
    }

    private var currentClient: NetworkClient? = null

    @Synchronized
    internal fun clientForPhysicalNetwork(
        connectivity: ConnectivityManager
    ): NetworkClient? {
        val network = SystemDnsEndpointResolver.selectPhysicalNetwork(connectivity)
        // The same network keeps the existing client, its pooled connections and its cached
        // answers.
        currentClient?.takeIf { it.network == network }?.let { return it }

        // The old client's in-flight calls are cancelled, which drives their callbacks into
        // failEndpoint; with no physical network, currentClient becomes null.
        currentClient?.http?.dispatcher?.cancelAll()
        currentClient?.http?.connectionPool?.evictAll()
        return network?.let(::NetworkClient).also { currentClient = it }
    }

    /**
     * Returns null when the host is already a literal IP, no physical
     * network is available, or no usable answer was accepted.
     */
    fun resolve(host: String, ipv6Preferred: Boolean = false): List<String>? {
        // A literal IP gives null rather than a list, so callers use the host as given.
        if (Utils.isPureIpAddress(host)) return null
        val connectivity = SystemDnsEndpointResolver.connectivityManager() ?: return null
        val client = clientForPhysicalNetwork(connectivity) ?: return null
        val normalizedHost = HttpUtil.toIdnDomain(host)
        // Cached hits still pass acceptResponse, so a list read from a client that has since been
        // replaced yields null.
        client.answers.get(normalizedHost, ipv6Preferred)?.let {
            return it.takeIf {
                acceptResponse(connectivity, client, it.size)
            }
        }

        // Blocks for up to the batch timeout outside the lock, so concurrent resolves do not
        // serialize on network I/O.
        val responses = requestDnsJsonBatch(client.http, normalizedHost)
        // With ipv6Preferred, AAAA addresses come first, then A; distinct keeps the first
        // occurrence of any repeat.
        val values = orderedQueryTypes(ipv6Preferred).flatMap { queryType ->
            parseDnsJsonResponse(responses[queryType], queryType)
        }.distinct()
        // Empty or rejected results are never cached, so the next call queries again.
        if (values.isEmpty() ||
            !acceptResponse(connectivity, client, values.size)
        ) return null

        client.answers.put(normalizedHost, ipv6Preferred, values)

        return values
    }

    /**
     * Accepts answers only while the route is still the current client on the
     * selected physical network.
     */
    internal fun acceptResponse(
        connectivity: ConnectivityManager,
        route: NetworkClient,
        addressCount: Int
    ): Boolean = synchronized(this) {
        // Identity comparison: an equal-looking client built later for the same network still
        // rejects answers from the older instance.
        if (currentClient !== route ||
            SystemDnsEndpointResolver.selectPhysicalNetwork(connectivity) !=
            route.network
        ) return@synchronized false

        // Only the first accepted answer per client reports the transport and address count.
        if (!route.reportedReady) {
            route.reportedReady = true
            val transport = NetworkMonitor.physicalNetworkType(
                SystemDnsEndpointResolver.capabilities(connectivity, route.network)
            )
            AutoSelectionBenchmark.mark(
                "secure_dns_ready",
                "transport=${transport.storageKey} addresses=$addressCount"
            )
        }
        true
    }

    /**
     * Applies the same ordering, parsing and dedup with an injected requester and no network,
     * cache or acceptance check.
     */
    internal fun resolveWithRequester(
        host: String,
        ipv6Preferred: Boolean,
        requester: (String, Int) -> String?
    ): List<String>? {
        if (Utils.isPureIpAddress(host)) return null
        return orderedQueryTypes(ipv6Preferred).flatMap { queryType ->
            parseDnsJsonResponse(requester(host, queryType), queryType)
        }.distinct().takeIf { it.isNotEmpty() }
    }

    internal fun parseDnsJsonResponse(body: String?, expectedType: Int): List<String> {
        if (body.isNullOrBlank()) return emptyList()
        return try {
            val response = JsonUtil.parseString(body)?.takeIf { it.isJsonObject }?.asJsonObject
                ?: return emptyList()
            val status = response.get("Status")
            // A missing or nonzero Status means no usable answer.
            if (status == null || status.asInt != 0) return emptyList()
            val answers = response.getAsJsonArray("Answer") ?: return emptyList()
            answers.mapNotNull { element ->
                val answer = element.takeIf { it.isJsonObject }
                    ?.asJsonObject ?: return@mapNotNull null
                // Drops records of other types that share the Answer array, such as aliases.
                if (answer.get("type")?.asInt != expectedType) {
                    return@mapNotNull null
                }
                val value = answer.get("data")?.asString?.trim().orEmpty()
                // For type A, a value containing ':' is rejected even if it is an IP, keeping each
                // list to its own family.
                val expectedFamilyMatches = when (expectedType) {
                    TYPE_A -> value.contains('.') && !value.contains(':')
                    TYPE_AAAA -> value.contains(':')
                    else -> false
                }
                value.takeIf { expectedFamilyMatches && Utils.isPureIpAddress(it) }
            }
        } catch (error: Exception) {
            // Malformed JSON or fields of the wrong kind throw here and the whole body counts as
            // empty.
            LogUtil.w("com.fluffytunnel.android", "Invalid secure DNS bootstrap response: ${error.message}")
            emptyList()
        }
    }

    private fun orderedQueryTypes(ipv6Preferred: Boolean): List<Int> =
        if (ipv6Preferred) {
            listOf(TYPE_AAAA, TYPE_A)
        } else {
            listOf(TYPE_A, TYPE_AAAA)
        }

    private fun requestDnsJsonBatch(client: OkHttpClient, host: String): Map<Int, String> {
        val bootstrapEndpoints = SettingsManager.getSecureDnsEndpoints()
        val responses = ConcurrentHashMap<Int, String>()
        val calls = mutableListOf<Call>()
        // One count per query type; the wait ends when both A and AAAA are settled.
        val requestsComplete = CountDownLatch(orderedQueryTypes(true).size)
        // Each type starts with one pending slot per endpoint; with no endpoints nothing is
        // enqueued and the wait runs the full timeout.
        val pendingEndpoints = orderedQueryTypes(true).associateWith {
            AtomicInteger(bootstrapEndpoints.size)
        }
        val completedQueries = ConcurrentHashMap.newKeySet<Int>()

        fun completeQuery(type: Int) {
            // The set makes countDown happen once per type. Example: with three endpoints, two
            // failures leave the counter at 1, and a third success completes the type; three
            // failures reach 0 and complete it too.
            if (completedQueries.add(type)) requestsComplete.countDown()
        }

        // A query type is done once every endpoint has failed for it.
        fun failEndpoint(type: Int) {
            if (pendingEndpoints.getValue(type).decrementAndGet() == 0) completeQuery(type)
        }

        for (endpoint in bootstrapEndpoints) {
            for (queryType in listOf(TYPE_A, TYPE_AAAA)) {
                val url = endpoint.toHttpUrl().newBuilder()
                    .addQueryParameter("name", host)
                    .addQueryParameter("type", queryType.toString())
                    .build()
                val request = Request.Builder()
                    .url(url)
                    .header("Accept", "application/dns-json")
                    .get()
                    .build()
                val call = client.newCall(request)
                calls.add(call)
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        LogUtil.w("com.fluffytunnel.android", "Secure DNS bootstrap endpoint failed: ${e.message}")
                        failEndpoint(queryType)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            response.use {
                                if (!it.isSuccessful) {
                                    failEndpoint(queryType)
                                    return
                                }
                                val body = it.body.string()
                                if (parseDnsJsonResponse(body, queryType).isNotEmpty()) {
                                    // The first valid body per type wins; later successes only
                                    // re-call completeQuery, which is then a no-op.
                                    responses.putIfAbsent(queryType, body)
                                    completeQuery(queryType)
                                } else {
                                    failEndpoint(queryType)
                                }
                            }
                        } catch (_: Exception) {
                            failEndpoint(queryType)
                        }
                    }
                })
            }
        }
        try {
            // On timeout the batch returns whatever types already have a valid body.
            if (!requestsComplete.await(BATCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                LogUtil.w("com.fluffytunnel.android", "Secure DNS bootstrap timed out")
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so callers can still observe it.
            Thread.currentThread().interrupt()
            LogUtil.w("com.fluffytunnel.android", "Secure DNS bootstrap was interrupted")
        } finally {
            // Cancels every call, finished or not, so stragglers stop using the dispatcher.
            calls.forEach(Call::cancel)
        }
        // Types with no valid body are absent; parseDnsJsonResponse turns the resulting null into
        // an empty list.
        return responses
    }
}
