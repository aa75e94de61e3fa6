package com.belvetec.ang.service

import kotlin.comparisons.compareValues

class GuidTieBreakComparator2(
    private val primary: Comparator<FastestServerSelector.Candidate>
) : Comparator<FastestServerSelector.Candidate> {
    override fun compare(a: FastestServerSelector.Candidate, b: FastestServerSelector.Candidate): Int {
        val cmp = primary.compare(a, b)
        // Ties under primary are broken by comparing guids, giving a repeatable order.
        if (cmp != 0) return cmp
        return compareValues(a.guid, b.guid)
    }
}
