/*
 * Supplies ordered endpoint lists for the anonymous subscription feed and for the account
 * subscription, login, registration and session calls. Each list comes from
 * GatewayEndpointPolicy.resolve: the fixed primary URL first, then every mirror base with the
 * matching path, without duplicates.
 */
package com.belvetec.ang.account

object GatewayEndpointConfig {
    /**
     * The getter builds a new list on each access, and its order is the mirror fallback order.
     */
    val cdnBaseUrls: List<String>
        get() = listOf(
            "https://mirror-one.example/",
            "https://mirror-two.example/",
            "https://cdn.gateway.example/"
        )

    fun anonymousSubscriptions(): List<GatewayEndpoint> =
        GatewayEndpointPolicy.resolve(
            primaryUrl = "https://gateway.example/",
            cdnBaseUrls = cdnBaseUrls,
            relativePath = ""
        )

    fun accountSubscriptions(): List<GatewayEndpoint> =
        accountEndpoints("https://gateway.example/api/v1/account/subscription", "subscription")

    fun login(): List<GatewayEndpoint> =
        accountEndpoints("https://gateway.example/api/v1/account/login", "login")

    fun registration(): List<GatewayEndpoint> =
        accountEndpoints("https://gateway.example/api/v1/account/register", "register")

    fun session(): List<GatewayEndpoint> =
        accountEndpoints("https://gateway.example/api/v1/account/session", "session")

    private fun accountEndpoints(primaryUrl: String, endpointName: String): List<GatewayEndpoint> =
        GatewayEndpointPolicy.resolve(
            primaryUrl = primaryUrl,
            cdnBaseUrls = cdnBaseUrls,
            relativePath = "api/v1/account/$endpointName"
        )
}
