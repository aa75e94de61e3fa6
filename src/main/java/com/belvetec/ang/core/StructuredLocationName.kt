/*
 * Immutable value of three strings whose equality compares all of them.
 */
package com.belvetec.ang.core

data class StructuredLocationName(
    val nodeId: String,
    val displayName: String,
    val variantName: String
)
