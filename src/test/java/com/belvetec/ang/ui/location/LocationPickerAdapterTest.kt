package com.belvetec.ang.ui.location

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.belvetec.ang.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocationPickerAdapterTest {
    /** A picker row shows the location, its latency and selection, and reports row and variant taps. */
    @Test
    fun rowShowsLocationAndReportsTaps() {
        val clicks = mutableListOf<String>()
        val adapter = LocationPickerAdapter(
            onItemClick = { clicks += "row:${it.selectionId}" },
            onExpandClick = { clicks += "expand:${it.selectionId}" },
        )
        val group = LocationPickerItem(
            LocationPickerItem.Kind.GROUP, "country:GERMANY", null, "Germany", "80 ms",
            LocationPingSession.Status.AVAILABLE, selected = true, showVariantChooser = true, expanded = false,
        )
        val variant = group.copy(kind = LocationPickerItem.Kind.VARIANT, variantGuid = "g1", selected = false, showVariantChooser = false)
        adapter.submitList(listOf(group, variant, group.copy(kind = LocationPickerItem.Kind.GROUP_AUTO)))
        assertEquals(3, adapter.itemCount)
        assertEquals(3, (0..2).map(adapter::getItemId).distinct().size)

        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 0)
        val row = holder.itemView
        assertEquals("Germany", row.findViewById<TextView>(R.id.location_name).text.toString())
        assertEquals("80 ms", row.findViewById<TextView>(R.id.location_latency).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.location_selected).visibility)
        row.performClick()
        row.findViewById<View>(R.id.location_details).performClick()
        assertEquals(listOf("row:country:GERMANY", "expand:country:GERMANY"), clicks)

        adapter.onBindViewHolder(holder, 1)
        assertNotEquals(View.VISIBLE, row.findViewById<View>(R.id.location_selected).visibility)
        assertNotEquals(View.VISIBLE, row.findViewById<View>(R.id.location_details).visibility)
    }
}
