/*
 * Lists two cold-start choices: refresh now, or connect, then refresh.
 */
package com.belvetec.ang

internal enum class LocalProfilesColdStartAction {
    REFRESH_NOW,
    CONNECT_THEN_REFRESH,
}
