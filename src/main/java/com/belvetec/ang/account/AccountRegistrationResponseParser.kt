/*
 * Builds an AccountRegistrationResult from a registration JSON reply, reusing the login parser for
 * the session so the same token and username checks apply. Extra fields are read from the same
 * payload, a nested "response" object or else the top level.
 */
package com.belvetec.ang.account

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

internal object AccountRegistrationResponseParser {
    fun parse(rawJson: String): AccountRegistrationResult {
        val root = JsonParser.parseString(rawJson).asJsonObject
        val payload = root.objectOrNull("response") ?: root
        // Given the raw text, since the login parser locates the payload itself.
        val session = AccountLoginResponseParser.parse(rawJson)

        // An absent or blank generated login falls back to the session username.
        val generatedLogin = payload.stringOrNull("generatedLogin")
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: session.username
        // Unlike the login, the password is not trimmed; absent or empty throws, and more than
        // 1,024 characters is rejected.
        val generatedPassword = payload.stringOrNull("generatedPassword")
            ?.takeIf(String::isNotEmpty)
            ?: throw IllegalArgumentException("Missing generated password")
        require(generatedPassword.length <= 1_024) { "Invalid generated password" }

        return AccountRegistrationResult(
            session = session,
            generatedLogin = generatedLogin,
            generatedPassword = generatedPassword,
            emailVerificationSent = payload.booleanOrFalse("emailVerificationSent"),
            trialActivated = payload.booleanOrFalse("trialActivated"),
            trialDays = payload.nonNegativeIntOrNull("trialDays"),
        )
    }

    private fun JsonObject.objectOrNull(name: String): JsonObject? =
        get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

    private fun JsonObject.stringOrNull(name: String): String? {
        val element = get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive ?: return null
        return element.takeIf { it.isString }?.asString
    }

    private fun JsonObject.booleanOrFalse(name: String): Boolean {
        val element = get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive ?: return false
        // Any non-boolean value, including the string "true", counts as false.
        return element.takeIf { it.isBoolean }?.asBoolean ?: false
    }

    private fun JsonObject.nonNegativeIntOrNull(name: String): Int? {
        val element = get(name)?.takeIf(JsonElement::isJsonPrimitive) ?: return null
        // asInt also reads numeric strings such as "7"; unreadable or negative values give null.
        return runCatching { element.asInt }.getOrNull()?.takeIf { it >= 0 }
    }
}
