package com.belvetec.ang.util

import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

/** Bounds on a subscription payload, so an oversized answer cannot exhaust memory or storage. */
object SubscriptionPayloadLimits {
    const val MAX_BODY_BYTES = 4 * 1024 * 1024
    const val MAX_TEXT_CHARS = 4 * 1024 * 1024
    const val MAX_PROFILES = 2_000

    fun checkText(text: String) {
        require(text.length <= MAX_TEXT_CHARS) { "Subscription payload exceeds $MAX_TEXT_CHARS characters" }
    }

    fun checkProfileCount(count: Int) {
        require(count <= MAX_PROFILES) { "Subscription holds more than $MAX_PROFILES profiles" }
    }

    /** Reads at most MAX_BODY_BYTES; a declared or actual length beyond that throws. */
    fun readBody(stream: InputStream, declaredLength: Long, charset: Charset): String {
        if (declaredLength > MAX_BODY_BYTES) throw IOException("Subscription body of $declaredLength bytes is too large")
        val bytes = stream.readNBytes(MAX_BODY_BYTES + 1)
        if (bytes.size > MAX_BODY_BYTES) throw IOException("Subscription body exceeds $MAX_BODY_BYTES bytes")
        return String(bytes, charset)
    }
}
