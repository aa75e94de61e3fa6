package com.belvetec.ang.service

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager

/**
 * Single source of truth for what counts as a RESERVE-tier node: a
 * last-resort profile, or one whose remarks follow the AnyCast or 5G
 * naming convention.
 */
internal object ReserveTierPolicy {

    const val FIVE_G_LABEL = "5G"
    const val ANYCAST_LOCATION = "Anycast"

    /** Remarks of three `|`-separated parts whose middle part is the AnyCast location. */
    fun isAnycast(remarks: String?): Boolean {
        // Null remarks are never AnyCast; exactly three parts are required, so "a|Anycast" or four
        // parts fail.
        val parts = remarks?.split("|")?.map { it.trim() } ?: return false
        return parts.size == 3 && parts[1].equals(ANYCAST_LOCATION, ignoreCase = true)
    }

    /** Remarks whose part before the first `|` is the 5G label. */
    fun isFiveG(remarks: String?): Boolean {
        // Without a `|` there is no 5G label, even when the whole remarks equal "5G".
        val index = remarks?.indexOf('|') ?: return false
        if (index < 0) return false
        return remarks.substring(0, index).trim().equals(FIVE_G_LABEL, ignoreCase = true)
    }

    /**
     * The single reserve-tier predicate. [lastResort] comes from
     * `ProfileItem.lastResort`; [remarks] carries the 5G/AnyCast convention.
     */
    fun isReserve(lastResort: Boolean, remarks: String?): Boolean =
        lastResort || isAnycast(remarks) || isFiveG(remarks)

    /**
     * A null profile is not last resort and has null remarks, so it is never reserve.
     */
    fun isReserve(profile: ProfileItem?): Boolean = isReserve(profile?.lastResort == true, profile?.remarks)

    /**
     * Reads the stored config on every call.
     */
    fun isReserve(guid: String): Boolean = isReserve(MmkvManager.decodeServerConfig(guid))
}
