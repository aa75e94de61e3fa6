/*
 * Lists the outcomes of a connect attempt: two started states, refusals for missing servers or
 * profile, account blocks, busy or stopping selection, a start failure, and a consent request that
 * carries the Intent an activity must launch.
 */
package com.belvetec.ang.service

import android.content.Intent

sealed interface QuickSettingsConnectionResult {
    data object AutomaticSelectionStarted : QuickSettingsConnectionResult

    data object DirectConnectionStarted : QuickSettingsConnectionResult

    data object NoAvailableServers : QuickSettingsConnectionResult

    data object NoSelectedProfile : QuickSettingsConnectionResult

    data object StartFailed : QuickSettingsConnectionResult

    data object TrafficExhausted : QuickSettingsConnectionResult

    data object SubscriptionExpired : QuickSettingsConnectionResult

    data object SubscriptionInactive : QuickSettingsConnectionResult

    data object SelectionBusy : QuickSettingsConnectionResult

    data object StopInProgress : QuickSettingsConnectionResult

    data class VpnPermissionRequired(val intent: Intent) : QuickSettingsConnectionResult
}
