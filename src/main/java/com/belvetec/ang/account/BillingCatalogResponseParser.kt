/*
 * Converts a billing catalog JSON string into a BillingCatalog, reading a nested "response" object
 * if present, otherwise the root. Plans, tariffs and payment methods are filtered one entry at a
 * time: an entry with a missing or invalid field is skipped instead of failing the parse, and
 * duplicates by code keep the first occurrence. Only whole-catalog problems throw
 * IllegalArgumentException here: an explicit ok=false, or an enabled catalog left with no plans or
 * no payment methods. Text that is not JSON, or a root that is not an object, makes Gson throw
 * before any of these checks run.
 */
package com.belvetec.ang.account

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

internal object BillingCatalogResponseParser {
    /**
     * Tariff and subscription type codes must be 1 to 64 letters, digits, underscores or hyphens,
     * checked after trimming and lowercasing.
     */
    private val safeCode = Regex("^[A-Za-z0-9_-]{1,64}$")
    private val allowedPaymentMethods = setOf("sbp", "card")

    // The shared helpers in AccountBilling.kt are extensions; this parser calls them with the
    // object as the first argument.
    private fun asObjectOrNull(element: JsonElement): JsonObject? = element.asObjectOrNull()
    private fun objectOrNull(item: JsonObject, name: String): JsonObject? = item.objectOrNull(name)
    private fun arrayOrEmpty(item: JsonObject, name: String): List<JsonElement> = item.arrayOrEmpty(name)
    private fun stringOrNull(item: JsonObject, name: String): String? = item.stringOrNull(name)
    private fun booleanOrNull(item: JsonObject, name: String): Boolean? = item.booleanOrNull(name)
    private fun nonNegativeLongOrNull(item: JsonObject, name: String): Long? = item.nonNegativeLongOrNull(name)
    private fun positiveIntOrNull(item: JsonObject, name: String): Int? = item.positiveIntOrNull(name)

    fun parse(rawJson: String): BillingCatalog {
        val root = JsonParser.parseString(rawJson).asJsonObject
        val payload = objectOrNull(root, "response") ?: root
        // Only an explicit false rejects the catalog; a null from booleanOrNull lets parsing
        // continue.
        if (booleanOrNull(payload, "ok") == false) {
            throw IllegalArgumentException("Billing catalog request was rejected")
        }

        val plans = arrayOrEmpty(payload, "plans")
            .mapNotNull(::parsePlan)

        val paymentMethods = arrayOrEmpty(payload, "paymentMethods")
            .mapNotNull { element ->
                val item = asObjectOrNull(element) ?: return@mapNotNull null
                // Codes are normalised before the allow-list check, so " SBP" becomes "sbp" and is
                // kept, while any code outside allowedPaymentMethods drops the entry.
                val code = stringOrNull(item, "code")
                    ?.trim()
                    ?.lowercase()
                    ?.takeIf { it in allowedPaymentMethods }
                    ?: return@mapNotNull null
                val label = stringOrNull(item, "label")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                BillingPaymentMethod(code = code, label = label)
            }
            .distinctBy { it.code }

        // An absent paymentsEnabled counts as true, so such a catalog must still carry at least
        // one valid plan and one payment method; when it is false, empty lists are accepted.
        val paymentsEnabled = booleanOrNull(payload, "paymentsEnabled") ?: true
        if (paymentsEnabled) {
            if (plans.isEmpty()) throw IllegalArgumentException("Missing billing plans")
            if (paymentMethods.isEmpty()) throw IllegalArgumentException("Missing payment methods")
        }

        val currency = stringOrNull(payload, "currency")
            ?.trim()
            ?.uppercase()
            ?.takeIf { it.matches(Regex("^[A-Z]{3}$")) }
            ?: "RUB"

        // currentSubscription is optional, and parseCurrentSubscription never rejects the object
        // it is given.
        val currentSubscription = objectOrNull(payload, "currentSubscription")?.let(::parseCurrentSubscription)

        return BillingCatalog(
            paymentsEnabled = paymentsEnabled,
            currency = currency,
            plans = plans,
            paymentMethods = paymentMethods,
            currentSubscription = currentSubscription,
        )
    }

    private fun parsePlan(element: JsonElement): BillingPlan? {
        val item = asObjectOrNull(element) ?: return null
        val id = positiveIntOrNull(item, "id") ?: return null
        val name = stringOrNull(item, "name")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val durationDays = positiveIntOrNull(item, "durationDays") ?: return null
        val kind = stringOrNull(item, "kind")?.trim()?.lowercase()
        // A missing kind is accepted; any kind other than "subscription" drops the plan.
        if (kind != null && kind != "subscription") return null
        val tariffs = arrayOrEmpty(item, "tariffs")
            .mapNotNull(::parseTariff)
            .distinctBy { it.code }
        // A plan with no usable tariff is dropped, which can leave plans empty and trigger the
        // "Missing billing plans" error.
        if (tariffs.isEmpty()) return null
        return BillingPlan(
            id = id,
            name = name,
            durationDays = durationDays,
            tariffs = tariffs,
        )
    }

    private fun parseTariff(element: JsonElement): BillingTariff? {
        val item = asObjectOrNull(element) ?: return null
        val code = stringOrNull(item, "code")
            ?.trim()
            ?.lowercase()
            ?.takeIf { safeCode.matches(it) }
            ?: return null
        val label = stringOrNull(item, "label")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val priceRub = nonNegativeLongOrNull(item, "priceRub") ?: return null
        val deviceLimit = positiveIntOrNull(item, "deviceLimit") ?: return null
        val trafficLimitGb = nonNegativeLongOrNull(item, "trafficLimitGb") ?: return null
        // Emoji and description are optional, default to empty strings, and are capped at 16 and
        // 500 characters below.
        val emoji = stringOrNull(item, "emoji")?.trim().orEmpty()
        val description = stringOrNull(item, "description")?.trim().orEmpty()
        return BillingTariff(
            code = code,
            label = label,
            emoji = emoji.take(16),
            description = description.take(500),
            deviceLimit = deviceLimit,
            trafficLimitGb = trafficLimitGb,
            priceRub = priceRub,
        )
    }

    /**
     * Unlike plans and tariffs, each field here may be null, so an invalid field is cleared
     * instead of discarding the subscription. expiresAt is passed raw to
     * AccountLoginResponseParser.parseExpireAt, and that element is null when the key is absent.
     */
    private fun parseCurrentSubscription(item: JsonObject): BillingCurrentSubscription {
        return BillingCurrentSubscription(
            planId = positiveIntOrNull(item, "planId"),
            planName = stringOrNull(item, "planName")?.trim()?.takeIf { it.isNotEmpty() },
            subscriptionType = stringOrNull(item, "subscriptionType")
                ?.trim()
                ?.lowercase()
                ?.takeIf { safeCode.matches(it) },
            subscriptionTypeLabel = stringOrNull(item, "subscriptionTypeLabel")
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            expiresAtEpochSeconds = AccountLoginResponseParser.parseExpireAt(item["expiresAt"]),
        )
    }
}
