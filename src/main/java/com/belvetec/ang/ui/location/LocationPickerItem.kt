/*
 * Describes one picker row. Its kind and isNested decide the indentation and title weight in the
 * adapter, and kind plus the two ids form the row's stable id.
 */
package com.belvetec.ang.ui.location

data class LocationPickerItem(
    val kind: Kind,
    val selectionId: String?,
    val variantGuid: String?,
    val title: String,
    val latencyLabel: String,
    val latencyStatus: LocationPingSession.Status?,
    val selected: Boolean,
    val showVariantChooser: Boolean,
    val expanded: Boolean,
) {
    enum class Kind {
        GLOBAL_AUTO,
        GROUP,
        GROUP_AUTO,
        VARIANT,
    }

    val isNested: Boolean
        get() = kind == Kind.GROUP_AUTO || kind == Kind.VARIANT
}
