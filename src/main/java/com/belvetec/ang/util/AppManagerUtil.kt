/*
 * Helpers for app lists: one tests whether an app is a system or updated system app, the other
 * merges launcher and system package names into one ordered, de-duplicated list.
 */
package com.belvetec.ang.util

import android.content.pm.ApplicationInfo

fun isSystemApplication(applicationInfo: ApplicationInfo): Boolean {
    return (applicationInfo.flags and
        (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
}

fun mergeVisiblePackageNames(
    launcherPackageNames: Iterable<String>,
    systemPackageNames: Iterable<String>,
    ownPackageName: String,
): List<String> {
    // Insertion order puts launcher names first; a repeated name keeps its first position.
    val packages = LinkedHashSet<String>()
    sequenceOf(launcherPackageNames, systemPackageNames)
        .flatten()
        .forEach { name ->
            val trimmed = name.trim()
            if (trimmed.isNotEmpty() && trimmed != ownPackageName) {
                packages.add(trimmed)
            }
        }
    return packages.toList()
}
