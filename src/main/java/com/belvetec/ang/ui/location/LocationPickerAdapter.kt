/*
 * Shows location picker rows in a RecyclerView and passes row taps and variant-chooser taps to the
 * two constructor callbacks. submitList swaps in a whole new list, and each row is then drawn from
 * its LocationPickerItem in bind. Row ids come from an FNV-1a hash of kind and ids, and nested
 * rows get a deeper start inset and a normal-weight title instead of bold.
 */
package com.belvetec.ang.ui.location

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ItemLocationPickerBinding

/**
 * Standard FNV-1a 64-bit offset basis and prime; the basis is written as a signed Long because it
 * exceeds Long.MAX_VALUE.
 */
private const val FNV_64_OFFSET_BASIS = -3750763034362895579L
private const val FNV_64_PRIME = 1099511628211L

// 64-bit FNV-1a hash over kind, selection id and variant guid, used as the stable item id.
private fun LocationPickerItem.stableId(): Long {
    // NUL separators keep the fields apart, so ids "ab"+"c" and "a"+"bc" hash differently; a null
    // id hashes the same as an empty one.
    val key = "${kind.name}\u0000${selectionId.orEmpty()}\u0000${variantGuid.orEmpty()}"
    var hash = FNV_64_OFFSET_BASIS
    for (char in key) {
        // Long multiplication wraps on overflow, which gives the modulo 2^64 arithmetic the hash
        // relies on.
        hash = (hash xor char.code.toLong()) * FNV_64_PRIME
    }
    return hash
}

class LocationPickerAdapter(
    private val onItemClick: (LocationPickerItem) -> Unit,
    private val onExpandClick: (LocationPickerItem) -> Unit,
) : RecyclerView.Adapter<LocationPickerAdapter.LocationViewHolder>() {
    private var items: List<LocationPickerItem> = emptyList()

    init {
        // Ids must be unique among submitted items; two rows with the same kind and ids would
        // share an id.
        setHasStableIds(true)
    }

    fun submitList(newItems: List<LocationPickerItem>) {
        items = newItems
        // Every row is rebound, and stable ids let RecyclerView keep each view with the row that
        // has the same id.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
        val binding = ItemLocationPickerBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false,
        )
        return LocationViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemId(position: Int): Long {
        return items[position].stableId()
    }

    override fun getItemCount(): Int = items.size

    inner class LocationViewHolder(
        private val binding: ItemLocationPickerBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: LocationPickerItem) {
            val context = binding.root.context
            val nested = item.isNested
            val density = context.resources.displayMetrics.density
            // Converts the dp inset to pixels; for example, at density 2.0 a nested row gets 68 px
            // and a top-level row 28 px, and toInt truncates any fraction.
            val startPadding = ((if (nested) LOCATION_NESTED_START_DP else LOCATION_TOP_LEVEL_START_DP)
                * density).toInt()

            binding.locationName.text = item.title
            binding.locationLatency.text = item.latencyLabel
            binding.locationSelected.isVisible = item.selected
            binding.locationDetails.isVisible = item.showVariantChooser
            binding.locationDetails.rotation = if (item.expanded) 90f else 0f
            binding.locationContent.setPaddingRelative(
                startPadding,
                binding.locationContent.paddingTop,
                (LOCATION_END_PADDING_DP * density).toInt(),
                binding.locationContent.paddingBottom,
            )
            binding.locationName.setTypeface(Typeface.DEFAULT, if (nested) Typeface.NORMAL else Typeface.BOLD)
            binding.root.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    if (item.selected) R.color.fluffy_main_button_soft else R.color.fluffy_main_panel,
                ),
            )
            binding.locationLatency.setTextColor(
                ContextCompat.getColor(
                    context,
                    when (item.latencyStatus) {
                        LocationPingSession.Status.AVAILABLE -> R.color.colorPing
                        LocationPingSession.Status.UNAVAILABLE -> R.color.colorPingRed
                        else -> R.color.fluffy_main_text_secondary
                    },
                ),
            )
            binding.root.contentDescription = context.getString(
                R.string.vpn_location_row_description,
                item.title,
                item.latencyLabel,
            )
            // Listeners are set on every bind so a recycled view reports the item it now shows.
            binding.root.setOnClickListener { onItemClick(item) }
            binding.locationDetails.contentDescription = context.getString(
                R.string.vpn_location_choose_variant,
                item.title,
            )
            binding.locationDetails.setOnClickListener { onExpandClick(item) }
        }
    }

    private companion object {
        const val LOCATION_TOP_LEVEL_START_DP = 14
        const val LOCATION_NESTED_START_DP = 34
        const val LOCATION_END_PADDING_DP = 14
    }
}
