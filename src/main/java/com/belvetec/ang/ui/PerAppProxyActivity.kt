package com.belvetec.ang.ui

/**
 * Surrounding whitespace is ignored, so a blank query matches every app.
 */
fun matchesAppSearch(appName: String, packageName: String, query: String): Boolean {
    val search = query.trim()
    return search.isEmpty()
            || appName.contains(search, ignoreCase = true)
            || packageName.contains(search, ignoreCase = true)
}
