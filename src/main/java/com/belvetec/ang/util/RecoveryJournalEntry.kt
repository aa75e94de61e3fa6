/*
 * Holds one journal event with its timestamp and optional details; append writes each detail only
 * when it is not null.
 */
package com.belvetec.ang.util

data class RecoveryJournalEntry(
    val timestampMillis: Long,
    val event: RecoveryJournal.Event,
    val reason: RecoveryJournal.Reason? = null,
    val attempt: Int? = null,
    val delayMillis: Long? = null,
    val automatic: Boolean? = null,
    val networkAvailable: Boolean? = null,
    val sessionToken: Long? = null
)
