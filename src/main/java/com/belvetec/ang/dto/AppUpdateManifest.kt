package com.belvetec.ang.dto

/**
 * 服务端版本清单。
 */
data class AppUpdateManifest(
    val schemaVersion: Int = 1,
    val versionCode: Long = 0L,
    val versionName: String = "",
    val minSdk: Int = 24,
    val publishedAt: String = "",
    val mandatory: Boolean = false,
    val releaseNotes: String = "",
    val apks: Map<String, AppUpdateApk> = emptyMap()
)
