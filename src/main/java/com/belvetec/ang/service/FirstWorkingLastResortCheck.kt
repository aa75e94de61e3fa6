/*
 * Wraps RealPingWorkerService.isLastResort as a function from guid to Boolean.
 */
package com.belvetec.ang.service

private class FirstWorkingLastResortCheck(
    private val service: RealPingWorkerService
) : (String) -> Boolean {
    override fun invoke(guid: String): Boolean = service.isLastResort(guid)
}
