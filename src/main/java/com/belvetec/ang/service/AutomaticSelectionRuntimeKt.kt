@file:JvmName("AutomaticSelectionRuntimeKt")

package com.belvetec.ang.service

/**
 * Active only when the persisted marker and a running worker agree; either alone is stale.
 */
fun automaticSelectionIsActive(persistedMarker: Boolean, workerRunning: Boolean): Boolean =
    persistedMarker && workerRunning
