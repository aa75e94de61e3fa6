/*
 * Orders candidates by ascending latency score, so the lowest score comes first.
 */
package com.belvetec.ang.service

private val fastestCandidateComparator = compareBy<FastestServerSelector.Candidate> {
    it.latencyScoreMillis
}
