/*
 * Identifies a network by its handle and transport key, and equality compares both.
 */
package com.belvetec.ang.service

internal data class AutoSelectionNetworkKey(
    val networkHandle: Long,
    val transportKey: String,
)
