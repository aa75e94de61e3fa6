/*
 * Immutable value holding a selection id, display name, its variants and a structured flag.
 */
package com.belvetec.ang.ui.location

data class LocationGroup(
    val selectionId: String,
    val displayName: String,
    val variants: List<LocationVariant>,
    val structured: Boolean,
)
