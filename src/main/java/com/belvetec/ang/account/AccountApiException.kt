package com.belvetec.ang.account

import java.io.IOException

/** Thrown when a request to the account backend fails. */
class AccountApiException(
    val statusCode: Int? = null,
    cause: Throwable? = null,
) : IOException("Account API request failed", cause)
