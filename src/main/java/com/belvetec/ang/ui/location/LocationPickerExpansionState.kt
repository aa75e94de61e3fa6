/*
 * Remembers at most one expanded selection id, so expanding one group collapses any other. toggle
 * returns the new state; for example, toggling "a" twice gives true, then false. retain drops an
 * id that is no longer listed.
 */
package com.belvetec.ang.ui.location

class LocationPickerExpansionState {
    private var expandedSelectionId: String? = null

    fun toggle(selectionId: String): Boolean {
        expandedSelectionId = if (expandedSelectionId == selectionId) null else selectionId
        return expandedSelectionId == selectionId
    }

    fun isExpanded(selectionId: String, expansionAllowed: Boolean = true): Boolean {
        return expansionAllowed && expandedSelectionId == selectionId
    }

    fun retain(validSelectionIds: Set<String>) {
        if (expandedSelectionId !in validSelectionIds) {
            expandedSelectionId = null
        }
    }

    fun clear() {
        expandedSelectionId = null
    }
}
