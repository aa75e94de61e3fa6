/*
 * Edits per-app routing in a view model. The state loaded once from PerAppRoutingManager is kept
 * as a baseline, and a draft made from it takes every read and edit. The package edits all act on
 * whatever collection draft.activePackages() returns, and apply passes the draft back to the
 * manager.
 */
package com.belvetec.ang.viewmodel

import androidx.lifecycle.ViewModel
import com.belvetec.ang.handler.PerAppBypassSource
import com.belvetec.ang.handler.PerAppRoutingManager
import com.belvetec.ang.handler.PerAppRoutingMode
import com.belvetec.ang.handler.PerAppRoutingState

/** Holds unsaved per-app routing changes on a copy until [apply] hands them to [PerAppRoutingManager]. */
class PerAppProxyViewModel : ViewModel() {
    /**
     * Loaded once when the view model is built and never changed here, so isDirty measures edits
     * against it.
     */
    private val initialState: PerAppRoutingState = PerAppRoutingManager.load()
    private val draft: PerAppRoutingState = initialState.copyMutable()

    var mode: PerAppRoutingMode
        get() = draft.mode
        set(value) { draft.mode = value }

    var bypassSource: PerAppBypassSource
        get() = draft.bypassSource
        set(value) { draft.bypassSource = value }

    fun contains(packageName: String): Boolean =
        packageName in draft.activePackages()

    fun getAll(): Set<String> =
        draft.activePackages().toSet()

    /**
     * True when the draft's Russia list no longer equals the built-in preset; restoreRussiaPreset
     * refills the list from that preset.
     */
    val isRussiaPresetModified: Boolean
        get() = draft.russiaPackages != PerAppRoutingManager.RUSSIA_NO_VPN_PACKAGES

    fun add(packageName: String): Boolean =
        draft.activePackages().add(packageName)

    fun remove(packageName: String): Boolean =
        draft.activePackages().remove(packageName)

    /**
     * remove returns false when the package was absent, so a listed package is dropped and an
     * unlisted one is added.
     */
    fun toggle(packageName: String) {
        if (!remove(packageName)) add(packageName)
    }

    fun addAll(packages: Collection<String>) {
        draft.activePackages().addAll(packages)
    }

    fun removeAll(packages: Collection<String>) {
        draft.activePackages().removeAll(packages.toSet())
    }

    fun clear() {
        draft.activePackages().clear()
    }

    fun restoreRussiaPreset() {
        draft.russiaPackages.clear()
        draft.russiaPackages.addAll(PerAppRoutingManager.RUSSIA_NO_VPN_PACKAGES)
    }

    /**
     * True once the draft no longer equals the loaded baseline, judged by that type's equals.
     */
    fun isDirty(): Boolean = draft != initialState

    /**
     * Edits reach PerAppRoutingManager only here; nothing else in this class calls apply.
     */
    fun apply() = PerAppRoutingManager.apply(draft)
}
