/*
 * Checks a remote manifest for a newer app build and picks an APK for this device. checkForUpdate
 * runs on the IO dispatcher: it fetches and parses the manifest, validates it and compares its
 * versionCode with the installed one. It then selects an APK and validates its URL and checksum
 * before building the result. Network, parse and validation failures surface as exceptions rather
 * than as a failed result.
 */
package com.belvetec.ang.handler

import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.AppUpdateManifest
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateCheckerManager {
    private const val UPDATE_HOST = "updates.example"

    suspend fun checkForUpdate(): CheckUpdateResult = withContext(Dispatchers.IO) {
        val response = fetchManifest()

        val manifest = JsonUtil.fromJsonSafe(response, AppUpdateManifest::class.java)
            ?: throw IllegalStateException("Сервер обновлений вернул неверный ответ")
        validateManifest(manifest)

        val current = currentVersionCode()
        LogUtil.i("com.fluffytunnel.android", "Update manifest version=${manifest.versionName}/${manifest.versionCode}, current=$current")
        // An equal or older manifest, for example versionCode 120 against installed 120, yields a
        // result with only isSuccess=false.
        if (manifest.versionCode <= current) {
            return@withContext CheckUpdateResult(isSuccess = false)
        }

        // ABIs are tried in the device's preference order, so a device listing arm64-v8a before
        // armeabi-v7a gets the arm64-v8a entry if present; "universal" is the fallback.
        val apk = Build.SUPPORTED_ABIS.firstNotNullOfOrNull { manifest.apks[it] }
            ?: manifest.apks["universal"]
            ?: throw IllegalStateException("Для этого устройства нет совместимого APK")
        validateDownload(apk.url, apk.sha256)

        return@withContext CheckUpdateResult(
            isSuccess = true,
            version = manifest.versionName,
            changelog = manifest.releaseNotes,
            downloadUrl = apk.url,
            sha256 = apk.sha256.lowercase(),
            size = apk.size,
            versionCode = manifest.versionCode,
            mandatory = manifest.mandatory
        )
    }
    
    private fun fetchManifest(): String {
        val baseRequest = UrlContentRequest(
            url = "https://updates.example/api/v1/update.json",
            timeout = 8_000
        )
        // A null or blank response counts as a failed attempt and falls through to a retry through
        // the local HTTP port.
        HttpUtil.getUrlContent(baseRequest)?.takeIf { it.isNotBlank() }?.let { return it }

        // Retry through the local HTTP proxy
        val proxiedRequest = baseRequest.copy(httpPort = SettingsManager.getHttpPort())
        HttpUtil.getUrlContent(proxiedRequest)?.takeIf { it.isNotBlank() }?.let { return it }
        throw IllegalStateException("Не удалось связаться с сервером обновлений")
    }

    internal fun validateManifest(manifest: AppUpdateManifest) {
        // require throws IllegalArgumentException with the given message, so the first unmet
        // condition aborts the check.
        require(manifest.schemaVersion == 1) { "Версия формата обновления не поддерживается" }
        require(manifest.versionCode > 0 && manifest.versionName.isNotBlank()) {
            "Сервер обновлений не указал версию приложения"
        }
        require(manifest.minSdk <= Build.VERSION.SDK_INT) { "Новая версия не поддерживает этот Android" }
        require(manifest.apks.isNotEmpty()) { "На сервере пока нет APK для загрузки" }
    }

    internal fun validateDownload(url: String, sha256: String) {
        val uri = runCatching { URI(url) }.getOrNull()
        // A URL that fails to parse gives a null uri and fails this check, as do a non-https
        // scheme and any other host; the host comparison ignores case.
        require(uri?.scheme == "https" && uri.host.equals(UPDATE_HOST, true)) {
            "Сервер обновлений указал небезопасную ссылку"
        }
        // Exactly 64 hex characters of either case pass; the result stores the value lowercased.
        require(Regex("^[a-fA-F0-9]{64}$").matches(sha256)) {
            "Сервер обновлений не указал контрольную сумму APK"
        }
    }

    internal fun currentVersionCode(): Long {
        val app = AngApplication.application
        return PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))
    }

}
