package com.belvetec.ang.core

/**
 * Filters the raw device-interactive state: screen-off is armed only when the
 * device is known to be non-interactive.
 */
object WakeSystemSignalPolicy {
    /**
     * An unknown (null) interactive state does not arm screen-off.
     */
    fun shouldArmScreenOff(isInteractive: Boolean?): Boolean = isInteractive == false

    /**
     * Retries only once per authoritative screen-off, and only while the device is interactive or
     * its state is unknown.
     */
    fun shouldRetryScreenOff(
        isInteractive: Boolean?,
        authoritativeScreenOff: Boolean,
        settleAttempted: Boolean,
    ): Boolean = authoritativeScreenOff && !settleAttempted && isInteractive != false
}
