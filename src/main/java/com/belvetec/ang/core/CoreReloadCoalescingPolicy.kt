/*
 * A requested reload is covered only by an equal active one.
 */
package com.belvetec.ang.core

object CoreReloadCoalescingPolicy {
    fun isCovered(
        active: CoreReloadAdmissionIdentity?,
        requested: CoreReloadAdmissionIdentity,
    ): Boolean = active == requested
}
