/*
 * Builds the picker's rows from the location groups, the ping session's states and the stored
 * selection, and writes a tap back into MmkvManager's selection settings before calling onChosen.
 * show inflates the view and starts a measuring round. Results from the screen arrive through
 * onPingResult and onPingFinished, which update the session and redraw. binding and dialog are set
 * only while the dialog is open, so render does nothing once it closes, while the session keeps
 * its state. selectionLabel reads the same stored selection and groups to name the current choice.
 */
package com.belvetec.ang.ui.location

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.belvetec.ang.R
import com.belvetec.ang.databinding.DialogLocationPickerBinding
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.widget.DpadFocusHighlighter
import com.belvetec.ang.util.MessageUtil
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The main screen's location picker: automatic selection, the countries of the selected
 * subscription and their variants, each with its latency measured through CoreTestService's real
 * ping (key 7 without auto-connect; the screen hands on the results, UI messages 72 and 74). A
 * choice is stored for the next connect. The ping session outlives the dialog, so a round keeps
 * running after it closes and its results stay for a minute.
 */
class LocationPickerDialog(
    private val context: Context,
    private val onChosen: () -> Unit,
) {
    /**
     * Lives as long as this object, not the dialog, so an earlier opening's state is still there
     * when show calls begin.
     */
    private val pingSession = LocationPingSession()
    private val expansion = LocationPickerExpansionState()
    /**
     * Taps choose a row; the second handler toggles a country's expansion by its selection id and
     * redraws.
     */
    private val adapter = LocationPickerAdapter(::choose) { item ->
        item.selectionId?.let(expansion::toggle)
        render()
    }
    private var groups: List<LocationGroup> = emptyList()
    private var binding: DialogLocationPickerBinding? = null
    private var dialog: AlertDialog? = null

    /**
     * Every variant's guid across all groups, in group order: the set a round is planned over and
     * the snapshot covers.
     */
    private val guids: List<String>
        get() = groups.flatMap { group -> group.variants.map { it.guid } }

    fun show() {
        // A second call while the dialog is open is ignored.
        if (dialog != null) return
        val dialogBinding = DialogLocationPickerBinding.inflate(LayoutInflater.from(context))
        dialogBinding.locationList.adapter = adapter
        dialogBinding.locationPingRefresh.setOnClickListener { measure(refresh = true) }
        binding = dialogBinding
        groups = locationGroups()
        // Each opening starts with the countries collapsed.
        expansion.clear()
        // Asks begin rather than refresh, so the session's current state decides what still needs
        // measuring; the refresh button passes true.
        measure(refresh = false)
        dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.vpn_location_title)
            .setView(dialogBinding.root)
            .setOnDismissListener {
                // Cleared on every dismissal, so later ping callbacks only update the session
                // until show runs again.
                binding = null
                dialog = null
            }
            .show()
        DpadFocusHighlighter.attach(dialogBinding.root) { dialogBinding.locationList.getChildAt(0) }
    }

    /** The server lists changed: the rows follow, and an expanded country that is gone collapses. */
    fun reload() {
        groups = locationGroups()
        // Only ids still present stay expanded.
        expansion.retain(groups.mapTo(HashSet()) { it.selectionId })
        render()
    }

    /** UI message 72: the test service stored [guid]'s latency. */
    fun onPingResult(guid: String) {
        // A guid with no stored info is recorded with delay -1; the list redraws only when record
        // returns non-null.
        val delay = MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis ?: -1L
        if (pingSession.record(guid, delay, SystemClock.elapsedRealtime()) != null) render()
    }

    /** UI message 74: the round is over; servers that never answered count as unavailable. */
    fun onPingFinished() {
        pingSession.finish(SystemClock.elapsedRealtime())
        render()
    }

    fun cancel() {
        pingSession.cancel()
        dialog?.dismiss()
    }

    private fun measure(refresh: Boolean) {
        val now = SystemClock.elapsedRealtime()
        val plan = if (refresh) pingSession.refresh(guids, now) else pingSession.begin(guids, now)
        if (plan.guidsToMeasure.isNotEmpty()) {
            val message = TestServiceMessage(
                7,
                MmkvManager.decodeSettingsString("cache_subscription_id", "").orEmpty(),
                plan.guidsToMeasure
            )
            // With no test service nothing will answer, so the round ends at once.
            if (!MessageUtil.sendMsg2TestService(context, message)) pingSession.finish(now)
        }
        render()
    }

    private fun render() {
        // With the dialog closed there is nothing to draw.
        val dialogBinding = binding ?: return
        dialogBinding.locationPingProgress.isVisible = pingSession.isActive
        adapter.submitList(items(pingSession.snapshot(guids, SystemClock.elapsedRealtime())))
    }

    private fun items(states: Map<String, LocationPingSession.State>): List<LocationPickerItem> {
        // Read from the store on every render, so the rows follow a choice made anywhere.
        val automatic = MmkvManager.isAutomaticServerSelection()
        val countryId = MmkvManager.getAutomaticSelectionCountryId()
        val selectedGuid = MmkvManager.getSelectServer()
        val locked = MmkvManager.isManualLocationVariantLocked()
        // The first row is the global automatic choice, selected only in automatic mode with no
        // country set.
        val rows = mutableListOf(
            LocationPickerItem(
                LocationPickerItem.Kind.GLOBAL_AUTO, null, null, context.getString(R.string.vpn_location_automatic),
                "", null, automatic && countryId == null, showVariantChooser = false, expanded = false
            )
        )
        for (group in groups) {
            // Only countries with more than one variant get a chooser, and the expansion state is
            // asked with that flag.
            val chooser = group.variants.size > 1
            val expanded = expansion.isExpanded(group.selectionId, chooser)
            val ping = LocationProfileGrouping.aggregatePing(group, states)
            // manualHere: one of this country's variants is the manually selected server.
            // automaticHere: automatic mode is limited to this country.
            val manualHere = !automatic && group.variants.any { it.guid == selectedGuid }
            val automaticHere = automatic && countryId == group.selectionId
            // Expanded, the nested rows show a country's automatic choice or its locked variant.
            val groupSelected = if (expanded) manualHere && !locked else manualHere || automaticHere
            // E.g. an unlocked manual choice in an expanded country selects the country row; a
            // locked one selects the variant row; automatic in that country selects its nested
            // automatic row.
            rows += LocationPickerItem(
                LocationPickerItem.Kind.GROUP, group.selectionId, null, group.displayName,
                latencyLabel(ping), ping.status, groupSelected, chooser, expanded
            )
            if (!expanded) continue
            rows += LocationPickerItem(
                LocationPickerItem.Kind.GROUP_AUTO, group.selectionId, null,
                context.getString(R.string.vpn_location_automatic), "", null, automaticHere,
                showVariantChooser = false, expanded = false
            )
            group.variants.forEach { variant ->
                val state = states[variant.guid]
                // A variant row is selected only for a locked manual choice of exactly that
                // variant. A variant with no state yet shows no latency and no status.
                rows += LocationPickerItem(
                    LocationPickerItem.Kind.VARIANT, group.selectionId, variant.guid, variant.label ?: variant.rawRemarks,
                    state?.let(::latencyLabel).orEmpty(), state?.status,
                    manualHere && locked && variant.guid == selectedGuid, showVariantChooser = false, expanded = false
                )
            }
        }
        return rows
    }

    private fun latencyLabel(state: LocationPingSession.State): String = when (state.status) {
        LocationPingSession.Status.AVAILABLE -> context.getString(R.string.vpn_location_latency, state.delayMillis)
        LocationPingSession.Status.UNAVAILABLE -> context.getString(R.string.vpn_location_unavailable)
        LocationPingSession.Status.MEASURING -> context.getString(R.string.vpn_location_measuring)
    }

    private fun choose(item: LocationPickerItem) {
        // Null for the global row, whose selection id is null, and for a country no longer loaded.
        val group = groups.firstOrNull { it.selectionId == item.selectionId }
        when (item.kind) {
            LocationPickerItem.Kind.GLOBAL_AUTO -> chooseAutomatic(null, null)
            LocationPickerItem.Kind.GROUP_AUTO -> chooseAutomatic(group?.selectionId, group?.displayName)
            // A country alone: the connect takes its fastest variant as measured by then.
            LocationPickerItem.Kind.GROUP -> group?.let { country ->
                LocationProfileGrouping.chooseVariant(country) {
                    MmkvManager.decodeServerAffiliationInfo(it)?.testDelayMillis
                }
            }?.let { chooseManual(it.guid, locked = false) }
            LocationPickerItem.Kind.VARIANT -> item.variantGuid?.let { chooseManual(it, locked = true) }
        }
        // Every kind ends here, even when nothing was stored because no group matched or no
        // variant was chosen.
        dialog?.dismiss()
        onChosen()
    }

    private fun chooseAutomatic(countryId: String?, countryName: String?) {
        // A null country means automatic selection across all countries.
        MmkvManager.setAutomaticSelectionCountry(countryId, countryName)
        MmkvManager.setAutomaticServerSelection(true)
    }

    private fun chooseManual(guid: String, locked: Boolean) {
        MmkvManager.setSelectServer(guid)
        // Unlocked for a country tap, so the guid stands for the whole country; locked for a
        // variant tap.
        MmkvManager.setManualLocationVariantLocked(locked)
        MmkvManager.setAutomaticServerSelection(false)
    }

    /** What the next connect goes to, among the locations last loaded, as the main screen's location button shows it. */
    fun selectionLabel(): String {
        if (MmkvManager.isAutomaticServerSelection()) {
            return MmkvManager.getAutomaticSelectionCountryName()
                ?.let { context.getString(R.string.vpn_location_automatic_in, it) }
                ?: context.getString(R.string.vpn_location_automatic)
        }
        val guid = MmkvManager.getSelectServer()
        val group = groups.firstOrNull { group -> group.variants.any { it.guid == guid } }
            ?: return context.getString(R.string.vpn_location_choose)
        // Cannot fail, because the group was found by this same guid.
        val variant = group.variants.first { it.guid == guid }
        // E.g. country "Germany" locked to variant "Frankfurt" gives "Germany · Frankfurt";
        // unlocked or unlabelled, it gives just "Germany".
        return if (MmkvManager.isManualLocationVariantLocked() && variant.label != null) {
            "${group.displayName} · ${variant.label}"
        } else {
            group.displayName
        }
    }

    private fun locationGroups(): List<LocationGroup> = LocationProfileGrouping.group(
        VpnConnectionLocationResolver.allLocations().map { LocationProfileRef(it.guid, it.profile.remarks) }
    )
}
