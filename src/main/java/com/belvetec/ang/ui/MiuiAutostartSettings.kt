/*
 * Opens the MIUI security center's autostart screen and reports whether this app may autostart.
 * readStatus first checks that the intent from intent() resolves to an activity and returns null
 * when it does not, which keeps "no such screen" apart from UNKNOWN. Otherwise it asks
 * AppOpsManager for the AUTOSTART_OP mode of this app through reflection and maps that mode to a
 * Status.
 */
package com.belvetec.ang.ui

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent

object MiuiAutostartSettings {
    private const val AUTOSTART_OP = 10008

    enum class Status {
        ENABLED,
        DISABLED,
        UNKNOWN
    }

    fun intent(): Intent = Intent("miui.intent.action.OP_AUTO_START")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .setPackage("com.miui.securitycenter")

    /**
     * Returns UNKNOWN when AppOpsManager is missing, when the reflective lookup or call fails, on
     * a SecurityException, and for any mode other than allowed or ignored, such as MODE_DEFAULT.
     */
    fun readStatus(context: Context): Status? {
        val settingsIntent = intent()
        if (settingsIntent.resolveActivity(context.packageManager) == null) return null

        val appOpsManager = context.getSystemService(AppOpsManager::class.java) ?: return Status.UNKNOWN
        return try {
            // The int-op overload of checkOpNoThrow is not public API, so it is looked up by reflection.
            val method = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java
            )
            // invoke returns a boxed Int, and when compares it by equality against the MODE
            // constants.
            when (method.invoke(
                appOpsManager,
                AUTOSTART_OP,
                context.applicationInfo.uid,
                context.packageName
            )) {
                AppOpsManager.MODE_ALLOWED -> Status.ENABLED
                AppOpsManager.MODE_IGNORED -> Status.DISABLED
                else -> Status.UNKNOWN
            }
        } catch (_: ReflectiveOperationException) {
            Status.UNKNOWN
        } catch (_: SecurityException) {
            Status.UNKNOWN
        }
    }
}
