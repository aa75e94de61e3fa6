package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.RulesetItem

object RussianSitesRuleComposer {
    private val DOMAIN_PATTERN = Regex(
        "^(?=.{1,253}$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+" +
            "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$"
    )

    fun normalizeDomains(lines: Sequence<String>): List<String> {
        return lines
            .map { it.substringBefore('#').trim().trimEnd('.').lowercase() }
            .filter { it.isNotEmpty() && it.matches(DOMAIN_PATTERN) }
            .distinct()
            .map { "domain:$it" }
            .toList()
    }

    // Puts the preset right before the first catch-all rule, or at the end if there is none.
    fun insertPreset(userRules: List<RulesetItem>, preset: RulesetItem): List<RulesetItem> {
        val catchAllIndex = userRules.indexOfFirst { isCatchAll(it) }.let {
            if (it >= 0) it else userRules.size
        }
        // With rules [a, catch-all, b] the result is [a, preset, catch-all, b]; an empty list
        // gives [preset].
        return userRules.take(catchAllIndex) + preset + userRules.drop(catchAllIndex)
    }

    // A rule is catch-all when it has no matchers and covers every port and both tcp and udp.
    fun isCatchAll(rule: RulesetItem): Boolean {
        return rule.domain.isNullOrEmpty() &&
            rule.ip.isNullOrEmpty() &&
            rule.process.isNullOrEmpty() &&
            rule.protocol.isNullOrEmpty() &&
            (rule.port.isNullOrBlank() || rule.port == "0-65535") &&
            (rule.network.isNullOrBlank() ||
                (rule.network ?: "").split(',').map { it.trim().lowercase() }.toSet() == setOf("tcp", "udp"))
    }
}
