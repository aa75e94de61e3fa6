/*
 * Lists the outcomes of a VPN start attempt and maps a thrown failure to one of them by its
 * exception type.
 */
package com.belvetec.ang.service

enum class VpnStartupResult {
    STARTED,
    RETRYABLE_FAILURE,
    PERMISSION_REQUIRED,
    INVALID_CONFIGURATION,
    NATIVE_UNAVAILABLE,
    CANCELLED;

    companion object {
        /**
         * Each branch also catches subclasses; any other exception or error counts as retryable.
         */
        internal fun fromFailure(failure: Throwable): VpnStartupResult = when (failure) {
            is SecurityException -> PERMISSION_REQUIRED
            is IllegalArgumentException -> INVALID_CONFIGURATION
            // A missing or incompatible native library is not treated as retryable.
            is LinkageError -> NATIVE_UNAVAILABLE
            else -> RETRYABLE_FAILURE
        }
    }
}
