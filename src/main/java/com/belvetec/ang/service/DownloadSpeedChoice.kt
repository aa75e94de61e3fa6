/*
 * Returns a bound reference to the service's confirmWinner without calling it.
 */
package com.belvetec.ang.service

private fun runDownloadSpeedSelectionChoice(
    service: RealPingWorkerService
) = service::confirmWinner
