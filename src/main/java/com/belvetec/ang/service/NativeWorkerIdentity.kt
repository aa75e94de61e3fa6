package com.belvetec.ang.service

/** A Linux thread identity: TIDs can be reused, so the start time is part of it. */
data class NativeWorkerIdentity(val tid: Int, val startTicks: Long) {
    companion object {
        internal fun parseStat(stat: String): Pair<NativeWorkerIdentity, Char>? {
            // The command field may contain spaces and parentheses, so the last ")" ends it.
            val commandEnd = stat.lastIndexOf(')')
            // The tid is the first field, before the command.
            val tid = stat.substringBefore(' ').toIntOrNull() ?: return null
            if (commandEnd < 0) return null
            val fields = stat.substring(commandEnd + 1).trim().split(Regex("\\s+"))
            val state = fields.getOrNull(0)?.singleOrNull() ?: return null
            // After ")", index 0 is field 3, the state, so index 19 is field 22, the start time in
            // clock ticks.
            val startTicks = fields.getOrNull(19)?.toLongOrNull() ?: return null
            return Pair(NativeWorkerIdentity(tid, startTicks), state)
        }
    }
}
