/*
 * Turns a login JSON reply into an AccountSession, reading fields from a nested "response" object
 * when present or else from the top level. Token and username are required and checked, status
 * goes through AccountAccessPolicy, and expiry and traffic figures are optional. Missing or
 * invalid required fields throw IllegalArgumentException, and input whose top level is not a JSON
 * object fails inside Gson.
 */
package com.belvetec.ang.account

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.time.Instant
import java.time.OffsetDateTime

internal object AccountLoginResponseParser {
    fun parse(rawJson: String): AccountSession {
        val root = JsonParser.parseString(rawJson).asJsonObject
        val payload = root.objectOrNull("response") ?: root

        val accessToken = payload.stringOrNull("accessToken")
            ?: payload.stringOrNull("access_token")
            ?: throw IllegalArgumentException("Missing access token")
        require(AccountCredentialRules.isValidAccessToken(accessToken)) { "Invalid access token" }

        val username = payload.stringOrNull("username")?.trim()?.takeIf(String::isNotEmpty)
            ?: throw IllegalArgumentException("Missing username")

        return AccountSession(
            accessToken = accessToken,
            username = username,
            status = AccountAccessPolicy.normalizeStatus(payload.stringOrNull("status")),
            expireAtEpochSeconds = parseExpireAt(payload.get("expireAt")),
            trafficUsedBytes = payload.nonNegativeLongOrNull("trafficUsedBytes"),
            trafficLimitBytes = payload.nonNegativeLongOrNull("trafficLimitBytes"),
        )
    }

    internal fun parseExpireAt(value: JsonElement?): Long? {
        if (value == null || value.isJsonNull || !value.isJsonPrimitive) return null
        val primitive = value.asJsonPrimitive
        if (primitive.isNumber) return primitive.asLong.normalizeEpoch()
        val text = primitive.asString.trim()
        if (text.isEmpty()) return null
        text.toLongOrNull()?.let { return it.normalizeEpoch() }
        // Non-numeric text is tried as an ISO instant, then as a date-time with offset; if both
        // fail the expiry is null.
        return runCatching { Instant.parse(text).epochSecond }
            .getOrElse { runCatching { OffsetDateTime.parse(text).toInstant().epochSecond }.getOrNull() }
    }

    /**
     * Values of 100 billion or more are taken as milliseconds, so 1_700_000_000_000 becomes
     * 1_700_000_000; zero stays zero and negatives become null.
     */
    private fun Long.normalizeEpoch(): Long? = when {
        this <= 0L -> if (this == 0L) this else null
        this >= 100_000_000_000L -> this / 1_000L
        else -> this
    }

    private fun JsonObject.objectOrNull(name: String): JsonObject? =
        get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

    private fun JsonObject.stringOrNull(name: String): String? {
        val element = get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive ?: return null
        // Only JSON strings count; a number or boolean under the key yields null rather than its
        // text.
        return element.takeIf { it.isString }?.asString
    }

    private fun JsonObject.nonNegativeLongOrNull(name: String): Long? {
        val primitive = get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive ?: return null
        val value = runCatching {
            if (primitive.isNumber) primitive.asLong else primitive.asString.trim().toLong()
        }.getOrNull() ?: return null
        // A value that cannot be read as a Long yields null, but a readable negative one throws
        // and fails the whole parse.
        require(value >= 0L) { "Invalid $name" }
        return value
    }
}
