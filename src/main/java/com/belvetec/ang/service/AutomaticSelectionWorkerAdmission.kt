/*
 * Lists the three possible admission outcomes for an automatic selection worker.
 */
package com.belvetec.ang.service

enum class AutomaticSelectionWorkerAdmission {
    START,
    REPLACE,
    IGNORE_OBSOLETE
}
