package com.belvetec.ang.ui.location

import com.belvetec.ang.core.LocationSelectionScope
import com.belvetec.ang.ui.location.LocationPingSession.State
import com.belvetec.ang.ui.location.LocationPingSession.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LocationProfileGroupingTest {
    private val profiles = listOf(
        LocationProfileRef("g1", "de1 | Germany | fast"),
        LocationProfileRef("g2", "de2 |  germany  | stable"),
        LocationProfileRef("g1", "de9 | Germany | duplicate"),
        LocationProfileRef("g3", "nl1 | Netherlands | main"),
        LocationProfileRef("g4", " Plain server "),
    )

    /** Profiles named "node | country | variant" join one country; other profiles stand alone. */
    @Test
    fun profilesGroupByCountry() {
        val groups = LocationProfileGrouping.group(profiles)
        assertEquals(listOf("country:GERMANY", "country:NETHERLANDS", "profile:g4"), groups.map { it.selectionId })
        assertEquals(listOf("Germany", "Netherlands", "Plain server"), groups.map { it.displayName })
        assertEquals(listOf("DE1 · fast", "DE2 · stable"), groups[0].variants.map { it.label })
        assertEquals(listOf("main"), groups[1].variants.map { it.label })
        assertEquals(listOf<String?>(null), groups[2].variants.map { it.label })
        assertEquals(listOf(true, true, false), groups.map { it.structured })
        assertNull(LocationSelectionScope.parse("x | Germany | fast"))
        assertEquals(listOf("g1", "g2"), LocationSelectionScope.filterCandidates(listOf("g1", "g2", "g3", "g4"), "country:GERMANY") { guid ->
            profiles.first { it.guid == guid }.remarks
        })
        assertEquals(listOf("g4"), LocationSelectionScope.filterCandidates(listOf("g4"), " ") { null })
    }

    /** A country connects its fastest measured variant and shows the lowest available latency. */
    @Test
    fun variantChoiceAndAggregatedPing() {
        val germany = LocationProfileGrouping.group(profiles).first()
        assertEquals("g2", LocationProfileGrouping.chooseVariant(germany) { mapOf("g1" to 300L, "g2" to 120L)[it] }?.guid)
        assertEquals("g1", LocationProfileGrouping.chooseVariant(germany) { mapOf("g1" to 0L, "g2" to -1L)[it] }?.guid)
        assertNull(LocationProfileGrouping.chooseVariant(germany.copy(variants = emptyList())) { 1L })

        assertEquals(State(Status.AVAILABLE, 80), LocationProfileGrouping.aggregatePing(germany, mapOf("g1" to State(Status.MEASURING), "g2" to State(Status.AVAILABLE, 80))))
        assertEquals(State(Status.MEASURING), LocationProfileGrouping.aggregatePing(germany, mapOf("g1" to State(Status.MEASURING), "g2" to State(Status.UNAVAILABLE))))
        assertEquals(State(Status.UNAVAILABLE), LocationProfileGrouping.aggregatePing(germany, mapOf("other" to State(Status.AVAILABLE, 5))))
    }
}
