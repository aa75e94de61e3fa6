package com.belvetec.ang.service

/** Layer: Android service. */

internal enum class AutomaticVpnConnectOutcome {
    /**
     * Result of one automatic connect attempt, with each failure kind reported separately.
     */
    CONNECTED,
    RETRYABLE_FAILURE,
    INVALID_PROFILE,
    PERMISSION_REQUIRED,
    NATIVE_UNAVAILABLE
}
