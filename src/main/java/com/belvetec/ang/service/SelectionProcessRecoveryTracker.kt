/*
 * Turns periodic samples of a worker's liveness into NONE, WAIT or RESTART decisions for the
 * current request id. The request id, the time the worker was first seen missing and the restart
 * count all reset when the id changes. The first restart follows the admission grace, and each
 * later one waits the next retry delay, which stays at the last delay once the list runs out.
 */
package com.belvetec.ang.service

import com.belvetec.ang.AppConfig
import kotlin.collections.zipWithNext

internal class SelectionProcessRecoveryTracker(
    private val admissionGraceMillis: Long = 3000L,
    private val retryDelaysMillis: List<Long> = AppConfig.AUTO_SELECTION_RECONNECT_DELAYS_MS,
) {
    enum class Action {
        NONE,
        WAIT,
        RESTART,
    }

    private var requestId: String? = null
    private var missingSince: Long? = null
    private var attempts = 0

    init {
        require(admissionGraceMillis >= 0)
        require(retryDelaysMillis.isNotEmpty())
        require(retryDelaysMillis.all { it > 0 })
        // The delays must not decrease, so the wait between restarts never gets shorter.
        require(retryDelaysMillis.zipWithNext().all { (first, second) -> second >= first })
    }

    fun sample(
        id: String?,
        workerAlive: Boolean,
        nowMillis: Long,
    ): Action {
        if (id != requestId) {
            requestId = id
            missingSince = null
            attempts = 0
        }
        // A live worker clears the restart count; a null id has nothing to supervise.
        if (id == null || workerAlive) {
            missingSince = null
            if (workerAlive) {
                attempts = 0
            }
            return Action.NONE
        }
        val since = missingSince ?: nowMillis.also { missingSince = it }
        // Example with grace 3000 and delays [1000, 2000], missing from t=0: WAIT until t=3000,
        // then RESTART (attempts=1), RESTART at 4000 (attempts=2), then every 2000 ms after that.
        val graceMillis = if (attempts == 0) {
            admissionGraceMillis
        } else {
            retryDelaysMillis[attempts - 1]
        }
        if (nowMillis - since < graceMillis) return Action.WAIT
        if (attempts < retryDelaysMillis.size) {
            attempts += 1
        }
        // Each restart starts a new wait window from now.
        missingSince = nowMillis
        return Action.RESTART
    }
}
