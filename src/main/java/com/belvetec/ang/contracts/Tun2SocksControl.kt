/*
 * Start and stop contract for tun2socks; cancelMonitoring does nothing by default.
 */
package com.belvetec.ang.contracts

interface Tun2SocksControl {
    fun startTun2Socks(): Boolean
    fun stopTun2Socks()
    fun cancelMonitoring() {}
}
