/*
 * Checks how account and subscription calls choose their gateway URLs. It covers the configured
 * endpoint lists, the resolve and classify filters that build such lists, the HTTP statuses that
 * move a call on to the next endpoint, and the choice between account and anonymous subscription
 * targets. Every list is ordered primary first, then mirrors. Each entry carries
 * cdnSafeDeviceHeader, which is false for the primary and true for a mirror.
 */
package com.belvetec.ang.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GatewayEndpointPolicyTest {
    /** Each account call tries the primary gateway first, then every mirror on the same path. */
    @Test
    fun accountEndpointListsKeepPrimaryFirstAndMirrorPaths() {
        // Each call gets four endpoints: one primary and three mirrors, all on the identical path.
        assertEquals(
            listOf(
                GatewayEndpoint("https://gateway.example/api/v1/account/login", cdnSafeDeviceHeader = false),
                GatewayEndpoint("https://mirror-one.example/api/v1/account/login", cdnSafeDeviceHeader = true),
                GatewayEndpoint("https://mirror-two.example/api/v1/account/login", cdnSafeDeviceHeader = true),
                GatewayEndpoint("https://cdn.gateway.example/api/v1/account/login", cdnSafeDeviceHeader = true),
            ),
            GatewayEndpointConfig.login(),
        )
        listOf(
            GatewayEndpointConfig.registration() to "register",
            GatewayEndpointConfig.session() to "session",
            GatewayEndpointConfig.accountSubscriptions() to "subscription",
        ).forEach { (endpoints, name) ->
            assertEquals(4, endpoints.size)
            assertTrue(endpoints.all { it.url.endsWith("/api/v1/account/$name") })
        }
        // Anonymous subscription endpoints are the bare origins with a trailing slash and no
        // account path.
        assertEquals(
            listOf("https://gateway.example/", "https://mirror-one.example/", "https://mirror-two.example/", "https://cdn.gateway.example/"),
            GatewayEndpointConfig.anonymousSubscriptions().map { it.url },
        )
    }

    /** Only bare https origins on port 443 qualify; a mirror equal to the primary stays the primary. */
    @Test
    fun resolveDropsUnsafeUrlsAndDuplicates() {
        // Of the seven mirror candidates only the last survives. Plain http, credentials, port
        // 8443, a path and a query are each refused. gateway.example:443 has the same origin as
        // the primary and is dropped as a duplicate. The primary itself is trimmed.
        val endpoints = GatewayEndpointPolicy.resolve(
            primaryUrl = " https://gateway.example/api/x ",
            cdnBaseUrls = listOf(
                "http://plain.example/",
                "https://user@creds.example/",
                "https://port.example:8443/",
                "https://path.example/base",
                "https://query.example/?a=1",
                "https://gateway.example:443",
                "https://mirror.example",
            ),
            relativePath = "/api/x",
        )
        assertEquals(
            listOf(
                GatewayEndpoint("https://gateway.example/api/x", cdnSafeDeviceHeader = false),
                GatewayEndpoint("https://mirror.example/api/x", cdnSafeDeviceHeader = true),
            ),
            endpoints,
        )
        // An http primary is dropped entirely, leaving only the mirror, and an empty relative path
        // leaves the root slash.
        assertEquals(
            listOf(GatewayEndpoint("https://mirror.example/", cdnSafeDeviceHeader = true)),
            GatewayEndpointPolicy.resolve("http://gateway.example/", listOf("https://mirror.example/"), ""),
        )
    }

    /** Stored URLs are marked as mirrors by origin (scheme, host ignoring case, port), not by path. */
    @Test
    fun classifyMarksMirrorOrigins() {
        val mirrors = GatewayEndpointConfig.cdnBaseUrls
        // classify trims each URL, drops blanks and repeats, keeps the input order and matches a
        // mirror host regardless of case. The path plays no part.
        assertEquals(
            listOf(
                GatewayEndpoint("https://MIRROR-ONE.example/sub/abc", cdnSafeDeviceHeader = true),
                GatewayEndpoint("https://gateway.example/sub/abc", cdnSafeDeviceHeader = false),
            ),
            GatewayEndpointPolicy.classify(
                listOf(" https://MIRROR-ONE.example/sub/abc", "https://gateway.example/sub/abc", "", "https://gateway.example/sub/abc"),
                mirrors,
            ),
        )
        // The same host under http, or on another port, is not a mirror origin.
        assertFalse(GatewayEndpointPolicy.isCdnUrl("http://mirror-one.example/", mirrors))
        assertFalse(GatewayEndpointPolicy.isCdnUrl("https://mirror-one.example:8443/", mirrors))
    }

    /** Redirects, 5xx and the listed 4xx statuses move on to the next endpoint; others end the call. */
    @Test
    fun failOverStatuses() {
        // The 3xx range, the listed 4xx codes and the 5xx range fail over. 400, 401 and 429 end
        // the call, as do 299 and 600, which lie outside those ranges.
        listOf(301, 399, 403, 404, 405, 408, 410, 421, 425, 451, 500, 599).forEach {
            assertTrue("$it", GatewayEndpointPolicy.shouldFailOver(it))
        }
        listOf(299, 400, 401, 429, 600).forEach {
            assertFalse("$it", GatewayEndpointPolicy.shouldFailOver(it))
        }
    }

    /** A signed-in account fetches its account endpoints with the bearer token; otherwise the configured ones go anonymously. */
    @Test
    fun subscriptionTargetsFollowTheSession() {
        val configured = GatewayEndpointPolicy.classify(listOf("https://mirror-one.example/sub/a", "https://panel.example/sub/a"), GatewayEndpointConfig.cdnBaseUrls)
        val account = GatewayEndpointConfig.accountSubscriptions()
        assertEquals(
            account.map { SubscriptionRequestTarget(it.url, "token", it.cdnSafeDeviceHeader) },
            AccountSubscriptionPolicy.resolve(configured, account, "token"),
        )
        // Without a token the configured URLs go out unchanged, with no bearer and each keeping
        // its own mirror flag. The non-mirror target takes the defaults for token and flag.
        assertEquals(
            listOf(SubscriptionRequestTarget("https://mirror-one.example/sub/a", null, true), SubscriptionRequestTarget("https://panel.example/sub/a")),
            AccountSubscriptionPolicy.resolve(configured, account, null),
        )
        // A token containing a space is not used, so the configured URLs are fetched instead of
        // the account ones.
        assertEquals(configured.map { it.url }, AccountSubscriptionPolicy.resolve(configured, account, "bad token").map { it.url })
        // The session goes only when every mirror refused the token, never for anonymous fetches.
        assertTrue(AccountSubscriptionPolicy.shouldClearSessionAfterCdnUnauthorized(3, 3))
        assertFalse(AccountSubscriptionPolicy.shouldClearSessionAfterCdnUnauthorized(2, 3))
        // Zero refusals out of zero attempts does not clear the session.
        assertFalse(AccountSubscriptionPolicy.shouldClearSessionAfterCdnUnauthorized(0, 0))
    }
}
