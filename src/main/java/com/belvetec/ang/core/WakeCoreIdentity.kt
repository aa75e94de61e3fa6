/*
 * Value identity of a core instance; equality compares all three counters.
 */
package com.belvetec.ang.core

data class WakeCoreIdentity(
    val serviceToken: Long,
    val lifecycleGeneration: Long,
    val coreInstanceGeneration: Long,
)
