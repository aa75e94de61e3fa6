package com.belvetec.ang.viewmodel

/**
 * A single event emitted by the test service flow.
 *
 * @property content the event's message
 * @property automaticRequestId ID of the request the event belongs to; empty by default
 */
data class TestServiceUiEvent(
    val content: String,
    val automaticRequestId: String = ""
)
