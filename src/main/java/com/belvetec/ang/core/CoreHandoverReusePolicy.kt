/*
 * The running core is reused only for the same GUID while it runs, with no reload and no
 * system-DNS endpoint.
 */
package com.belvetec.ang.core

object CoreHandoverReusePolicy {
    fun canReuse(
        runningGuid: String?,
        requestedGuid: String,
        coreIsRunning: Boolean,
        reloadInProgress: Boolean,
        usesSystemDnsForEndpoint: Boolean,
    ): Boolean = runningGuid == requestedGuid &&
        coreIsRunning &&
        !reloadInProgress &&
        !usesSystemDnsForEndpoint
}
