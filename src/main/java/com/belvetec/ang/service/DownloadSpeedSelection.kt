package com.belvetec.ang.service

import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object DownloadSpeedSelection {
    data class Result(val guid: String, val bytesPerSecond: Long)

    // A remarks group key wins. Without one, nodes sharing a server host share one key;
    // otherwise the per-guid key is kept.
    fun nodeKey(guid: String, remarks: String, server: String?): String {
        val remarksKey = FastestServerSelector.groupKey(guid, remarks)
        /**
         * groupKey returns "guid:<guid>" when remarks give no group, so any other value is a real
         * group key.
         */
        if (remarksKey != "guid:$guid") return remarksKey
        // Drop bracket and trailing-dot decoration, and lowercase (DNS hosts are case-insensitive)
        // so differently-spelled forms of the same host collapse to one key.
        val host = server?.trim()?.removeSurrounding("[", "]")?.trimEnd('.')
            ?.lowercase(Locale.ROOT)
        return host?.takeIf { it.isNotEmpty() }?.let { "host:$it" } ?: remarksKey
    }

    suspend fun select(
        guids: List<String>,
        nodeKey: (String) -> String,
        shouldContinue: (Boolean) -> Boolean,
        measure: suspend (String, lastResort: Boolean) -> Long?
    ): Result? = selectRanked(guids, nodeKey, shouldContinue, measure).firstOrNull()

    // Probe each node and return the successful samples ordered fastest-first.
    // The first pass measures with lastResort = false; only when it finds nothing and
    // the budget still allows, a second pass measures with lastResort = true.
    suspend fun selectRanked(
        guids: List<String>,
        nodeKey: (String) -> String,
        shouldContinue: (Boolean) -> Boolean,
        measure: suspend (String, lastResort: Boolean) -> Long?
    ): List<Result> {
        val context = coroutineContext
        // Node keys are computed once per guid and shared by both passes.
        val keys = HashMap<String, String>()
        // Each guid's key is computed at most once, even across both passes.
        fun keyOf(guid: String): String = keys.getOrPut(guid) { nodeKey(guid) }
        fun hasBudget(lastResort: Boolean): Boolean {
            context.ensureActive()
            return shouldContinue(lastResort)
        }
        val primary = survey(guids, ::keyOf, { hasBudget(false) }) { guid ->
            measure(guid, false)
        }
        // The lastResort budget is checked here too, so no second pass starts once it is spent.
        if (primary.isNotEmpty() || !hasBudget(true)) return primary
        return survey(guids, ::keyOf, { hasBudget(true) }) { guid ->
            measure(guid, true)
        }
    }

    private suspend fun survey(
        guids: List<String>,
        nodeKey: (String) -> String,
        shouldContinue: () -> Boolean,
        measureBytesPerSecond: suspend (String) -> Long?
    ): List<Result> {
        val context = coroutineContext
        val results = ArrayList<Result>()
        val measuredNodes = HashSet<String>()
        // Visit the first guid of every node before any further guid of an already seen node,
        // keeping the caller's order within each group.
        val ordered = sequence {
            val seenGuids = HashSet<String>()
            val seenNodes = HashSet<String>()
            val deferred = ArrayList<Pair<String, String>>()
            for (guid in guids) {
                context.ensureActive()
                if (!shouldContinue()) return@sequence
                if (!seenGuids.add(guid)) continue
                val node = nodeKey(guid)
                if (node in measuredNodes) continue
                if (!seenNodes.add(node)) {
                    deferred.add(guid to node)
                    continue
                }
                yield(guid to node)
            }
            // Deferred guids are yielded only if the whole list is scanned before the budget runs
            // out.
            yieldAll(deferred)
        }
        for ((guid, node) in ordered) {
            context.ensureActive()
            if (!shouldContinue()) break
            // A node with a successful sample is not measured again.
            if (node in measuredNodes) continue
            val bytesPerSecond = measureBytesPerSecond(guid)
            context.ensureActive()
            // Null, zero or negative samples count as failures, and the node's next guid may still
            // be tried.
            if (bytesPerSecond != null && bytesPerSecond > 0) {
                measuredNodes.add(node)
                results.add(Result(guid, bytesPerSecond))
            }
        }
        // The sort is stable: samples 500, 800, 500 become 800, then both 500s in visit order.
        return results.sortedByDescending { it.bytesPerSecond }
    }
}
