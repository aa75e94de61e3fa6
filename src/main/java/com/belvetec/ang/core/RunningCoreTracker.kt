package com.belvetec.ang.core

/**
 * Tracks the currently attached core lifecycle and the metadata captured at start.
 *
 * [clearBeforeStop] drops the current instance so later [matches] checks against an older
 * generation fail.
 */
class RunningCoreTracker<T> {
    /** Identity of a specific core attachment; the generation increases with every start. */
    data class Instance<T>(
        val guid: String,
        val generation: Long,
        val metadata: T
    )

    /**
     * Volatile so the unsynchronized readers snapshot, runningGuid and matches see the latest
     * instance without locking.
     */
    @Volatile
    private var currentInstance: Instance<T>? = null

    private var generationSequence = 0L

    @Synchronized
    fun markStarted(guid: String, metadata: T): Instance<T> {
        require(guid.isNotBlank())
        // Generations only increase, so restarting the same guid still makes matches fail for
        // callbacks from the earlier start.
        generationSequence += 1
        return Instance(guid = guid, generation = generationSequence, metadata = metadata)
            .also { currentInstance = it }
    }

    @Synchronized
    fun clearBeforeStop(): Instance<T>? {
        val clearing = currentInstance
        currentInstance = null
        return clearing
    }

    /** Point-in-time view. Callers must not retain mutable metadata while revalidating identity. */
    fun snapshot(): Instance<T>? = currentInstance

    fun runningGuid(): String? = currentInstance?.guid

    fun matches(generation: Long): Boolean = currentInstance?.generation == generation
}
