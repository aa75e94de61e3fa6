/*
 * Possible outcomes of coldRefreshSelectorAction when a cold-start refresh meets an active
 * automatic selection.
 */
package com.belvetec.ang

internal enum class ColdRefreshSelectorAction {
    REFRESH,
    WAIT,
    CANCEL_AND_WAIT,
}
