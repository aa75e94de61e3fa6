/*
 * Persists at most one pending billing order and one checkout attempt in MMKV settings, each bound
 * to an owner fingerprint of the access token. beginOrResumeAttempt reuses the stored idempotency
 * key when the same owner retries the same plan, type and method, and otherwise issues a fresh
 * UUID. saveOrder stores an order's reference, payment URL and expiry. The load methods rebuild
 * records from storage and wipe every billing key on an owner mismatch; loadAttempt also does so
 * on invalid fields. Every non-private method is synchronized, so multi-key reads and writes do
 * not interleave.
 */
package com.belvetec.ang.account

import com.belvetec.ang.handler.MmkvManager
import java.util.UUID

internal object BillingPendingStore {
    private const val KEY_ORDER_REF = "billing_pending_order_ref_v1"
    private const val KEY_PAYMENT_URL = "billing_pending_payment_url_v1"
    private const val KEY_PAYMENT_URL_EXPIRES_AT = "billing_pending_payment_url_expires_at_v1"
    private const val KEY_ORDER_OWNER = "billing_pending_order_owner_v1"
    private const val KEY_IDEMPOTENCY = "billing_checkout_idempotency_v1"
    private const val KEY_IDEMPOTENCY_FINGERPRINT = "billing_checkout_fingerprint_v1"
    private const val KEY_IDEMPOTENCY_OWNER = "billing_checkout_owner_v1"
    private const val KEY_PLAN_ID = "billing_checkout_plan_id_v1"
    private const val KEY_SUBSCRIPTION_TYPE = "billing_checkout_subscription_type_v1"
    private const val KEY_PAYMENT_METHOD = "billing_checkout_payment_method_v1"
    /**
     * Neither pattern allows '|', so the "planId|type|method" fingerprint joins its parts without
     * ambiguity.
     */
    private val safeOpaqueRef = Regex("^[A-Za-z0-9_-]{1,200}$")
    private val safeCode = Regex("^[A-Za-z0-9_-]{1,64}$")

    @Synchronized
    fun loadOrder(accessToken: String): PendingBillingOrder? {
        // A missing or malformed reference returns null without clearing anything, unlike an owner
        // mismatch.
        val ref = MmkvManager.decodeSettingsString(KEY_ORDER_REF)
            ?.takeIf { safeOpaqueRef.matches(it) } ?: return null
        // A missing owner also fails here, so a half-written save is discarded rather than
        // trusted.
        if (!BillingOwnerBinding.belongsTo(MmkvManager.decodeSettingsString(KEY_ORDER_OWNER), accessToken)) {
            clearAll()
            return null
        }
        val paymentUrl = BillingPaymentUrlPolicy.normalizeHttpsUrl(
            MmkvManager.decodeSettingsString(KEY_PAYMENT_URL)
        )
        // -1 marks an absent expiry, and any stored negative value is likewise treated as none.
        val expiresAt = MmkvManager.decodeSettingsLong(KEY_PAYMENT_URL_EXPIRES_AT, -1L)
            .takeIf { it >= 0L }
        return PendingBillingOrder(ref, paymentUrl, expiresAt)
    }

    @Synchronized
    fun saveOrder(order: BillingOrder, accessToken: String) {
        require(order.opaqueRef.matches(safeOpaqueRef))
        // Computed before any write, so an invalid token throws while the existing keys are still
        // intact.
        val ownerFingerprint = BillingOwnerBinding.fingerprint(accessToken)
        val safePaymentUrl = BillingPaymentUrlPolicy.normalizeHttpsUrl(order.paymentUrl)
        // The owner is removed first and written last, so a check failing midway leaves an unowned
        // record that loadOrder clears.
        MmkvManager.removeSettings(KEY_ORDER_OWNER)
        check(MmkvManager.encodeSettings(KEY_ORDER_REF, order.opaqueRef))
        if (safePaymentUrl == null) MmkvManager.removeSettings(KEY_PAYMENT_URL)
        else check(MmkvManager.encodeSettings(KEY_PAYMENT_URL, safePaymentUrl))
        // A null expiry removes the stored one so that a previous order's expiry does not carry
        // over.
        order.expiresAtEpochSeconds
            ?.let { check(MmkvManager.encodeSettings(KEY_PAYMENT_URL_EXPIRES_AT, it)) }
            ?: MmkvManager.removeSettings(KEY_PAYMENT_URL_EXPIRES_AT)
        check(MmkvManager.encodeSettings(KEY_ORDER_OWNER, ownerFingerprint))
    }

    @Synchronized
    fun clearOrder() {
        MmkvManager.removeSettings(KEY_ORDER_REF)
        MmkvManager.removeSettings(KEY_PAYMENT_URL)
        MmkvManager.removeSettings(KEY_PAYMENT_URL_EXPIRES_AT)
        MmkvManager.removeSettings(KEY_ORDER_OWNER)
    }

    @Synchronized
    fun beginOrResumeAttempt(
        planId: Int,
        subscriptionType: String,
        paymentMethod: String,
        accessToken: String
    ): PendingBillingAttempt {
        require(planId > 0)
        require(safeCode.matches(subscriptionType))
        require(safeCode.matches(paymentMethod))
        // For example, plan 3 with "monthly" and "card" gives "3|monthly|card"; a match on this
        // and on the owner reuses the stored key.
        val fingerprint = "$planId|$subscriptionType|$paymentMethod"
        val ownerFingerprint = BillingOwnerBinding.fingerprint(accessToken)
        val storedOwner = MmkvManager.decodeSettingsString(KEY_IDEMPOTENCY_OWNER)
        val storedFingerprint = MmkvManager.decodeSettingsString(KEY_IDEMPOTENCY_FINGERPRINT)
        val existing = MmkvManager.decodeSettingsString(KEY_IDEMPOTENCY)?.takeIf(::isUuid)
        if (storedOwner == ownerFingerprint && storedFingerprint == fingerprint && existing != null) {
            // Rewrites the plan fields on resume so they agree with the stored fingerprint that
            // loadAttempt rebuilds and compares.
            check(MmkvManager.encodeSettings(KEY_PLAN_ID, planId))
            check(MmkvManager.encodeSettings(KEY_SUBSCRIPTION_TYPE, subscriptionType))
            check(MmkvManager.encodeSettings(KEY_PAYMENT_METHOD, paymentMethod))
            return PendingBillingAttempt(planId, subscriptionType, paymentMethod, existing)
        }

        val created = UUID.randomUUID().toString()
        // As in saveOrder, the owner goes last, so an interrupted write leaves an unowned attempt
        // that loadAttempt discards.
        MmkvManager.removeSettings(KEY_IDEMPOTENCY_OWNER)
        check(MmkvManager.encodeSettings(KEY_PLAN_ID, planId))
        check(MmkvManager.encodeSettings(KEY_SUBSCRIPTION_TYPE, subscriptionType))
        check(MmkvManager.encodeSettings(KEY_PAYMENT_METHOD, paymentMethod))
        check(MmkvManager.encodeSettings(KEY_IDEMPOTENCY_FINGERPRINT, fingerprint))
        check(MmkvManager.encodeSettings(KEY_IDEMPOTENCY, created))
        check(MmkvManager.encodeSettings(KEY_IDEMPOTENCY_OWNER, ownerFingerprint))
        return PendingBillingAttempt(planId, subscriptionType, paymentMethod, created)
    }

    @Synchronized
    fun loadAttempt(accessToken: String): PendingBillingAttempt? {
        val idempotencyKey = MmkvManager.decodeSettingsString(KEY_IDEMPOTENCY)
            ?.takeIf(::isUuid) ?: return null
        // An owner mismatch clears the pending order as well as the attempt.
        if (!BillingOwnerBinding.belongsTo(MmkvManager.decodeSettingsString(KEY_IDEMPOTENCY_OWNER), accessToken)) {
            clearAll()
            return null
        }
        // Each invalid field ends in invalidAttempt, which also wipes the pending order.
        val planId = MmkvManager.decodeSettingsInt(KEY_PLAN_ID, -1).takeIf { it > 0 }
            ?: return invalidAttempt()
        val subscriptionType = MmkvManager.decodeSettingsString(KEY_SUBSCRIPTION_TYPE)
            ?.takeIf(safeCode::matches) ?: return invalidAttempt()
        val paymentMethod = MmkvManager.decodeSettingsString(KEY_PAYMENT_METHOD)
            ?.takeIf(safeCode::matches) ?: return invalidAttempt()
        val fingerprint = "$planId|$subscriptionType|$paymentMethod"
        // Fields that no longer match the stored fingerprint void the whole store.
        if (MmkvManager.decodeSettingsString(KEY_IDEMPOTENCY_FINGERPRINT) != fingerprint) {
            clearAll()
            return null
        }
        return PendingBillingAttempt(planId, subscriptionType, paymentMethod, idempotencyKey)
    }

    private fun invalidAttempt(): PendingBillingAttempt? {
        clearAll()
        return null
    }

    @Synchronized
    fun clearIdempotencyKey() {
        // Drops the attempt and its plan fields but leaves any pending order in place.
        MmkvManager.removeSettings(KEY_IDEMPOTENCY)
        MmkvManager.removeSettings(KEY_IDEMPOTENCY_FINGERPRINT)
        MmkvManager.removeSettings(KEY_IDEMPOTENCY_OWNER)
        MmkvManager.removeSettings(KEY_PLAN_ID)
        MmkvManager.removeSettings(KEY_SUBSCRIPTION_TYPE)
        MmkvManager.removeSettings(KEY_PAYMENT_METHOD)
    }

    @Synchronized
    fun clearAll() {
        clearOrder()
        clearIdempotencyKey()
    }

    /**
     * Requires the canonical form: UUID.fromString accepts short groups such as "1-2-3-4-5", which
     * reformat with zero padding and so fail the comparison, while letter case is ignored.
     */
    private fun isUuid(raw: String) = runCatching {
        UUID.fromString(raw).toString().equals(raw, ignoreCase = true)
    }.getOrDefault(false)
}
