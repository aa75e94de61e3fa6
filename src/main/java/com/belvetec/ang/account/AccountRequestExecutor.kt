/*
 * Abstracts sending an OkHttp request as a suspending call returning an AccountHttpResponse.
 */
package com.belvetec.ang.account

import java.io.IOException

import okhttp3.Request

internal interface AccountRequestExecutor {
    @Throws(IOException::class)
    suspend fun execute(request: Request): AccountHttpResponse
}
