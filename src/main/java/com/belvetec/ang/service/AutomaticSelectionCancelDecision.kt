/*
 * Pairs whether to cancel a selection with whether an existing VPN is kept.
 */
package com.belvetec.ang.service

internal data class AutomaticSelectionCancelDecision(
    val cancel: Boolean,
    val preserveExistingVpn: Boolean,
)
