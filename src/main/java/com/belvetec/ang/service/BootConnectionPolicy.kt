/*
 * Pure checks on boot counters, where a negative current boot never permits a start, reset or stop
 * match.
 */
package com.belvetec.ang.service

object BootConnectionPolicy {

    /**
     * Allows one start per boot: with currentBoot 3, an attemptedBoot or explicitlyStoppedBoot of
     * 3 refuses.
     */
    fun shouldClaimStart(
        enabled: Boolean,
        currentBoot: Int,
        attemptedBoot: Int,
        explicitlyStoppedBoot: Int
    ): Boolean = enabled && currentBoot >= 0 &&
        attemptedBoot != currentBoot && explicitlyStoppedBoot != currentBoot

    fun shouldResetTransientState(previousBoot: Int, currentBoot: Int): Boolean =
        previousBoot >= 0 && currentBoot >= 0 && previousBoot != currentBoot

    fun wasExplicitlyStopped(currentBoot: Int, explicitlyStoppedBoot: Int): Boolean =
        currentBoot >= 0 && currentBoot == explicitlyStoppedBoot
}
