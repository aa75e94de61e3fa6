/*
 * Gson readers that return null or an empty list, not a failure, for missing fields or mismatched
 * JSON types.
 */
package com.belvetec.ang.account

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal fun com.google.gson.JsonElement.asObjectOrNull(): JsonObject? = takeIf(com.google.gson.JsonElement::isJsonObject)?.asJsonObject

internal fun JsonObject.objectOrNull(name: String): JsonObject? = get(name)?.asObjectOrNull()

internal fun JsonObject.arrayOrEmpty(name: String): List<com.google.gson.JsonElement> = get(name)
    ?.takeIf(com.google.gson.JsonElement::isJsonArray)
    ?.asJsonArray
    ?.toList()
    .orEmpty()

internal fun JsonObject.stringOrNull(name: String): String? = get(name)
    ?.takeIf { it.isJsonPrimitive }
    ?.asJsonPrimitive
    ?.takeIf(JsonPrimitive::isString)
    ?.asString

/**
 * Any primitive goes through Gson's asBoolean, so a string such as "true" is accepted too.
 */
internal fun JsonObject.booleanOrNull(name: String): Boolean? = runCatching { get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean }.getOrNull()

internal fun JsonObject.nonNegativeLongOrNull(name: String): Long? {
    val primitive = get(name)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
    val value = runCatching {
        // A numeric string such as " 42 " parses to 42, non-numeric text gives null, and negative
        // results are dropped afterwards.
        if (primitive.isNumber) primitive.asLong else primitive.asString.trim().toLong()
    }.getOrNull() ?: return null
    return value.takeIf { it >= 0L }
}

internal fun JsonObject.positiveIntOrNull(name: String): Int? {
    val value = nonNegativeLongOrNull(name) ?: return null
    // Zero and values above Int.MAX_VALUE give null instead of overflowing, so 3000000000 yields
    // null.
    return if (value in 1..Int.MAX_VALUE.toLong()) value.toInt() else null
}
