/*
 * Picks the subscription fetch targets and decides when repeated 401 replies from mirrors end the
 * session. The clearing rule needs at least one attempt, and every attempt must have been refused.
 * For example, 2 refusals out of 3 keep the session, 3 out of 3 clear it, and 0 out of 0 never
 * clear it.
 */
package com.belvetec.ang.account

/** Where a managed subscription is fetched from, and when mirror refusals end the session. */
internal object AccountSubscriptionPolicy {
    /**
     * A signed-in account fetches from the account endpoints with its bearer token; without a
     * usable token the configured endpoints are fetched anonymously. Each keeps its mirror flag.
     */
    fun resolve(
        configured: List<GatewayEndpoint>,
        account: List<GatewayEndpoint>,
        accessToken: String?,
    ): List<SubscriptionRequestTarget> {
        // A token that fails the credential rule counts as absent, so a malformed stored token
        // falls back to anonymous fetching of the configured endpoints.
        val token = accessToken?.takeIf(AccountCredentialRules::isValidAccessToken)
        // Example: with a valid token and account endpoints [a, b], this yields two targets that
        // both carry the token; without a valid token, it yields one target per configured
        // endpoint with bearerToken null.
        return (if (token != null) account else configured).map {
            SubscriptionRequestTarget(url = it.url, bearerToken = token, cdnSafeDeviceHeader = it.cdnSafeDeviceHeader)
        }
    }

    /**
     * A mirror may refuse for its own reasons, so the session is dropped only when every bearer
     * request sent to a mirror came back 401.
     */
    fun shouldClearSessionAfterCdnUnauthorized(count: Int, attempts: Int): Boolean =
        attempts > 0 && count >= attempts
}
