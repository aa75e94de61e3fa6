package com.belvetec.ang.service

import kotlin.comparisons.compareValues

class GuidTieBreakComparator(
    private val primary: Comparator<FastestServerSelector.Candidate>
) : Comparator<FastestServerSelector.Candidate> {
    override fun compare(a: FastestServerSelector.Candidate, b: FastestServerSelector.Candidate): Int {
        val cmp = primary.compare(a, b)
        // When primary finds a tie, guid order decides, so tied latencies sort repeatably.
        if (cmp != 0) return cmp
        return compareValues(a.guid, b.guid)
    }
}
