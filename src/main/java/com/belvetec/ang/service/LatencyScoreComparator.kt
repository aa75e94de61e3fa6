/*
 * Orders candidates by latencyScoreMillis in ascending order, so the candidate with the smallest
 * score sorts first.
 */
package com.belvetec.ang.service

import kotlin.comparisons.compareValues

class LatencyScoreComparator : Comparator<FastestServerSelector.Candidate> {
    override fun compare(a: FastestServerSelector.Candidate, b: FastestServerSelector.Candidate): Int {
        return compareValues(a.latencyScoreMillis, b.latencyScoreMillis)
    }
}
