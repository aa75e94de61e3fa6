// Stand-in for the update server (updates.example): the manifest at /api/v1/update.json that
// UpdateCheckerManager reads, naming one APK (for every ABI) with the SHA-256 and size of stand-in
// bytes; the APK itself is not served. The release it offers is the one a test sets; it is never
// mandatory.
package standin

import com.google.gson.Gson
import java.security.MessageDigest
import java.time.Instant

object StandInUpdates {
    class Release(
        val versionCode: Long,
        val versionName: String,
        val releaseNotes: String = "",
        val minSdk: Int = 24
    )

    @Volatile var release = Release(1L, "0.7.78")

    fun reset() {
        release = Release(1L, "0.7.78")
    }

    internal fun install() {
        StandInServer.route("updates.example", "/api/v1/update.json") { exchange ->
            val current = release
            val name = apkName(current)
            val bytes = apkBytes(name)
            val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            val manifest = mapOf(
                "schemaVersion" to 1,
                "versionCode" to current.versionCode,
                "versionName" to current.versionName,
                "minSdk" to current.minSdk,
                "publishedAt" to Instant.now().toString(),
                "mandatory" to false,
                "releaseNotes" to current.releaseNotes,
                "apks" to mapOf("universal" to mapOf("url" to "https://updates.example/download/$name", "sha256" to sha256, "size" to bytes.size))
            )
            StandInServer.respond(exchange, 200, Gson().toJson(manifest).toByteArray(), "application/json")
        }
    }

    private fun apkName(release: Release) = "app-${release.versionName}-${release.versionCode}-universal.apk"

    /** The file's content only has to be stable, so that its checksum holds. */
    private fun apkBytes(name: String) = "stand-in package $name".toByteArray()
}
