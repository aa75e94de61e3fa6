package com.belvetec.ang.util

import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.GeneralSecurityException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SubscriptionPayloadTest {
    /** Oversized bodies, texts and profile counts are refused; others are read whole. */
    @Test
    fun payloadLimits() {
        val max = SubscriptionPayloadLimits.MAX_BODY_BYTES
        assertEquals("vless://a", SubscriptionPayloadLimits.readBody(ByteArrayInputStream("vless://a".toByteArray()), -1L, Charsets.UTF_8))
        assertThrows(IOException::class.java) {
            SubscriptionPayloadLimits.readBody(ByteArrayInputStream(ByteArray(1)), max + 1L, Charsets.UTF_8)
        }
        // A body longer than it declared is cut off at the limit and refused.
        assertThrows(IOException::class.java) {
            SubscriptionPayloadLimits.readBody(ByteArrayInputStream(ByteArray(max + 1)), 10L, Charsets.UTF_8)
        }
        SubscriptionPayloadLimits.checkText("x".repeat(SubscriptionPayloadLimits.MAX_TEXT_CHARS))
        assertThrows(IllegalArgumentException::class.java) {
            SubscriptionPayloadLimits.checkText("x".repeat(SubscriptionPayloadLimits.MAX_TEXT_CHARS + 1))
        }
        SubscriptionPayloadLimits.checkProfileCount(SubscriptionPayloadLimits.MAX_PROFILES)
        assertThrows(IllegalArgumentException::class.java) {
            SubscriptionPayloadLimits.checkProfileCount(SubscriptionPayloadLimits.MAX_PROFILES + 1)
        }
    }

    /** Plain content passes through; an FT1 payload, which needs a key, is refused. */
    @Test
    fun cipherPassesPlainContentAndRejectsFt1() {
        val plain = "dmxlc3M6Ly9h\n"
        assertEquals(plain, SubscriptionPayloadCipher.decryptIfEncrypted(plain))
        assertThrows(GeneralSecurityException::class.java) {
            SubscriptionPayloadCipher.decryptIfEncrypted("  FT1:AAECAw==")
        }
    }
}
