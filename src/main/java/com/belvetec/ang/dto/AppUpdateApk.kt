package com.belvetec.ang.dto

/**
 * APK 资产：下载 URL + SHA-256 校验值。
 */
data class AppUpdateApk(
    val url: String,
    val sha256: String,
    val size: Long = 0L
)
