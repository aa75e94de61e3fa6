/*
 * Loads the stored rule list once and fills the form from the rule at the given position, or from
 * a new rule sent to the "proxy" tag. On save it writes the form back into that same list and
 * stores the whole list again. The dropdowns show RoutingUiFormatter labels while the rule keeps
 * values, so labels and values are mapped both when loading and when saving. The radio group
 * decides which target list is visible and, through readRule, which one is kept. Saving or
 * deleting asks for a service restart and closes the screen.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityRoutingEditBinding
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.util.isSystemApplication

/**
 * Edits the rule at [EXTRA_POSITION] of the stored rule set, or adds one when there is none. A rule
 * matches one kind of target (all traffic, domains, IPs or apps), narrowed by port, network and
 * traffic type.
 */
class RoutingEditActivity : BaseActivity() {
    private val binding by lazy { ActivityRoutingEditBinding.inflate(layoutInflater) }
    /**
     * Decoded once and shared by the form and the menu. A missing list becomes an empty mutable
     * one, so a new rule can still be appended.
     */
    private val rules by lazy { MmkvManager.decodeRoutingRulesets() ?: mutableListOf() }
    /**
     * No extra (-1) or an index outside the list gives null, which means adding rather than
     * editing; e.g. position 5 with three stored rules (indices 0..2) becomes null.
     */
    private val position by lazy { intent.getIntExtra(EXTRA_POSITION, -1).takeIf { it in rules.indices } }
    /**
     * Each key is the protocol value stored in the rule, and readRule collects the keys of checked
     * chips in this map's order.
     */
    private val protocolChips by lazy {
        mapOf("http" to binding.chipProtocolHttp, "tls" to binding.chipProtocolTls, "bittorrent" to binding.chipProtocolBittorrent)
    }
    /**
     * Filled in onCreate before any save can happen, because readRule maps the chosen label back
     * to a value through it.
     */
    private lateinit var outboundOptions: List<RoutingDisplayOption>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, true, getString(R.string.routing_edit_title))
        val rule = position?.let { rules[it] } ?: RulesetItem(outboundTag = "proxy")

        val profileRemarks = MmkvManager.decodeAllServerList().mapNotNull { MmkvManager.decodeServerConfig(it)?.remarks }
        outboundOptions = RoutingUiFormatter.actionOptions(this, profileRemarks)
        binding.spOutboundTag.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, outboundOptions.map { it.label }))
        // A tag that matches no option is shown as the raw tag text rather than left blank.
        binding.spOutboundTag.setText(outboundOptions.firstOrNull { it.value == rule.outboundTag }?.label ?: rule.outboundTag, false)
        binding.btnOutboundTagDropdown.setOnClickListener { binding.spOutboundTag.showDropDown() }
        val networkOptions = RoutingUiFormatter.networkOptions(this)
        binding.etNetwork.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, networkOptions.map { it.label }))
        binding.etNetwork.setText(RoutingUiFormatter.networkLabel(this, rule.network), false)

        binding.etRemarks.setText(rule.remarks)
        binding.chkLocked.isChecked = rule.locked
        binding.etDomain.setText(rule.domain.orEmpty().joinToString("\n"))
        binding.etIp.setText(rule.ip.orEmpty().joinToString("\n"))
        binding.etProcess.setText(rule.process.orEmpty().joinToString("\n"))
        binding.etPort.setText(rule.port)
        // A chip is checked when its key is in the rule's protocol list; a null list leaves every
        // chip unchecked.
        protocolChips.forEach { (value, chip) -> chip.isChecked = rule.protocol.orEmpty().contains(value) }

        // Set before the check() below, so the initial selection also shows the matching
        // container.
        binding.radioGroupTarget.setOnCheckedChangeListener { _, checkedId ->
            binding.containerDomain.isVisible = checkedId == R.id.radio_target_domains
            binding.containerIp.isVisible = checkedId == R.id.radio_target_ip
            binding.containerProcess.isVisible = checkedId == R.id.radio_target_apps
        }
        // A rule holding several lists opens on the first non-empty one in the order domains, IPs,
        // apps, and saving then keeps only that one.
        binding.radioGroupTarget.check(
            when {
                !rule.domain.isNullOrEmpty() -> R.id.radio_target_domains
                !rule.ip.isNullOrEmpty() -> R.id.radio_target_ip
                !rule.process.isNullOrEmpty() -> R.id.radio_target_apps
                else -> R.id.radio_target_all
            }
        )
        binding.layoutAdditionalConditions.setOnClickListener {
            val show = !binding.additionalConditionsContainer.isVisible
            binding.additionalConditionsContainer.isVisible = show
            binding.imageAdditionalConditionsArrow.rotation = if (show) 90f else 0f
        }
        binding.btnProcessPicker.setOnClickListener { pickApp() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.routing_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Delete is offered only when an existing rule is being edited.
        if (position != null) menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.routing_delete)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val index = position
        when (item.itemId) {
            // Save either appends a new rule or replaces the edited one at its index.
            Menu.FIRST -> if (index == null) rules.add(readRule()) else rules[index] = readRule()
            Menu.FIRST + 1 -> index?.let(rules::removeAt)
            else -> return super.onOptionsItemSelected(item)
        }
        // Save and delete both reach this point, so the whole list is written back and the service
        // restarted for it to apply.
        MmkvManager.encodeRoutingRulesets(rules)
        SettingsChangeManager.makeRestartService()
        finish()
        return true
    }

    /** Only the chosen target's list is kept, so the rule matches what the screen showed. */
    private fun readRule(): RulesetItem {
        val target = binding.radioGroupTarget.checkedRadioButtonId
        return RulesetItem(
            remarks = binding.etRemarks.text.toString().trim(),
            domain = lines(binding.etDomain.text).takeIf { target == R.id.radio_target_domains },
            ip = lines(binding.etIp.text).takeIf { target == R.id.radio_target_ip },
            process = lines(binding.etProcess.text).takeIf { target == R.id.radio_target_apps },
            port = binding.etPort.text.toString().trim().ifEmpty { null },
            network = RoutingUiFormatter.resolveOptionValue(RoutingUiFormatter.networkOptions(this), binding.etNetwork.text.toString())
                .ifEmpty { null },
            protocol = protocolChips.filterValues { it.isChecked }.keys.toList().ifEmpty { null },
            outboundTag = RoutingUiFormatter.resolveOptionValue(outboundOptions, binding.spOutboundTag.text.toString()),
            locked = binding.chkLocked.isChecked
        )
    }

    /**
     * Splits on newlines and commas, trims each part and drops blanks, keeping order and
     * duplicates; e.g. "a.com, b.com\n\n" gives [a.com, b.com].
     */
    private fun lines(text: CharSequence?): List<String> =
        text.toString().split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }

    /** Appends a chosen installed app, user-installed ones first, to the apps list. */
    private fun pickApp() {
        // The app itself is left out. sortedBy on a boolean puts non-system (false) before system
        // (true), and the sort is stable, so the installed order is kept within each group.
        val packages = packageManager.getInstalledApplications(0)
            .sortedBy { isSystemApplication(it) }
            .map { it.packageName }
            .filter { it != packageName }
        AlertDialog.Builder(this)
            .setItems(packages.toTypedArray()) { _, which ->
                binding.etProcess.setText((lines(binding.etProcess.text) + packages[which]).distinct().joinToString("\n"))
            }
            .show()
    }

    companion object {
        const val EXTRA_POSITION = "position"
    }
}
