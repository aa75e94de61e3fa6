/*
 * Holds the status code and full body text of one account HTTP response.
 */
package com.belvetec.ang.account

internal data class AccountHttpResponse(
    val statusCode: Int,
    val body: String,
)
