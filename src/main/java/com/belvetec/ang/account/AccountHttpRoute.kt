/*
 * Describes how account HTTP traffic is sent: directly, through a local tunnel port with an
 * optional password, or not at all; a tunnel prints only its port.
 */
package com.belvetec.ang.account

internal sealed interface AccountHttpRoute {
    data object Direct : AccountHttpRoute

    data class Tunnel(
        val port: Int,
        val password: String? = null,
    ) : AccountHttpRoute {
        override fun toString(): String = "Tunnel(port=$port)"
    }

    data object Unavailable : AccountHttpRoute
}
