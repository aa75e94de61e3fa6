/*
 * Calls an account HTTP API over OkHttp. Login, registration and session revocation go through
 * AccountGatewayFailover, which gets a list of gateway endpoints and an AccountRequestExecutor.
 * Billing calls block on fixed URLs through executeAuthenticatedJson, and their parse errors are
 * wrapped in AccountApiException. All clients come from one base OkHttpClient that does not follow
 * redirects, and the derived clients add whole-call timeouts for gateway and logout requests. Each
 * executor suspends on an enqueued call, cancels that call when the coroutine is cancelled, and
 * reads successful bodies up to a 64 KiB cap.
 */
package com.belvetec.ang.account

import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.SubscriptionRequestHeaders
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object AccountApiClient {
    /**
     * This 65,536-byte cap is applied only by readLimitedBody.
     */
    private const val MAX_ACCOUNT_RESPONSE_BYTES = 64 * 1024
    /**
     * Each call through gatewayClient or logoutClient is cut off after this many seconds, counting
     * connect, write and read together.
     */
    private const val GATEWAY_ATTEMPT_TIMEOUT_SECONDS = 12L
    private const val LOGOUT_ATTEMPT_TIMEOUT_SECONDS = 3L
    /**
     * This bounds all logout attempts together in revokeSession. If each endpoint used its full 3
     * s, a third attempt would be cut off at 8 s.
     */
    private const val LOGOUT_TOTAL_TIMEOUT_MILLIS = 8_000L

    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Plain and TLS redirects are both disabled, so a 3xx comes back as an unsuccessful response
     * and is not followed. The clients derived through newBuilder keep these settings.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private val gatewayClient: OkHttpClient = client.newBuilder()
        .callTimeout(GATEWAY_ATTEMPT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    private val logoutClient: OkHttpClient = client.newBuilder()
        .callTimeout(LOGOUT_ATTEMPT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * Both executors are built once, when the object is initialised, and are reused by every
     * failover call.
     */
    internal val gatewayExecutor = createExecutor(gatewayClient)
    internal val logoutExecutor = createExecutor(logoutClient)

    /**
     * The body and device headers are built once and shared by every endpoint attempt. A
     * RequestBody made from a String can be sent again for each endpoint.
     */
    suspend fun login(login: String, password: String): AccountSession = withContext(Dispatchers.IO) {
        val requestBody = JsonUtil.toJson(
            mapOf(
                "login" to login,
                "password" to password
            )
        ).toRequestBody(jsonMediaType)
        AccountGatewayFailover.executeJson(
            endpoints = GatewayEndpointConfig.login(),
            requestBuilder = { endpoint ->
                Request.Builder()
                    .url(endpoint)
                    .post(requestBody)
            },
            parser = AccountLoginResponseParser::parse,
            executor = gatewayExecutor,
            deviceHeaders = SubscriptionRequestHeaders.create(),
            userAgent = accountUserAgent()
        )
    }

    internal suspend fun register(email: String, requestId: String): AccountRegistrationResult =
        withContext(Dispatchers.IO) {
            val requestBody = JsonUtil.toJson(
                mapOf(
                    "email" to email,
                    "requestId" to requestId
                )
            ).toRequestBody(jsonMediaType)
            AccountGatewayFailover.executeJson(
                endpoints = GatewayEndpointConfig.registration(),
                requestBuilder = { endpoint ->
                    Request.Builder()
                        .url(endpoint)
                        .post(requestBody)
                },
                parser = AccountRegistrationResponseParser::parse,
                executor = gatewayExecutor,
                deviceHeaders = SubscriptionRequestHeaders.create(),
                userAgent = accountUserAgent()
            )
        }

    suspend fun revokeSession(accessToken: String): Boolean = withContext(Dispatchers.IO) {
        // A token that fails the local check returns false without any network call.
        if (!AccountCredentialRules.isValidAccessToken(accessToken)) return@withContext false
        // On timeout, withTimeoutOrNull returns null, which becomes false. The cancellation also
        // reaches the executor, which cancels the call that is in flight.
        withTimeoutOrNull(LOGOUT_TOTAL_TIMEOUT_MILLIS) {
            AccountGatewayFailover.executeSessionDelete(
                endpoints = GatewayEndpointConfig.session(),
                accessToken = accessToken,
                executor = logoutExecutor,
                deviceHeaders = SubscriptionRequestHeaders.create(),
                userAgent = accountUserAgent()
            )
        } ?: false
    }

    suspend fun getBillingCatalog(accessToken: String): BillingCatalog = withContext(Dispatchers.IO) {
        val responseBody = executeAuthenticatedJson(
            Request.Builder()
                .url("https://account.example/api/v1/account/billing/catalog")
                .get(),
            accessToken
        )
        try {
            // The parser's exceptions are rewrapped, so callers get AccountApiException for both
            // HTTP and parse failures.
            BillingCatalogResponseParser.parse(responseBody)
        } catch (parseError: Exception) {
            throw AccountApiException(cause = parseError)
        }
    }

    suspend fun createBillingCheckout(
        accessToken: String,
        checkout: BillingCheckoutRequest
    ): BillingOrder = withContext(Dispatchers.IO) {
        // These checks throw IllegalArgumentException before any request is made, and that
        // exception is not wrapped in AccountApiException.
        require(checkout.planId > 0)
        require(checkout.subscriptionType.isNotBlank())
        require(checkout.paymentMethod.isNotBlank())
        require(checkout.idempotencyKey.isNotBlank())
        val body = JsonUtil.toJson(
            mapOf(
                "planId" to checkout.planId,
                "subscriptionType" to checkout.subscriptionType,
                "paymentMethod" to checkout.paymentMethod,
                "idempotencyKey" to checkout.idempotencyKey
            )
        ).toRequestBody(jsonMediaType)
        val responseBody = executeAuthenticatedJson(
            Request.Builder()
                .url("https://account.example/api/v1/account/billing/checkout")
                .post(body),
            accessToken
        )
        try {
            BillingOrderResponseParser.parse(responseBody)
        } catch (parseError: Exception) {
            throw AccountApiException(cause = parseError)
        }
    }

    suspend fun getBillingOrder(accessToken: String, opaqueRef: String): BillingOrder = withContext(Dispatchers.IO) {
        // Only 1 to 200 letters, digits, underscores or hyphens are accepted. For example,
        // "ord_42-x" passes, while "../x" and an empty string fail before the URL is built.
        require(Regex("""^[A-Za-z0-9_-]{1,200}$""").matches(opaqueRef))
        val url = "https://account.example/api/v1/account/billing/orders"
            .toHttpUrl()
            .newBuilder()
            .addPathSegment(opaqueRef)
            .build()
        val responseBody = executeAuthenticatedJson(Request.Builder().url(url).get(), accessToken)
        try {
            BillingOrderResponseParser.parse(responseBody)
        } catch (parseError: Exception) {
            throw AccountApiException(cause = parseError)
        }
    }

    suspend fun cancelBillingOrder(accessToken: String, opaqueRef: String): BillingOrder = withContext(Dispatchers.IO) {
        require(Regex("""^[A-Za-z0-9_-]{1,200}$""").matches(opaqueRef))
        // This builds .../billing/orders/{opaqueRef}/cancel and sends it with DELETE.
        val url = "https://account.example/api/v1/account/billing/orders"
            .toHttpUrl()
            .newBuilder()
            .addPathSegment(opaqueRef)
            .addPathSegment("cancel")
            .build()
        val responseBody = executeAuthenticatedJson(
            Request.Builder().url(url).delete(),
            accessToken
        )
        try {
            BillingOrderResponseParser.parse(responseBody)
        } catch (parseError: Exception) {
            throw AccountApiException(cause = parseError)
        }
    }

    /**
     * The call is blocking, so callers must be off the main thread, as the shown callers are
     * through Dispatchers.IO. It returns the raw body of a successful response.
     */
    internal fun executeAuthenticatedJson(requestBuilder: Request.Builder, accessToken: String): String {
        // A token that fails the local check is reported as 401 without reaching the network.
        if (!AccountCredentialRules.isValidAccessToken(accessToken)) {
            throw AccountApiException(401)
        }
        AccountGatewayFailover.applyStandardHeaders(
            requestBuilder = requestBuilder,
            deviceHeaders = SubscriptionRequestHeaders.create(),
            cdnSafeDeviceHeader = false,
            userAgent = accountUserAgent(),
            accessToken = accessToken
        )
        return try {
            // A non-success status throws AccountApiException with that code. A successful body is
            // read in full by string(), not through readLimitedBody.
            AccountHttpClients.forRequest(client).newCall(requestBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) throw AccountApiException(response.code)
                response.body.string()
            }
        } catch (apiError: AccountApiException) {
            // This catch comes first so that an AccountApiException passes through unchanged and
            // is never rewrapped by the IOException branch.
            throw apiError
        } catch (networkError: IOException) {
            throw AccountApiException(cause = networkError)
        }
    }

    internal fun accountUserAgent(): String {
        return "FluffyTunnel/0.7.78"
    }

    /**
     * The executor turns OkHttp's asynchronous callback into a suspending call.
     */
    private fun createExecutor(okHttpClient: OkHttpClient): AccountRequestExecutor = object : AccountRequestExecutor {
        override suspend fun execute(request: Request): AccountHttpResponse {
            val callFactory = AccountHttpClients.forRequest(okHttpClient)
            return suspendCancellableCoroutine { continuation ->
                val call = callFactory.newCall(request)
                // If the coroutine is cancelled, for example by the logout timeout, the HTTP call
                // is cancelled too. The later onFailure then resumes an already-cancelled
                // continuation, and that resume is ignored.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    // A network failure resumes the caller with the IOException, which then
                    // reaches the failover helper.
                    override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
                    override fun onResponse(call: Call, response: Response) {
                        // runCatching turns an error from reading the body, such as the size-cap
                        // IOException, into a failed resume instead of an exception thrown on
                        // OkHttp's callback thread.
                        continuation.resumeWith(
                            runCatching {
                                // use closes the response whether or not the read succeeds. An
                                // unsuccessful status comes back with an empty body, and the
                                // caller decides from statusCode alone.
                                response.use {
                                    AccountHttpResponse(
                                        statusCode = it.code,
                                        body = if (it.isSuccessful) readLimitedBody(it) else ""
                                    )
                                }
                            }
                        )
                    }
                })
            }
        }
    }

    /**
     * The size is checked twice: once on the declared length before reading, and again on the
     * bytes actually read. contentLength is -1 when the length is unknown, and it may not match
     * the real body.
     */
    internal fun readLimitedBody(response: Response): String {
        val declaredLength = response.body.contentLength()
        if (declaredLength > MAX_ACCOUNT_RESPONSE_BYTES) {
            throw IOException("Account API response is too large")
        }
        // The initial capacity is the declared length clamped to 0..65,536. An unknown -1 becomes
        // 0, and 1,000 stays 1,000.
        val output = ByteArrayOutputStream(
            declaredLength
                .coerceIn(0L, MAX_ACCOUNT_RESPONSE_BYTES.toLong())
                .toInt()
        )
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        response.body.byteStream().use { stream ->
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                // Example: with 65,000 bytes already held, a read of 8,192 gives 73,192, which is
                // over 65,536, so it throws before anything is written.
                if (output.size() + read > MAX_ACCOUNT_RESPONSE_BYTES) {
                    throw IOException("Account API response is too large")
                }
                output.write(buffer, 0, read)
            }
        }
        // The bytes are decoded as UTF-8 whatever charset the response declares.
        return output.toString(Charsets.UTF_8.name())
    }
}
