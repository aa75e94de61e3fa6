/*
 * Produces a stop claim pairing the expected request id with a claimed stop time, or null when
 * either step fails.
 */
package com.belvetec.ang.core

data class ExplicitVpnStopClaim(val cancelledRequestId: String?, val stopAt: Long) {
    companion object {
        fun acquire(
            expectedRequestId: String?,
            finishIfCurrent: (String) -> Boolean,
            claimStopWithoutRequest: () -> Long?
        ): ExplicitVpnStopClaim? {
            // A stale request returns before the stop callback runs, so no stop is claimed.
            if (expectedRequestId != null && !finishIfCurrent(expectedRequestId)) return null
            return claimStopWithoutRequest()?.let { stopAt ->
                ExplicitVpnStopClaim(expectedRequestId, stopAt)
            }
        }
    }
}
