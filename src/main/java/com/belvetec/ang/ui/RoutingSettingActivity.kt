/*
 * Shows the routing settings. The Russian sites switch acts on RussianSitesRoutingManager at once.
 * The domain strategy dialog writes the setting and asks for a service restart. The rule list is
 * reread from the settings store on every resume. The RecyclerView's adapter reads the activity's
 * rules field, so onResume replaces that field before notifying it. Adding or tapping a rule opens
 * RoutingEditActivity, which does all saving; this screen only reads rules.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityRoutingSettingBinding
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.RussianSitesRoutingManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.handler.SettingsManager

/**
 * Routing: the Russian sites bypass, and under the advanced settings the domain strategy and the
 * user's rules. The core config takes them on its next build ([SettingsManager.getRuntimeRoutingRules]).
 */
class RoutingSettingActivity : BaseActivity() {
    private val binding by lazy { ActivityRoutingSettingBinding.inflate(layoutInflater) }
    /**
     * The list the adapter shows. It stays empty until the first onResume loads it.
     */
    private var rules: List<RulesetItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, true, getString(R.string.routing_settings_title))

        binding.switchRussiaSites.isChecked = RussianSitesRoutingManager.isEnabled()
        binding.textRussiaSitesSummary.text =
            getString(R.string.routing_russia_sites_summary, RussianSitesRoutingManager.domainCount(this))
        // Each change is written at once. Tapping the card toggles the switch, so it goes through
        // the same listener.
        binding.switchRussiaSites.setOnCheckedChangeListener { _, checked -> RussianSitesRoutingManager.setEnabled(checked) }
        binding.cardRussiaSites.setOnClickListener { binding.switchRussiaSites.toggle() }
        binding.layoutAdvancedSettings.setOnClickListener {
            val show = !binding.advancedSettingsContainer.isVisible
            binding.advancedSettingsContainer.isVisible = show
            binding.imageAdvancedSettingsArrow.rotation = if (show) 90f else 0f
        }
        binding.layoutDomainStrategy.setOnClickListener { chooseDomainStrategy() }
        binding.recyclerView.adapter = RuleAdapter()
    }

    override fun onResume() {
        super.onResume()
        // Back from the rule editor: the stored rules may have changed.
        rules = MmkvManager.decodeRoutingRulesets().orEmpty()
        // A full refresh, since the editor may have added, changed or removed any rule.
        binding.recyclerView.adapter?.notifyDataSetChanged()
        binding.tvDomainStrategySummary.text =
            RoutingUiFormatter.domainStrategyLabel(this, SettingsManager.getRoutingDomainStrategy())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.routing_add_rule).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != Menu.FIRST) return super.onOptionsItemSelected(item)
        startActivity(Intent(this, RoutingEditActivity::class.java))
        return true
    }

    private fun chooseDomainStrategy() {
        // The list order is the dialog's item order. A stored strategy not in this list gives
        // index -1, so no item starts checked.
        val values = listOf("AsIs", "IPIfNonMatch", "IPOnDemand")
        val labels = values.map { RoutingUiFormatter.domainStrategyLabel(this, it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.routing_domain_strategy)
            .setSingleChoiceItems(labels, values.indexOf(SettingsManager.getRoutingDomainStrategy())) { dialog, which ->
                MmkvManager.encodeSettings("pref_routing_domain_strategy", values[which])
                SettingsChangeManager.makeRestartService()
                // The summary is set here directly, because onResume does not run while the dialog
                // is shown.
                binding.tvDomainStrategySummary.text = labels[which]
                dialog.dismiss()
            }
            .show()
    }

    private class RuleHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(android.R.id.text1)
        val summary: TextView = view.findViewById(android.R.id.text2)
    }

    /** Each rule shows its name and what it matches and does; a tap opens it in the editor. */
    private inner class RuleAdapter : RecyclerView.Adapter<RuleHolder>() {
        /**
         * Reads the field at call time, so the count follows whatever onResume last loaded.
         */
        override fun getItemCount() = rules.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RuleHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        )

        override fun onBindViewHolder(holder: RuleHolder, position: Int) {
            val rule = rules[position]
            val context = holder.itemView.context
            holder.title.text = RoutingUiFormatter.localizedRemark(context, rule.remarks)
            holder.summary.text = RoutingUiFormatter.ruleSummary(context, rule) + " → " +
                RoutingUiFormatter.actionLabel(context, rule.outboundTag)
            holder.itemView.setOnClickListener {
                // Passes the rule's index in the stored list, captured at bind time; the editor
                // uses it to replace or delete that rule.
                startActivity(Intent(context, RoutingEditActivity::class.java).putExtra(RoutingEditActivity.EXTRA_POSITION, position))
            }
        }
    }
}
