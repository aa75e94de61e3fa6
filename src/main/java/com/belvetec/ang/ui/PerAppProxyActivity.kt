/*
 * Sets how apps are routed. The radio group sets the mode, the switch picks the bypass source, and
 * each list row toggles one package, and all of these write into PerAppProxyViewModel. Every
 * change calls refresh, which sets which controls are visible, filters the apps by the search text
 * and rebinds the whole adapter. loadApps runs once in onCreate, so the sort order fixed then
 * stays the same while check marks change. Only the save menu item applies the pending state and
 * closes the screen.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.RadioGroup
import androidx.activity.viewModels
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.handler.PerAppBypassSource
import com.belvetec.ang.handler.PerAppRoutingMode
import com.belvetec.ang.util.isSystemApplication
import com.belvetec.ang.util.mergeVisiblePackageNames
import com.belvetec.ang.viewmodel.PerAppProxyViewModel

/**
 * A blank or whitespace-only query matches every app. Otherwise a case-insensitive substring of
 * the label or of the package name is enough, so " MAP" matches "com.example.maps".
 */
fun matchesAppSearch(appName: String, packageName: String, query: String): Boolean {
    val search = query.trim()
    return search.isEmpty()
            || appName.contains(search, ignoreCase = true)
            || packageName.contains(search, ignoreCase = true)
}

/**
 * Per-app routing: the mode, the Russian app preset or a custom list for bypassing, and the apps
 * the mode applies to. Changes stay in [PerAppProxyViewModel] until saved.
 */
class PerAppProxyActivity : BaseActivity() {
    private val viewModel: PerAppProxyViewModel by viewModels()
    /**
     * The checked-change listener inverts this map with first, which throws NoSuchElementException
     * for any radio id not listed here.
     */
    private val modeIds = mapOf(
        PerAppRoutingMode.ALL_VPN to R.id.radio_mode_all,
        PerAppRoutingMode.BYPASS_SELECTED to R.id.radio_mode_bypass,
        PerAppRoutingMode.VPN_ONLY_SELECTED to R.id.radio_mode_vpn_only
    )
    private data class AppEntry(val name: String, val packageName: String)
    /**
     * apps is the full list built once by loadApps. shown is the filtered subset that the adapter
     * reads, and each refresh replaces it.
     */
    private var apps: List<AppEntry> = emptyList()
    private var shown: List<AppEntry> = emptyList()
    private val adapter = AppAdapter()
    private lateinit var search: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(layoutInflater.inflate(R.layout.activity_per_app_proxy, null), true, getString(R.string.per_app_title))
        search = findViewById(R.id.et_search)
        findViewById<RadioGroup>(R.id.radio_group_mode).apply {
            // The saved mode is checked before the listener is attached, so this initial check
            // does not call refresh.
            check(modeIds.getValue(viewModel.mode))
            setOnCheckedChangeListener { _, checkedId ->
                viewModel.mode = modeIds.entries.first { it.value == checkedId }.key
                refresh()
            }
        }
        findViewById<SwitchCompat>(R.id.switch_russia_preset).apply {
            // This is set before the listener too, so restoring the switch state does not
            // overwrite bypassSource.
            isChecked = viewModel.bypassSource == PerAppBypassSource.RUSSIA_PRESET
            setOnCheckedChangeListener { _, checked ->
                viewModel.bypassSource = if (checked) PerAppBypassSource.RUSSIA_PRESET else PerAppBypassSource.CUSTOM
                refresh()
            }
        }
        findViewById<Button>(R.id.btn_restore_russia_preset).setOnClickListener {
            viewModel.restoreRussiaPreset()
            refresh()
        }
        search.doAfterTextChanged { refresh() }
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // apps must be filled before the first refresh, because refresh derives shown from it.
        apps = loadApps()
        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.per_app_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu.FIRST is the id of the single save item added in onCreateOptionsMenu. Any other id
        // goes to the superclass.
        if (item.itemId != Menu.FIRST) return super.onOptionsItemSelected(item)
        viewModel.apply()
        finish()
        return true
    }

    /** Apps with a launcher entry and system apps, the ones in the active list first. */
    private fun loadApps(): List<AppEntry> {
        // A package with several launcher activities can appear here once per activity.
        val launcher = packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName }
        val installed = packageManager.getInstalledApplications(0)
        // Packages missing from this map are shown under their package name instead of a label.
        val labels = installed.associate { it.packageName to packageManager.getApplicationLabel(it).toString() }
        val system = installed.filter(::isSystemApplication).map { it.packageName }
        // compareBy orders false before true, so packages the view model contains come first, then
        // by lowercased label. For example, a checked "zeta" comes before an unchecked "Alpha".
        return mergeVisiblePackageNames(launcher, system, packageName)
            .map { AppEntry(labels[it] ?: it, it) }
            .sortedWith(compareBy({ !viewModel.contains(it.packageName) }, { it.name.lowercase() }))
    }

    private fun refresh() {
        val bypass = viewModel.mode == PerAppRoutingMode.BYPASS_SELECTED
        findViewById<View>(R.id.layout_russia_preset).isVisible = bypass
        findViewById<View>(R.id.btn_restore_russia_preset).isVisible =
            viewModel.bypassSource == PerAppBypassSource.RUSSIA_PRESET && viewModel.isRussiaPresetModified
        // With every app in the VPN there is no list to choose.
        findViewById<View>(R.id.recycler_view).isVisible = viewModel.mode != PerAppRoutingMode.ALL_VPN
        // The search text is read on every refresh, so the filter also holds after a mode change
        // or a toggle.
        shown = apps.filter { matchesAppSearch(it.name, it.packageName, search.text.toString()) }
        // Rebinding every row also updates check marks after a preset restore or a source switch.
        adapter.notifyDataSetChanged()
    }

    private class AppHolder(val view: CheckedTextView) : RecyclerView.ViewHolder(view)

    private inner class AppAdapter : RecyclerView.Adapter<AppHolder>() {
        override fun getItemCount() = shown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AppHolder(
            LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false) as CheckedTextView
        )

        override fun onBindViewHolder(holder: AppHolder, position: Int) {
            // position indexes shown, not apps, so the rows follow the current search filter.
            val app = shown[position]
            holder.view.text = "${app.name}\n${app.packageName}"
            holder.view.isChecked = viewModel.contains(app.packageName)
            holder.view.setOnClickListener {
                viewModel.toggle(app.packageName)
                // The row re-reads contains instead of flipping the box, so it shows the view
                // model's real state. refresh then rebinds all rows and updates the restore
                // button's visibility.
                holder.view.isChecked = viewModel.contains(app.packageName)
                refresh()
            }
        }
    }
}
