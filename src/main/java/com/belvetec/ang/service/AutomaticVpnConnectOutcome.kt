/*
 * Lists the five results an automatic VPN connect attempt can report.
 */
package com.belvetec.ang.service

internal enum class AutomaticVpnConnectOutcome {
    CONNECTED,
    RETRYABLE_FAILURE,
    INVALID_PROFILE,
    PERMISSION_REQUIRED,
    NATIVE_UNAVAILABLE
}
