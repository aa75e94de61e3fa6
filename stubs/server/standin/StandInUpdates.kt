// Stand-in for the update server (updates.example): the manifest at /api/v1/update.json that
// UpdateCheckerManager reads, and the APKs it names under /download/, each with its true SHA-256 and
// size. The release it offers is the one a test sets.
package standin

import com.google.gson.Gson
import java.security.MessageDigest
import java.time.Instant

object StandInUpdates {
    class Release(
        val versionCode: Long,
        val versionName: String,
        val mandatory: Boolean = false,
        val releaseNotes: String = "",
        val minSdk: Int = 24,
        val abis: List<String> = listOf("universal"),
        val schemaVersion: Int = 1
    )

    @Volatile var release = Release(1L, "0.7.78")

    fun reset() {
        release = Release(1L, "0.7.78")
    }

    internal fun install() {
        StandInServer.route("updates.example", "/api/v1/update.json") { exchange ->
            val current = release
            val apks = current.abis.associateWith { abi ->
                val name = apkName(current, abi)
                val bytes = apkBytes(name)
                val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                mapOf("url" to "https://updates.example/download/$name", "sha256" to sha256, "size" to bytes.size)
            }
            val manifest = mapOf(
                "schemaVersion" to current.schemaVersion,
                "versionCode" to current.versionCode,
                "versionName" to current.versionName,
                "minSdk" to current.minSdk,
                "publishedAt" to Instant.now().toString(),
                "mandatory" to current.mandatory,
                "releaseNotes" to current.releaseNotes,
                "apks" to apks
            )
            StandInServer.respond(exchange, 200, Gson().toJson(manifest).toByteArray(), "application/json")
        }
        StandInServer.route("updates.example", "/download/*") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/download/")
            if (release.abis.none { apkName(release, it) == name }) StandInServer.respond(exchange, 404, ByteArray(0))
            else StandInServer.respond(exchange, 200, apkBytes(name), "application/vnd.android.package-archive")
        }
    }

    private fun apkName(release: Release, abi: String) = "app-${release.versionName}-${release.versionCode}-$abi.apk"

    /** The file's content only has to be stable, so that its checksum holds. */
    private fun apkBytes(name: String) = "stand-in package $name".toByteArray()
}
