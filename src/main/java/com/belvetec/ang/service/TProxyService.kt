/*
 * Runs the native tunnel that carries VPN interface traffic to a local SOCKS5 port, writing its
 * YAML config to app storage and starting the native service on one shared worker thread.
 * startTun2Socks builds the config, submits startTun2SocksWorker to the single-thread executor and
 * waits up to two seconds. The worker records the owning instance in nativeOwner and, when a
 * worker identity is captured, starts a coroutine that checks liveness every two seconds and
 * reports an exit through workerExitCallback. stopTun2Socks must run on that same worker thread,
 * for example inside a task passed to executeCleanup. The stopped flag, set by cancelMonitoring or
 * a failed start, makes a start that finishes late undo itself.
 */
package com.belvetec.ang.service

import android.content.Context
import android.os.ParcelFileDescriptor
import com.belvetec.ang.contracts.Tun2SocksControl
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.LogUtil
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * HevSocks5Tunnel based Tun2Socks service implementation
 */
class TProxyService(
    private val context: Context,
    private val vpnInterface: ParcelFileDescriptor,
    private val isRunningProvider: () -> Boolean,
    private val workerExitCallback: (TProxyService) -> Unit
) : Tun2SocksControl {

    companion object {
        // Single worker thread serializing all native HEV calls; the bounded queue
        // rejects further work once it is full.
        private val workerSequence = AtomicLong(0)
        /**
         * One core and one maximum thread with eight queue slots, so a further task while the
         * thread is busy and eight are queued makes execute or submit throw
         * RejectedExecutionException under the default abort policy.
         */
        private val nativeExecutor = ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(8)
        ) { runnable ->
            Thread(
                {
                    // The pool calls this factory only when it creates a thread, so workerThread
                    // always names the thread currently serving the pool, and stopTun2Socks
                    // compares against it by identity.
                    workerThread = Thread.currentThread()
                    runnable.run()
                },
                "FluffyTunCtl"
            ).apply { isDaemon = true }
        }

        @Volatile
        private var workerThread: Thread? = null

        /**
         * Read and written only on the worker thread, through startTun2SocksWorker run by submit
         * and stopTun2Socks after its thread check.
         */
        private var nativeOwner: TProxyService? = null

        @JvmStatic
        private external fun TProxyStartService(configPath: String, fd: Int)

        @JvmStatic
        private external fun TProxyStopService()

        @JvmStatic
        private external fun TProxyGetStats(): LongArray?

        private fun startTun2SocksWorker(owner: TProxyService, configFile: File): Boolean {
            // A start cancelled before the worker reached it returns false, which startTun2Socks
            // records as CANCELLED.
            if (owner.stopped) return false
            val activeOwner = nativeOwner
            // This exception reaches startTun2Socks wrapped in an ExecutionException from get, and
            // its cause is what fromFailure classifies.
            if (activeOwner != null) {
                throw IllegalStateException("Previous HEV worker is still being cleaned up")
            }
            val currentThread = Thread.currentThread()
            val originalName = currentThread.name
            // The counter is shown in hex and cut to its last six digits, e.g. the 26th start
            // yields FluffyHev1a.
            val workerName =
                "FluffyHev${(workerSequence.incrementAndGet().toString(16)).takeLast(6)}"
            val identity = try {
                // The generated name is on the thread while the native start and capture run;
                // finally restores the pool name even when the native call throws.
                currentThread.name = workerName
                TProxyStartService(configFile.absolutePath, owner.vpnInterface.fd)
                // Ownership is taken only after the native start returns without throwing.
                nativeOwner = owner
                NativeWorkerInspector.capture(workerName, android.os.Process.myTid())
            } finally {
                currentThread.name = originalName
            }
            // If cancelMonitoring ran during the start, the tunnel just started is stopped here;
            // this runs on the worker, so the thread check in stopTun2Socks passes.
            if (owner.stopped) {
                owner.stopTun2Socks()
                return false
            }
            // A missing identity still counts as a successful start, just without an exit monitor.
            if (identity == null) {
                LogUtil.w("com.fluffytunnel.android", "HEV liveness monitor unavailable: worker identity unknown")
            } else {
                LogUtil.i("com.fluffytunnel.android", "HEV worker captured tid=${identity.tid} start=${identity.startTicks}")
                owner.startWorkerMonitor(identity)
            }
            return true
        }

        internal fun executeCleanup(cleanup: () -> Unit) {
            nativeExecutor.execute(cleanup)
        }
    }

    @Volatile
    private var monitorJob: Job? = null

    @Volatile
    private var stopped = false

    private val monitorScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Stays RETRYABLE_FAILURE until startTun2Socks records a result.
     */
    @Volatile
    internal var lastStartupResult: VpnStartupResult = VpnStartupResult.RETRYABLE_FAILURE
        private set

    /**
     * Sets up and starts the HevSocks5Tunnel for VPN traffic
     */
    override fun startTun2Socks(): Boolean {
        try {
            // 1. Load library
            System.loadLibrary("hev-socks5-tunnel")

            // 2. Generate config
            val configContent = buildConfig()
            // Same path on every start, so each start overwrites the previous config.
            val configFile = File(context.filesDir, "hev-socks5-tunnel.yaml")
            configFile.writeText(configContent)
            LogUtil.d("com.fluffytunnel.android", "HevSocks5Tunnel Config content:\n$configContent")

            // 3. Start the native tunnel on the serialized native worker
            val configuredFuture = nativeExecutor.submit<Boolean> {
                startTun2SocksWorker(this, configFile)
            }
            // A timeout throws into the catch below while the worker may still be queued or
            // running; stopped then makes that worker cancel at its first or second stopped check.
            val tunnelStarted = configuredFuture.get(2, TimeUnit.SECONDS)
            if (!tunnelStarted) {
                lastStartupResult = VpnStartupResult.CANCELLED
                return false
            }
            lastStartupResult = VpnStartupResult.STARTED

            return true
        } catch (t: Throwable) {
            // Set before returning so any still-pending worker call abandons or undoes its start.
            stopped = true
            // Failures from the worker arrive wrapped in ExecutionException, so the cause is
            // unwrapped when present.
            lastStartupResult = VpnStartupResult.fromFailure(t.cause ?: t)
            LogUtil.e("com.fluffytunnel.android", "HevSocks5Tunnel failed to start", t)
            return false
        }
    }

    private fun startWorkerMonitor(identity: NativeWorkerIdentity) {
        val job = monitorScope.launch {
            while (isActive && !stopped && isRunningProvider()) {
                delay(2_000L)
                // Rechecked after the sleep so a stop during those two seconds never leads to an
                // exit report.
                if (stopped || !isRunningProvider()) return@launch
                if (NativeWorkerInspector.liveness(identity) == NativeWorkerLiveness.EXITED) {
                    LogUtil.e("com.fluffytunnel.android", "HEV native worker exited while VPN is active")
                    // The loop ends after the callback, so each monitor reports an exit at most
                    // once.
                    workerExitCallback(this@TProxyService)
                    return@launch
                }
            }
        }
        monitorJob = job
    }

    override fun cancelMonitoring() {
        // Set before cancelling so both a running start and the monitor loop see the stop.
        stopped = true
        monitorJob?.cancel()
        monitorJob = null
    }

    /**
     * Generates the HevSocks5Tunnel YAML configuration string.
     */
    private fun buildConfig(): String {
        val socksPort = SettingsManager.getSocksPort()
        val address = SettingsManager.getCurrentVpnInterfaceAddressConfig()

        return buildString {
            appendLine("tunnel:")
            appendLine("  mtu: ${SettingsManager.getVpnMtu()}")
            appendLine("  ipv4: ${address.ipv4Client}")
            // The IPv6 line is written only when the preference is on.
            if (MmkvManager.decodeSettingsBool("pref_ipv6_enabled")) {
                appendLine("  ipv6: '${address.ipv6Client}'")
            }

            appendLine("socks5:")
            appendLine("  port: $socksPort")
            appendLine("  address: 127.0.0.1")
            appendLine("  udp: 'udp'")

            // Read timeout configuration
            val timeoutSetting = MmkvManager.decodeSettingsString("pref_hev_tunnel_rw_timeout_v2") ?: "300,60"
            // Empty entries are dropped before indexing, so "120, 30" gives 120 and 30, while
            // ",45" gives a TCP timeout of 45 and the UDP default of 60.
            val parts = timeoutSetting.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val tcpTimeout = parts.getOrNull(0)?.toIntOrNull() ?: 300
            val udpTimeout = parts.getOrNull(1)?.toIntOrNull() ?: 60

            appendLine("misc:")
            // Both values are the configured numbers times 1000, e.g. 300 becomes 300000.
            appendLine("  tcp-read-write-timeout: ${tcpTimeout * 1000}")
            appendLine("  udp-read-write-timeout: ${udpTimeout * 1000}")

            // Read log-level configuration
            val logLevel = MmkvManager.decodeSettingsString("pref_hev_tunnel_loglevel") ?: "warn"
            appendLine("  log-level: $logLevel")
        }
    }

    override fun stopTun2Socks() {
        // Throws when called off the worker thread, since nativeOwner and the native stop are only
        // handled there.
        if (Thread.currentThread() !== workerThread) {
            throw IllegalStateException("HEV native cleanup must run on its serialized worker")
        }
        cancelMonitoring()
        // Only the current owner of the native tunnel may stop it.
        if (nativeOwner !== this) return
        try {
            LogUtil.i("com.fluffytunnel.android", "TProxyStopService...")
            TProxyStopService()
            // Ownership is cleared only after a successful stop; if the stop throws, the owner
            // stays set and the next start fails its ownership check.
            nativeOwner = null
        } catch (t: Throwable) {
            LogUtil.e("com.fluffytunnel.android", "Failed to stop hev-socks5-tunnel", t)
            throw t
        }
    }
}
