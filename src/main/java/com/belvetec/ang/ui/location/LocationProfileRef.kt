/*
 * Pairs a profile guid with its raw remarks for grouping.
 */
package com.belvetec.ang.ui.location

data class LocationProfileRef(
    val guid: String,
    val remarks: String
)
