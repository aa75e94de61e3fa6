package com.belvetec.ang.dto

/** isSuccess false means no newer version; the rest describes the newer one. */
data class CheckUpdateResult(
    val isSuccess: Boolean,
    val version: String? = null,
    val changelog: String? = null,
    val downloadUrl: String? = null,
    val sha256: String? = null,
    val size: Long = 0L,
    val versionCode: Long = 0L,
    val mandatory: Boolean = false
)
