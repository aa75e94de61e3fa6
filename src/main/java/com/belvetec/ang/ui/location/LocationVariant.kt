/*
 * One selectable profile within a location group, with an optional label.
 */
package com.belvetec.ang.ui.location

data class LocationVariant(
    val guid: String,
    val rawRemarks: String,
    val label: String?,
    val nodeId: String? = null
)
