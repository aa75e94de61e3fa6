/*
 * Measures the round-trip time of an HTTP GET through a given proxy. Only a 204 response counts as
 * success; a failure, timeout, bad URL or invalidated probe yields -1. measureWithFallback races
 * two such measurements and keeps the first success, otherwise it waits for the other one. Each
 * measurement builds its own OkHttp client, registers its call in activeCalls under a generation
 * and sequence key, and shuts the client down once it completes or is cancelled. cancelThrough
 * raises an invalidation watermark and cancels registered calls at or below it, so probes of stale
 * generations return -1.
 */
package com.belvetec.ang.service

import java.io.IOException
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class TunnelHealthProbe {
    data class FallbackResult(
        val delayMillis: Long,
        val fallbackAttempted: Boolean,
        val fallbackSelected: Boolean
    )

    data class ActiveCallKey(
        val generation: Long,
        val sequence: Long
    )

    /**
     * Highest invalidated generation; starting at -1 leaves every non-negative generation live
     * until cancelThrough is called.
     */
    private val invalidatedThroughGeneration = AtomicLong(-1L)
    /**
     * Keeps keys unique when calls share a generation, such as a primary and its fallback.
     */
    private val callSequence = AtomicLong(0L)
    internal val activeCalls = ConcurrentHashMap<ActiveCallKey, Call>()

    suspend fun measureWithFallback(
        primaryUrl: String,
        fallbackUrl: String,
        proxy: Proxy,
        timeoutMillis: Long,
        probeGeneration: Long
    ): FallbackResult = coroutineScope {
        val primary = async { measure(primaryUrl, proxy, timeoutMillis, probeGeneration) }
        /**
         * With identical URLs only one request is made and the fallback is not reported as
         * attempted.
         */
        if (fallbackUrl == primaryUrl) {
            return@coroutineScope FallbackResult(
                delayMillis = primary.await(),
                fallbackAttempted = false,
                fallbackSelected = false
            )
        }

        val fallback = async { measure(fallbackUrl, proxy, timeoutMillis, probeGeneration) }
        // first: whether the result came from the fallback URL
        val firstCompleted = select<Pair<Boolean, Long>> {
            primary.onAwait { false to it }
            fallback.onAwait { true to it }
        }

        /**
         * A non-negative delay from the first finisher wins and the slower call is cancelled; if
         * the fallback returns 120 first, the result is 120 with fallbackSelected true.
         */
        if (firstCompleted.second >= 0L) {
            if (firstCompleted.first) {
                primary.cancel()
            } else {
                fallback.cancel()
            }
            return@coroutineScope FallbackResult(
                delayMillis = firstCompleted.second,
                fallbackAttempted = true,
                fallbackSelected = firstCompleted.first
            )
        }

        /**
         * The first finisher failed, so the other call decides the result. If the primary fails
         * and the fallback returns 300, the result is 300 and selected; if both fail, it is -1 and
         * not selected.
         */
        val second = if (firstCompleted.first) {
            false to primary.await()
        } else {
            true to fallback.await()
        }
        FallbackResult(
            delayMillis = second.second,
            fallbackAttempted = true,
            fallbackSelected = second.first && second.second >= 0L
        )
    }

    suspend fun measure(
        url: String,
        proxy: Proxy,
        timeoutMillis: Long,
        probeGeneration: Long
    ): Long = suspendCancellableCoroutine { continuation ->
        if (timeoutMillis <= 0L) {
            continuation.resume(-1L)
            return@suspendCancellableCoroutine
        }
        // An already invalidated generation returns before any client is built.
        if (probeGeneration <= invalidatedThroughGeneration.get()) {
            continuation.resume(-1L)
            return@suspendCancellableCoroutine
        }

        // Redirects and retries are off, so exactly one exchange is timed and a redirect status
        // counts as a failure.
        val client = OkHttpClient.Builder()
            .proxy(proxy)
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()

        val request = try {
            Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "FluffyTunnel/0.7.78")
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache")
                .header("Connection", "close")
                .build()
        } catch (error: IllegalArgumentException) {
            closeClient(client)
            continuation.resume(-1L)
            return@suspendCancellableCoroutine
        }

        val call = client.newCall(request)
        val key = ActiveCallKey(probeGeneration, callSequence.incrementAndGet())
        val completed = AtomicBoolean(false)
        activeCalls[key] = call

        // Checked again after registering, because cancelThrough may have swept activeCalls
        // between the first check and the put; one of the two then always cancels this call.
        if (probeGeneration <= invalidatedThroughGeneration.get()) {
            activeCalls.remove(key, call)
            call.cancel()
            closeClient(client)
            continuation.resume(-1L)
            return@suspendCancellableCoroutine
        }

        val startedAt = System.nanoTime()
        // The completed flag lets only one of this handler or completeMeasure release the client.
        continuation.invokeOnCancellation {
            if (completed.compareAndSet(false, true)) {
                activeCalls.remove(key, call)
                call.cancel()
                closeClient(client)
            }
        }
        try {
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    completeMeasure(completed, key, call, client, continuation, -1L)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // Elapsed nanoseconds become milliseconds with a floor of 1, so 400
                        // microseconds reports 1 and a success is never 0 or -1.
                        val delay = if (it.code == 204) {
                            ((System.nanoTime() - startedAt) / 1_000_000L).coerceAtLeast(1L)
                        } else {
                            -1L
                        }
                        completeMeasure(completed, key, call, client, continuation, delay)
                    }
                }
            })
        } catch (error: Exception) {
            completeMeasure(completed, key, call, client, continuation, -1L)
        }
    }

    fun cancelThrough(probeGeneration: Long) {
        // Taking the maximum means a later call with an older generation never lowers the
        // watermark.
        invalidatedThroughGeneration.accumulateAndGet(probeGeneration) { current, candidate ->
            maxOf(current, candidate)
        }
        for ((key, call) in activeCalls) {
            // A remove that succeeds here cancels the call; its onFailure then closes the client
            // and resumes with -1.
            if (key.generation <= probeGeneration && activeCalls.remove(key, call)) {
                call.cancel()
            }
        }
    }

    private fun completeMeasure(
        completed: AtomicBoolean,
        key: ActiveCallKey,
        call: Call,
        client: OkHttpClient,
        continuation: CancellableContinuation<Long>,
        result: Long
    ) {
        // This returns early if the cancellation handler or another callback already finished this
        // measurement.
        if (!completed.compareAndSet(false, true)) return
        activeCalls.remove(key, call)
        closeClient(client)
        continuation.resume(result)
    }

    /**
     * Each client serves one call, so its pooled connections are evicted and its dispatcher
     * threads are stopped.
     */
    private fun closeClient(client: OkHttpClient) {
        client.connectionPool.evictAll()
        client.dispatcher.executorService.shutdown()
    }
}
