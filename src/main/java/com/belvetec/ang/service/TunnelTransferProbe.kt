/*
 * Runs a separate native proxy core for each profile on a free loopback SOCKS port, then measures
 * latency and download throughput through it with OkHttp. open() creates the core inside a bounded
 * resource pool and wraps the handle in a Session. The Session's client sends every request
 * through that local SOCKS proxy, adds a unique nonce to each URL, and tracks in-flight calls in
 * ActiveProbeCalls so that closing can cancel them. Each probe tries its candidate URLs under one
 * child deadline and returns null on any status, header or size mismatch. Closing cancels active
 * calls, evicts pooled connections, shuts down the dispatcher, and finally stops the core.
 */
package com.belvetec.ang.service

import android.content.Context
import android.os.SystemClock
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.util.LogUtil
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Measures a profile through a dedicated xray core that exposes a local SOCKS port.
 * Each attempt starts its own core, and at most [MAX_LIVE_CORES] cores are alive at once.
 *
 * A measurement counts only when the full body is returned before the timeout.
 */
object TunnelTransferProbe {
    /**
     * Holds the byte count of a complete body and the wall-clock milliseconds taken to get it.
     */
    data class Result(
        val bytes: Long,
        val durationMillis: Long
    ) {
        /**
         * Duration is clamped to at least 1 ms so the division cannot be by zero; for example, 65
         * 536 bytes in 250 ms gives 262 144 bytes per second.
         */
        val bytesPerSecond: Long = bytes * 1_000L / durationMillis.coerceAtLeast(1L)
    }

    /**
     * bytes is the whole body that was read; measuredBytes leaves out the warmup chunk, and
     * durationNanos covers only the measured part.
     */
    data class DownloadSpeedResult(
        val bytes: Long,
        val measuredBytes: Long,
        val durationNanos: Long
    ) {
        /**
         * measureDownloadBody returns this only with a positive durationNanos. For example, 57 344
         * measured bytes in 100 000 000 ns gives 573 440 bytes per second.
         */
        val bytesPerSecond: Long = measuredBytes * 1_000_000_000L / durationNanos
    }

    const val MAX_LIVE_CORES = 6

    /**
     * running records whether the core reported itself running right after startLoop; a Session is
     * opened only when it is true.
     */
    private data class NativeProbeCore(
        val guid: String,
        val port: Int,
        val controller: CoreController,
        val running: Boolean
    )

    /**
     * Every callback returns 0 and status messages are ignored, because the probe only needs the
     * SOCKS port.
     */
    private object NoOpCoreCallback : CoreCallbackHandler {
        override fun startup(): Long = 0L

        override fun shutdown(): Long = 0L

        override fun onEmitStatus(code: Long, message: String?): Long = 0L
    }

    /**
     * Limits the number of live cores; its dispose step stops the controller through tryStop,
     * which logs failures instead of throwing.
     */
    private val resources = BoundedProbeResources<NativeProbeCore>(
        maximum = MAX_LIVE_CORES,
        dispose = { core -> tryStop(core.controller, core.guid) }
    )

    /**
     * Starts an xray-core SOCKS listener on a free loopback port for [guid], trying up to three times.
     * The returned [Session] counts the TLS handshakes made through it.
     */
    internal fun open(
        context: Context,
        guid: String,
        deadline: ProbeDeadline = ProbeDeadline.after(20_000L),
        isCancelled: () -> Boolean = { false }
    ): Session? {
        // Only a core that was created but is not running, or a cancellation or expired deadline
        // after creation, leads to another attempt. A null from the pool (no port, bad config,
        // cancelled) or a thrown exception makes open() return null at once.
        repeat(3) { attempt ->
            val handle = try {
                resources.open(deadline, isCancelled) {
                    // Returning null from this block makes resources.open yield null, and the
                    // elvis below then ends open().
                    val port = findFreeLoopbackPort() ?: return@open null
                    val configResult = CoreConfigManager.getV2rayConfig4TransferTest(
                        context,
                        guid,
                        port
                    )
                    // Checked before a controller is created, so a cancelled or expired probe
                    // never starts a core.
                    if (!configResult.status || isCancelled() || deadline.remainingMillis() == 0L) return@open null

                    val controller = CoreNativeManager.newCoreController(NoOpCoreCallback)
                    // Start failures are logged and become running = false, so the handle is still
                    // returned and is closed on the retry path below.
                    val running = runCatching {
                        controller.startLoop(configResult.content, -1)
                        controller.isRunning
                    }.onFailure { error ->
                        LogUtil.w(
                            "com.fluffytunnel.android",
                            "Tunnel probe: core start attempt ${attempt + 1} failed for $guid",
                            error
                        )
                    }.getOrDefault(false)
                    NativeProbeCore(guid = guid, port = port, controller = controller, running = running)
                }
            } catch (error: Exception) {
                // The catch swallows the interrupt, so the thread's interrupt flag is set again
                // for callers to see.
                if (error is InterruptedException) Thread.currentThread().interrupt()
                LogUtil.w("com.fluffytunnel.android", "Tunnel probe startup failed for $guid", error)
                null
            } ?: return null

            // The handle is closed before moving on, so a core that is not running or no longer
            // wanted is not kept alive across attempts.
            if (!handle.value.running || isCancelled() || deadline.remainingMillis() <= 0) {
                handle.close()
                return@repeat
            }
            // If building the Session throws, the core is closed and the error is rethrown, so no
            // core remains without an owner.
            return try {
                Session(
                    guid = guid,
                    socksPort = handle.value.port,
                    deadline = deadline,
                    closeCore = handle::close
                )
            } catch (error: Throwable) {
                handle.close()
                throw error
            }
        }
        return null
    }

    /**
     * Owns exactly one core through closeCore; it must be closed once measuring is done.
     */
    class Session internal constructor(
        private val guid: String,
        socksPort: Int,
        private val deadline: ProbeDeadline,
        private val closeCore: () -> Unit
    ) : Closeable {
        private val proxy = Proxy(
            Proxy.Type.SOCKS,
            InetSocketAddress("127.0.0.1", socksPort)
        )
        /**
         * Both counters are only reported in the close log; requestSequence also feeds the request
         * nonce.
         */
        private val tlsHandshakes = AtomicInteger(0)
        private val requestSequence = AtomicInteger(0)
        /**
         * Makes sure the cleanup in finishClose runs once, however many times close is called.
         */
        private val cleanupFinished = AtomicBoolean(false)
        private val calls = ActiveProbeCalls()
        /**
         * There are no retries and no redirects, so each attempt is one request to exactly that
         * URL. A 3xx reply fails the status checks.
         */
        private val client = OkHttpClient.Builder()
            .proxy(proxy)
            .connectTimeout(8_000L, TimeUnit.MILLISECONDS)
            .readTimeout(8_000L, TimeUnit.MILLISECONDS)
            .callTimeout(8_000L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .eventListener(object : EventListener() {
                override fun secureConnectStart(call: okhttp3.Call) {
                    tlsHandshakes.incrementAndGet()
                }
            })
            .build()

        /**
         * Returns the milliseconds until a 204 arrives from the first candidate that succeeds. The
         * child deadline is shared by all candidates, so a fallback URL only gets the budget that
         * is left.
         */
        fun measureLatency(url: String, timeoutMillis: Long = 3_000L): Long? {
            val attemptDeadline = deadline.child(timeoutMillis)
            for (candidate in endpointCandidates(url)) {
                val remaining = attemptDeadline.remainingMillis()
                if (remaining == 0L) return null
                measureLatencyOnce(candidate, remaining)?.let { return it }
                // Once the session is closing, the fallback host is not tried.
                if (calls.isClosed) break
            }
            return null
        }

        private fun measureLatencyOnce(url: String, timeoutMillis: Long): Long? {
            if (calls.isClosed) return null
            val request = baseRequest(url).get().build()
            val started = SystemClock.elapsedRealtime()
            val call = client.newCall(request)
            // The per-call timeout replaces the client's 8 s callTimeout with whatever remains of
            // the attempt's budget.
            call.timeout().timeout(timeoutMillis, TimeUnit.MILLISECONDS)
            // Registration fails once closing has begun, and in that case the call is cancelled
            // without running.
            if (!registerCall(call)) return null

            return try {
                // Timing stops when execute() returns with the headers. Any status other than 204
                // gives null, and the result is at least 1 so a success is never 0.
                call.execute().use { response ->
                    if (response.code == 204) {
                        (SystemClock.elapsedRealtime() - started).coerceAtLeast(1L)
                    } else {
                        null
                    }
                }
            } catch (error: Exception) {
                LogUtil.w(
                    "com.fluffytunnel.android",
                    "Tunnel latency probe failed for $guid: ${error.javaClass.simpleName}"
                )
                null
            } finally {
                // Unregistering in finally keeps the active set limited to calls that are still in
                // flight.
                unregisterCall(call)
            }
        }

        /**
         * Succeeds only if the body is exactly expectedBytes long and ends at EOF. The duration
         * starts before the call is created, so it includes connecting and the TLS handshake.
         */
        fun measureTransfer(
            url: String,
            expectedBytes: Int,
            resourceBytes: Int,
            timeoutMillis: Long = 8_000L
        ): Result? {
            return requestTransfer(
                urls = endpointCandidates(url),
                expectedBytes = expectedBytes,
                resourceBytes = resourceBytes,
                timeoutMillis = timeoutMillis
            ) { input, started ->
                var total = 0L
                input.use {
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var sourceEnded = false
                    while (true) {
                        val read = it.read(buffer)
                        if (read < 0) {
                            sourceEnded = true
                            break
                        }
                        total += read
                        // Stops as soon as the body is too long; for example, with 1 000 expected
                        // and 1 200 sent, the loop breaks at a total above 1 000 and the result is
                        // null.
                        if (total > expectedBytes) break
                    }
                    // The labelled return exits the lambda, and requestTransfer then moves on to
                    // the next URL.
                    if (!sourceEnded || total != expectedBytes.toLong()) return@requestTransfer null
                }
                Result(total, (SystemClock.elapsedRealtime() - started).coerceAtLeast(1L))
            }
        }

        /**
         * Downloads the first 64 KiB of a 256 KiB fixture and verifies every expected byte before
         * returning. The first 8 KiB of the body is kept out of the returned bandwidth sample. The
         * Content-Length is checked before the body is read, and cancellation covers the full transfer.
         */
        fun measureDownloadSpeed(
            url: String = "https://edge.fixture-host.example/probe/256k.bin",
            timeoutMillis: Long = 8_000L,
            responseTimeoutMillis: Long = timeoutMillis
        ): DownloadSpeedResult? {
            // Sends a Range request for the first 65 536 bytes of a 262 144-byte object, to this
            // URL only. With the default responseTimeoutMillis equal to timeoutMillis, no watchdog
            // is armed.
            return requestTransfer(
                urls = listOf(url),
                expectedBytes = 64 * 1024,
                resourceBytes = 256 * 1024,
                timeoutMillis = timeoutMillis,
                responseTimeoutMillis = responseTimeoutMillis
            ) { input, _ ->
                measureDownloadBody(input, expectedBytes = 64 * 1024)
            }
        }

        /**
         * Tries the URLs in order under one child deadline and returns the first non-null body
         * result.
         */
        private fun <T : Any> requestTransfer(
            urls: List<String>,
            expectedBytes: Int,
            resourceBytes: Int,
            timeoutMillis: Long,
            responseTimeoutMillis: Long? = null,
            readBody: (InputStream, Long) -> T?
        ): T? {
            val attemptDeadline = deadline.child(timeoutMillis)
            for (url in urls) {
                val remaining = attemptDeadline.remainingMillis()
                if (remaining == 0L) return null
                measureTransferOnce(
                    url,
                    expectedBytes,
                    resourceBytes,
                    remaining,
                    responseTimeoutMillis,
                    readBody
                )
                    ?.let { return it }
                if (calls.isClosed) break
            }
            return null
        }

        private fun <T : Any> measureTransferOnce(
            url: String,
            expectedBytes: Int,
            resourceBytes: Int,
            timeoutMillis: Long,
            responseTimeoutMillis: Long?,
            readBody: (InputStream, Long) -> T?
        ): T? {
            // Sizes that make no sense are rejected before any network work is done.
            if (calls.isClosed || expectedBytes <= 0 || resourceBytes < expectedBytes) return null
            val partialObject = expectedBytes < resourceBytes
            val request = baseRequest(url)
                .apply {
                    // A partial request expects 206; a request for the whole object sends no Range
                    // header and expects 200.
                    if (partialObject) header("Range", "bytes=0-${expectedBytes - 1}")
                }
                .get()
                .build()
            val started = SystemClock.elapsedRealtime()
            val call = client.newCall(request)
            call.timeout().timeout(timeoutMillis, TimeUnit.MILLISECONDS)
            if (!registerCall(call)) return null
            // A watchdog is armed only if its limit is at least 1 ms and below the call timeout;
            // otherwise the call timeout alone applies.
            val responseTimeout = responseTimeoutMillis
                ?.takeIf { it >= 1L && it < timeoutMillis }
            // When the watchdog fires, it cancels the call.
            val watchdog = responseTimeout?.let { ProbeResponseWatchdog.arm(it) { call.cancel() } }

            return try {
                call.execute().use { httpResponse ->
                    if (watchdog?.disarm() == false) return@use null
                    val expectedStatus = if (partialObject) 206 else 200
                    if (httpResponse.code != expectedStatus) return@use null
                    if (partialObject) {
                        val range = "bytes 0-${expectedBytes - 1}/$resourceBytes"
                        // For 64 KiB of 256 KiB, the header must be "bytes 0-65535/262144". A
                        // missing header does not match and rejects the response.
                        if (!httpResponse.header("Content-Range").equals(range, ignoreCase = true)) {
                            return@use null
                        }
                    }
                    val length = httpResponse.header("Content-Length")?.toLongOrNull()
                    // A missing Content-Length is accepted, but a wrong one rejects the response
                    // before any body is read.
                    if (length != null && length != expectedBytes.toLong()) return@use null

                    readBody(httpResponse.body.byteStream(), started)
                }
            } catch (error: Exception) {
                // When the watchdog fired, the log names the response limit instead of the
                // exception class.
                val reason = if (watchdog?.fired == true) {
                    "no response within ${responseTimeout}ms"
                } else {
                    error.javaClass.simpleName
                }
                LogUtil.w("com.fluffytunnel.android", "Tunnel transfer probe failed for $guid: $reason")
                null
            } finally {
                // Disarming again here covers the case where execute threw before the first
                // disarm.
                watchdog?.disarm()
                unregisterCall(call)
            }
        }

        /**
         * Cancels in-flight calls and refuses new ones, but leaves the core running.
         */
        internal fun prepareClose() {
            calls.prepareClose()
        }

        /**
         * Calling prepareClose first makes sure all calls are cancelled before cleanup. closeCore
         * runs in finally, so the core is stopped even if eviction or executor shutdown throws.
         */
        internal fun finishClose() {
            prepareClose()
            if (!cleanupFinished.compareAndSet(false, true)) return
            LogUtil.i(
                "com.fluffytunnel.android",
                "Tunnel probe session $guid closed after ${requestSequence.get()} requests and ${tlsHandshakes.get()} TLS handshakes"
            )
            try {
                client.connectionPool.evictAll()
                client.dispatcher.executorService.shutdown()
            } finally {
                closeCore()
            }
        }

        /**
         * The second prepareClose, inside finishClose, returns as soon as the first one has
         * finished cancelling.
         */
        override fun close() {
            prepareClose()
            finishClose()
        }

        internal fun registerCall(call: okhttp3.Call): Boolean = calls.register(call)

        private fun unregisterCall(call: okhttp3.Call) {
            calls.unregister(call)
        }

        private fun baseRequest(url: String): Request.Builder {
            val separator = if ('?' in url) '&' else '?'
            val nonce = SystemClock.elapsedRealtime().toString() +
                "-" +
                (requestSequence.incrementAndGet())
            return Request.Builder()
                .url("$url${separator}nonce=$nonce")
                .header("User-Agent", "FluffyTunnel/0.7.78")
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache")
        }

        /**
         * The known probe URLs fall back to the same path on the apex host; any other URL is tried as is.
         */
        private fun endpointCandidates(url: String): List<String> {
            return when (url) {
                "https://edge.fixture-host.example/probe/204" -> listOf(
                    "https://edge.fixture-host.example/probe/204",
                    "https://fixture-host.example/probe/204"
                )

                "https://edge.fixture-host.example/probe/256k.bin" -> listOf(
                    "https://edge.fixture-host.example/probe/256k.bin",
                    "https://fixture-host.example/probe/256k.bin"
                )

                else -> listOf(url)
            }
        }
    }

    /**
     * Tracks in-flight calls under a lock. The closed flag and the latch make closing happen once,
     * and any other closer waits until the first has finished cancelling.
     */
    class ActiveProbeCalls {
        private val closed = AtomicBoolean(false)
        private val closePrepared = CountDownLatch(1)
        private val lock = Any()
        private val active = linkedSetOf<okhttp3.Call>()

        val isClosed: Boolean
            get() = closed.get()

        fun register(call: okhttp3.Call): Boolean {
            val registered = synchronized(lock) {
                // closed is checked under the same lock that prepareClose uses to take its
                // snapshot. So every call either lands in the snapshot and is cancelled, or is
                // refused.
                if (closed.get()) false else active.add(call)
            }
            // A refused call is cancelled, so it cannot run.
            if (!registered) call.cancel()
            return registered
        }

        fun unregister(call: okhttp3.Call) {
            synchronized(lock) { active.remove(call) }
        }

        fun prepareClose() {
            // Threads that lose the race wait for the winner to finish cancelling.
            if (!closed.compareAndSet(false, true)) {
                awaitPreparation()
                return
            }
            try {
                val calls = synchronized(lock) {
                    // The set is copied and cleared under the lock, and the calls are cancelled
                    // outside it.
                    active.toList().also { active.clear() }
                }
                calls.forEach { it.cancel() }
            } finally {
                // Counting down in finally releases waiters even if a cancel throws.
                closePrepared.countDown()
            }
        }

        /**
         * Waits without giving up on interrupts, then sets the interrupt flag again.
         */
        private fun awaitPreparation() {
            var interrupted = false
            while (true) {
                try {
                    closePrepared.await()
                    break
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * Binds port 0 on loopback with a backlog of 1, reads the port the OS chose, and closes the
     * socket. Returns null if binding fails.
     */
    private fun findFreeLoopbackPort(): Int? {
        return try {
            ServerSocket(
                0,
                1,
                InetAddress.getByName("127.0.0.1")
            ).use { it.localPort }
        } catch (error: Exception) {
            LogUtil.w("com.fluffytunnel.android", "Tunnel probe: no loopback port available", error)
            null
        }
    }

    /**
     * Stops the loop only if it is running. Returns true when the core is no longer running, and
     * false if any step throws.
     */
    private fun tryStop(controller: CoreController, guid: String): Boolean {
        return runCatching {
            if (controller.isRunning) controller.stopLoop()
            !controller.isRunning
        }.getOrElse { error ->
            LogUtil.w("com.fluffytunnel.android", "Tunnel probe cleanup failed for $guid", error)
            false
        }
    }

    /**
     * Reads exactly [expectedBytes] from [input]; the first buffer-sized chunk is a warmup and is
     * excluded from the timed sample. Returns null on a short body, an overlong body or no elapsed time.
     */
    internal fun measureDownloadBody(
        input: InputStream,
        expectedBytes: Int,
        nanoTime: () -> Long = System::nanoTime
    ): DownloadSpeedResult? {
        val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
        var total = 0
        var warmupCompletedAt: Long? = null

        // The body must be longer than one 8 192-byte buffer, so some bytes are left for the timed
        // sample.
        if (expectedBytes <= DOWNLOAD_BUFFER_BYTES) return null
        while (total < expectedBytes) {
            // Reads are capped so that total lands exactly on the buffer size and never goes past
            // expectedBytes. For example, at 5 000 the cap is 3 192, at 10 000 it is 8 192, and at
            // 60 000 of 65 536 it is 5 536.
            val maximumThisRead = DOWNLOAD_BUFFER_BYTES.coerceAtMost(
                if (total < DOWNLOAD_BUFFER_BYTES) {
                    DOWNLOAD_BUFFER_BYTES
                } else {
                    expectedBytes
                } - total
            )
            val bytesRead = input.read(buffer, 0, maximumThisRead)
            // A read of -1 or 0 before the expected total means the body is short, so the result
            // is null.
            if (bytesRead <= 0) return null
            total += bytesRead

            // Because of the cap, total always reaches exactly the buffer size, so the warmup
            // timestamp is always set.
            if (warmupCompletedAt == null && total == DOWNLOAD_BUFFER_BYTES) {
                warmupCompletedAt = nanoTime()
            }
        }
        val completedAt = nanoTime()
        val bandwidthStartedAt = warmupCompletedAt ?: return null
        // For 65 536 bytes this gives 57 344 measured bytes.
        val measuredBytes = total - DOWNLOAD_BUFFER_BYTES
        val elapsedNanos = completedAt - bandwidthStartedAt
        // The extra one-byte read checks that the body is not longer than expected. It happens
        // after completedAt, so it is not timed.
        if (elapsedNanos <= 0L || input.read() != -1) return null
        return DownloadSpeedResult(
            bytes = total.toLong(),
            measuredBytes = measuredBytes.toLong(),
            durationNanos = elapsedNanos
        )
    }

}

/**
 * Kotlin's DEFAULT_BUFFER_SIZE is 8 192; it sets both the warmup size and the largest single read.
 */
private const val DOWNLOAD_BUFFER_BYTES = DEFAULT_BUFFER_SIZE
