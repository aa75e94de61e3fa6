package com.belvetec.ang.handler

/** Source of the per-app bypass list; unknown stored values map to CUSTOM. */
enum class PerAppBypassSource {
    CUSTOM,
    RUSSIA_PRESET,
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive on the constant name; null also gives CUSTOM.
         */
        fun fromStored(value: String?): PerAppBypassSource =
            entries.firstOrNull { it.name == value } ?: CUSTOM
    }
}
