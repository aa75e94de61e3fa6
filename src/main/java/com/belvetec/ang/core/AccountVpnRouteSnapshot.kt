/*
 * Holds a route state with an optional port and password, and masks the password in toString
 * output.
 */
package com.belvetec.ang.core

data class AccountVpnRouteSnapshot(
    val state: String,
    val port: Int? = null,
    val password: String? = null,
) {
    override fun toString(): String =
        "AccountVpnRouteSnapshot(state=$state, port=$port, password=<redacted>)"
}
