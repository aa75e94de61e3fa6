/*
 * Returns a bound reference to the service's isLastResort without calling it.
 */
package com.belvetec.ang.service

private fun runDownloadSpeedSelectionTiers(
    service: RealPingWorkerService
) = service::isLastResort
