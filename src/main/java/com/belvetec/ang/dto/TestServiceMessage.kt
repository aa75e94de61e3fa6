/*
 * Serializable message carrying a required Int key plus a subscription, server GUIDs and run
 * settings, each defaulted.
 */
package com.belvetec.ang.dto

import java.io.Serializable

data class TestServiceMessage(
    val key: Int,
    val subscriptionId: String = "",
    val serverGuids: List<String> = emptyList(),
    val autoConnect: Boolean = false,
    val parallelism: Int = 0,
    val automaticScopeId: String = "",
    val automaticRequestId: String = ""
) : Serializable
