package com.belvetec.ang.service

/**
 * Round-based candidate rotation: each round starts at a different offset,
 * and [forRound]'s preferred candidate, when present, is moved to the front.
 */
internal object ProbeCandidateOrder {
    fun forRound(
        candidates: List<String>,
        round: Int,
        preferred: String? = null,
    ): List<String> {
        if (candidates.isEmpty()) return emptyList()
        // floorMod keeps the offset in range for negative rounds: round -1 with 4 candidates gives
        // offset 3.
        val offset = Math.floorMod(round, candidates.size)
        val rotated = candidates.drop(offset) + candidates.take(offset)
        if (preferred == null || preferred !in rotated) return rotated
        // Every copy of preferred is filtered out and one is put first.
        return listOf(preferred) + rotated.filter { it != preferred }
    }
}
