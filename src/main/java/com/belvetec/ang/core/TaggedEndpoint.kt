/*
 * Pairs an outbound tag with its host name.
 */
package com.belvetec.ang.core

data class TaggedEndpoint(
    val outboundTag: String,
    val host: String,
)
