package com.belvetec.ang.core

import com.belvetec.ang.dto.V2rayConfig

/**
 * Removes stats, system policy counters and the per-user uplink/downlink counters of every
 * policy level from the generated config.
 */
object RuntimeStatsConfigPolicy {
    fun disable(config: V2rayConfig) {
        config.stats = null
        // Without a policy block, only the stats section is removed.
        val policy = config.policy ?: return
        policy.system = null
        val levels = policy.levels
        // A LinkedHashMap keeps the levels in their original iteration order.
        val disabledLevels = java.util.LinkedHashMap<String, V2rayConfig.PolicyBean.LevelBean>(levels.size)
        for ((level, bean) in levels) {
            disabledLevels[level] = bean.copy(
                statsUserUplink = null,
                statsUserDownlink = null
            )
        }
        policy.levels = disabledLevels
    }
}
