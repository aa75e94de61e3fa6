package com.belvetec.ang.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Gson. Gson fills a class through its no-argument constructor when it has one, so Kotlin default
 * values only apply to classes whose every constructor parameter has a default; other classes get
 * null or zero for every field the JSON lacks.
 */
object JsonUtil {
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val prettyGson: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    fun toJson(src: Any?): String = gson.toJson(src)

    fun toJsonPretty(src: Any?): String? = src?.let(prettyGson::toJson)

    /** Throws on malformed JSON. */
    fun <T> fromJson(json: String, cls: Class<T>): T? = gson.fromJson(json, cls)

    /** Null instead of an exception on malformed JSON. */
    fun <T> fromJsonSafe(json: String, cls: Class<T>): T? = runCatching { gson.fromJson(json, cls) }.getOrNull()

    fun parseString(json: String): JsonElement? = runCatching { JsonParser.parseString(json) }.getOrNull()
}
