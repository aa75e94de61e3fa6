package com.belvetec.ang.ui

/** A choice shown in a routing dropdown: the text shown and the value stored. */
data class RoutingDisplayOption(val label: String, val value: String)
