/*
 * Enumerates three ways an automatic selection start can be handled.
 */
package com.belvetec.ang.ui

enum class AutomaticSelectionStartDisposition {
    START_NEW,
    RESTORE_ACTIVE,
    REPLACE_ACTIVE
}
