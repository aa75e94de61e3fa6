/*
 * Resolves a hostname to IP address strings through the system DNS of one chosen physical network
 * instead of the process default. resolve picks the network with selectPhysicalNetwork and
 * converts the host to its ASCII IDN form. It then passes a network-bound lookup to
 * resolveWithLookup, which runs it on a small daemon pool under a timeout and orders the results
 * with orderAddresses. Each failure path logs and returns null instead of throwing. A network
 * stored through setPreferredPhysicalNetwork overrides the automatic choice for later calls.
 */
package com.belvetec.ang.util

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.service.NetworkMonitor
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

internal object SystemDnsEndpointResolver {
    private const val MAX_CONCURRENT_LOOKUPS = 4
    const val DEFAULT_TIMEOUT_MS = 2_500L

    /**
     * Volatile so a network stored on one thread is seen by lookups on another; it is read as the
     * default argument of selectPhysicalNetwork.
     */
    @Volatile
    private var preferredPhysicalNetwork: Network? = null

    /**
     * Created on first use with four threads; the threads are daemons, so they do not keep the
     * process alive, and the counter gives each a distinct name.
     */
    private val lookupExecutor by lazy {
        val sequence = AtomicInteger()
        Executors.newFixedThreadPool(MAX_CONCURRENT_LOOKUPS) { runnable ->
            Thread(runnable, "endpoint-system-dns-${sequence.incrementAndGet()}").apply {
                isDaemon = true
            }
        }
    }

    fun resolve(host: String, ipv6Preferred: Boolean = false): List<String>? {
        val connectivity = connectivityManager() ?: return null
        val network = selectPhysicalNetwork(connectivity)
        if (network == null) {
            LogUtil.w(AppConfig.TAG, "System endpoint DNS has no usable physical network")
            return null
        }
        val transport = transportName(capabilities(connectivity, network))
        LogUtil.i(AppConfig.TAG, "System endpoint DNS using $transport network $network")
        val asciiHost = try {
            HttpUtil.toIdnDomain(host.trim())
        } catch (e: Exception) {
            LogUtil.w(AppConfig.TAG, "System endpoint DNS rejected hostname: ${e.message}")
            return null
        }
        if (asciiHost.isBlank()) return null
        return resolveWithLookup(asciiHost, ipv6Preferred, DEFAULT_TIMEOUT_MS) { hostname ->
            network.getAllByName(hostname).asList()
        }
    }

    /**
     * Takes the lookup as a function so any resolver runs under the same pool, timeout and error
     * handling; the result is null rather than an empty list when no address is obtained.
     */
    internal fun resolveWithLookup(
        host: String,
        ipv6Preferred: Boolean,
        timeoutMillis: Long,
        lookup: (String) -> List<InetAddress>,
    ): List<String>? {
        if (host.isBlank() || timeoutMillis <= 0L) return null
        val future = try {
            lookupExecutor.submit(Callable { lookup(host) })
        } catch (_: RejectedExecutionException) {
            LogUtil.w(AppConfig.TAG, "System endpoint DNS worker pool is saturated")
            return null
        }
        return try {
            val addresses = future.get(timeoutMillis, TimeUnit.MILLISECONDS)
            orderAddresses(addresses, ipv6Preferred).ifEmpty { null }
        } catch (_: TimeoutException) {
            LogUtil.w(AppConfig.TAG, "System endpoint DNS timed out for $host")
            null
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that the throw cleared, so the calling thread still sees
            // it.
            Thread.currentThread().interrupt()
            LogUtil.w(AppConfig.TAG, "System endpoint DNS was interrupted for $host")
            null
        } catch (e: ExecutionException) {
            // ExecutionException wraps whatever the lookup threw, so its cause holds the useful
            // message.
            LogUtil.w(AppConfig.TAG, "System endpoint DNS failed for $host: ${e.cause?.message ?: e.message}")
            null
        } catch (e: Exception) {
            LogUtil.w(AppConfig.TAG, "System endpoint DNS failed for $host: ${e.message}")
            null
        } finally {
            // Also runs after a timeout or interrupt, asking the abandoned lookup to stop instead
            // of leaving it running on a worker.
            if (!future.isDone) future.cancel(true)
        }
    }

    internal fun orderAddresses(
        addresses: Iterable<InetAddress>,
        ipv6Preferred: Boolean,
    ): List<String> {
        val ipv4 = LinkedHashSet<String>()
        val ipv6 = LinkedHashSet<String>()
        for (address in addresses) {
            when (address) {
                is Inet4Address -> ipv4.add(address.hostAddress)
                is Inet6Address -> {
                    // Strips the zone suffix after '%' to leave a bare IPv6 literal; addresses of
                    // any other type are ignored.
                    address.hostAddress
                        ?.substringBefore('%')
                        ?.takeIf { it.isNotBlank() }
                        ?.let(ipv6::add)
                }
            }
        }
        return if (ipv6Preferred) ipv6.toList() + ipv4.toList() else ipv4.toList() + ipv6.toList()
    }

    internal fun setPreferredPhysicalNetwork(network: Network?) {
        preferredPhysicalNetwork = network
    }

    internal fun connectivityManager(): ConnectivityManager? {
        return try {
            AngApplication.application.getSystemService(ConnectivityManager::class.java)
        } catch (e: Exception) {
            LogUtil.w(AppConfig.TAG, "Endpoint DNS cannot access ConnectivityManager", e)
            null
        }
    }

    internal fun selectPhysicalNetwork(
        connectivity: ConnectivityManager,
        preferredNetwork: Network? = preferredPhysicalNetwork,
    ): Network? {
        // A preferred network is final: if it is not usable, null is returned with no fallback to
        // the active or other networks.
        preferredNetwork?.let {
            val capabilities = capabilities(connectivity, it)
            return it.takeIf { NetworkMonitor.isUsablePhysicalNetwork(capabilities) }
        }
        val activeNetwork = try {
            connectivity.activeNetwork
        } catch (_: Exception) {
            null
        }
        if (activeNetwork != null && NetworkMonitor.isUsablePhysicalNetwork(capabilities(connectivity, activeNetwork))) {
            return activeNetwork
        }
        // Reached only when the active network is absent or unusable; candidates keep allNetworks
        // order, and any exception while scanning yields null.
        return try {
            connectivity.allNetworks.asSequence()
                .filterNot { it == activeNetwork || it == preferredNetwork }
                .map { it to capabilities(connectivity, it) }
                .filter { NetworkMonitor.isUsablePhysicalNetwork(it.second) }
                .toList()
                .let { candidates ->
                    // Prefer a validated network, otherwise take the first usable one
                    candidates.firstOrNull { it.second?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true }?.first
                        ?: candidates.firstOrNull()?.first
                }
        } catch (e: Exception) {
            LogUtil.w(AppConfig.TAG, "System endpoint DNS cannot inspect physical networks", e)
            null
        }
    }

    /**
     * Swallows exceptions and returns null, so callers treat an unreadable network like one
     * without capabilities.
     */
    internal fun capabilities(connectivity: ConnectivityManager, network: Network): NetworkCapabilities? {
        return try {
            connectivity.getNetworkCapabilities(network)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Checks run in order, so a network reporting both Wi-Fi and cellular is named wifi; null
     * capabilities give physical.
     */
    private fun transportName(capabilities: NetworkCapabilities?): String = when {
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
        else -> "physical"
    }
}
