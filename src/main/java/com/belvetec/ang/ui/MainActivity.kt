package com.belvetec.ang.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.ColdRefreshSelectorAction
import com.belvetec.ang.ColdSubscriptionRefreshRetryBackoff
import com.belvetec.ang.LocalProfilesColdStartAction
import com.belvetec.ang.R
import com.belvetec.ang.coldRefreshSelectorAction
import com.belvetec.ang.coldSubscriptionRefreshCompleted
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.CoreServiceManager.MSG_CONDITIONAL_STOP_COMPLETED
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_NOT_RUNNING
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_RUNNING
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_START_FAILURE
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_START_SUCCESS
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_STOP_SUCCESS
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_WAITING
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.localProfilesColdStartAction
import com.belvetec.ang.service.AutomaticSelectionRuntime
import com.belvetec.ang.service.QuickSettingsConnectionCoordinator
import com.belvetec.ang.service.QuickSettingsConnectionResult
import com.belvetec.ang.service.VpnToggleAction
import com.belvetec.ang.service.resolveVpnToggleAction
import com.belvetec.ang.shouldRefreshSubscriptionsOnAppOpen
import com.belvetec.ang.ui.location.LocationPickerDialog
import com.belvetec.ang.ui.widget.PawPowerButton
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.viewmodel.TestServiceUiEvent
import com.belvetec.ang.viewmodel.VpnUiState
import com.belvetec.ang.viewmodel.VpnUiStateEvent
import com.belvetec.ang.viewmodel.VpnUiStateTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher screen: the power button connects and disconnects, and follows the state the VPN
 * service reports through its UI messages; the location button opens the location picker; entries
 * open the account, routing, per-app, settings and update screens. The first screen of a process
 * refreshes the subscriptions.
 */
class MainActivity : BaseActivity() {
    private val stateTracker = VpnUiStateTracker()
    private lateinit var powerButton: PawPowerButton
    private lateinit var statusText: TextView
    private lateinit var locationButton: Button
    private lateinit var locationPicker: LocationPickerDialog
    private var selectionPhase = AutomaticSelectionUiPhase.IDLE
    // The automatic selection this screen follows; messages of another request are dropped.
    private var selectionRequestId: String? = null

    // The system's VPN consent; once given, the connect is tried again.
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) connect()
    }

    // A sign-in, sign-out or payment that replaced the subscription changes the locations.
    private val accountScreen = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.data?.getBooleanExtra(AccountActivity.EXTRA_SUBSCRIPTION_CHANGED, false) == true) reloadLocations()
    }

    private val uiMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val key = intent.getIntExtra(MessageUtil.EXTRA_KEY, 0)
            val content = intent.getSerializableExtra(MessageUtil.EXTRA_CONTENT)?.toString().orEmpty()
            val requestId = intent.getStringExtra(MessageUtil.EXTRA_AUTO_SELECTION_REQUEST_ID)
            if (requestId != null) {
                onSelectionMessage(key, TestServiceUiEvent(content, requestId))
                return
            }
            when (key) {
                8 -> reloadLocations()
                MSG_STATE_RUNNING, MSG_STATE_START_SUCCESS -> {
                    if (selectionPhase == AutomaticSelectionUiPhase.DISCOVERING) {
                        selectionPhase = AutomaticSelectionUiPhase.REFINING_WITH_VPN
                    }
                    render(VpnUiStateEvent.SERVICE_RUNNING)
                }
                MSG_STATE_WAITING -> render(VpnUiStateEvent.SERVICE_VERIFYING)
                MSG_STATE_NOT_RUNNING, MSG_STATE_STOP_SUCCESS, MSG_CONDITIONAL_STOP_COMPLETED -> render(
                    if (startUnderWay(key)) VpnUiStateEvent.SERVICE_VERIFYING else VpnUiStateEvent.SERVICE_NOT_RUNNING
                )
                MSG_STATE_START_FAILURE -> render(VpnUiStateEvent.SERVICE_NOT_RUNNING, content)
                // The picker's own measurement (untagged).
                72 -> locationPicker.onPingResult(content)
                74 -> locationPicker.onPingFinished()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = layoutInflater.inflate(R.layout.activity_main, null)
        setContentViewWithToolbar(content, false, getString(R.string.app_name))
        powerButton = content.findViewById(R.id.btn_power)
        statusText = content.findViewById(R.id.tv_connection_status)
        locationButton = content.findViewById(R.id.btn_location)
        locationPicker = LocationPickerDialog(this) { reloadLocations() }
        powerButton.setOnClickListener { togglePower() }
        locationButton.setOnClickListener { locationPicker.show() }
        content.findViewById<View>(R.id.btn_account).setOnClickListener {
            accountScreen.launch(Intent(this, AccountActivity::class.java))
        }
        reloadLocations()
        render(VpnUiStateEvent.REFRESH_REQUESTED)
        if (AngApplication.application.claimAppLaunchSubscriptionRefresh()) coldStart()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val screen = when (item.itemId) {
            R.id.menu_routing -> RoutingSettingActivity::class.java
            R.id.menu_per_app -> PerAppProxyActivity::class.java
            R.id.menu_settings -> SettingsActivity::class.java
            R.id.menu_check_update -> CheckUpdateActivity::class.java
            else -> return super.onOptionsItemSelected(item)
        }
        startActivity(Intent(this, screen))
        return true
    }

    override fun onStart() {
        super.onStart()
        stateTracker.registerReceiverIfNeeded {
            val filter = IntentFilter(MessageUtil.ACTION_UI)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(uiMessageReceiver, filter, RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(uiMessageReceiver, filter)
            }
        }
        // Messages that came while the screen was away are lost: the selection is read back from
        // the store, and the service process answers with its state.
        if (AutomaticSelectionRuntime.isActive(this)) {
            if (selectionPhase == AutomaticSelectionUiPhase.IDLE) selectionPhase = AutomaticSelectionUiPhase.DISCOVERING
            selectionRequestId = MmkvManager.getAutoSelectionRequestId()
        } else {
            selectionPhase = AutomaticSelectionUiPhase.IDLE
        }
        CoreServiceManager.requestServiceState(this)
        // A setting changed while the screen was away: a running VPN takes it.
        if (SettingsChangeManager.consumeRestartService()) CoreServiceManager.reloadVService(this)
    }

    override fun onStop() {
        stateTracker.unregisterReceiverIfNeeded { unregisterReceiver(uiMessageReceiver) }
        super.onStop()
    }

    override fun onDestroy() {
        locationPicker.cancel()
        super.onDestroy()
    }

    override fun dpadInitialFocusView(): View = powerButton

    private fun togglePower() {
        val selectionRunning = selectionPhase != AutomaticSelectionUiPhase.IDLE || MmkvManager.isAutoSelectionInProgress()
        when (resolveVpnToggleAction(stateTracker.state.isRunning, selectionRunning)) {
            VpnToggleAction.START_VPN -> connect()
            VpnToggleAction.STOP_VPN -> {
                if (CoreServiceManager.stopVService(this)) statusText.setText(R.string.vpn_stop_in_progress)
            }
            VpnToggleAction.CANCEL_AUTOMATIC_SELECTION -> {
                QuickSettingsConnectionCoordinator.cancelAutomaticSelection(this)
                selectionPhase = AutomaticSelectionUiPhase.IDLE
                CoreServiceManager.requestServiceState(this)
            }
        }
    }

    private fun connect() {
        when (val result = QuickSettingsConnectionCoordinator.connect(this)) {
            is QuickSettingsConnectionResult.VpnPermissionRequired -> vpnPermission.launch(result.intent)
            QuickSettingsConnectionResult.AutomaticSelectionStarted -> {
                selectionPhase = AutomaticSelectionUiPhase.DISCOVERING
                selectionRequestId = MmkvManager.getAutoSelectionRequestId()
                render(VpnUiStateEvent.SERVICE_VERIFYING)
            }
            QuickSettingsConnectionResult.DirectConnectionStarted -> render(VpnUiStateEvent.SERVICE_VERIFYING)
            else -> render(VpnUiStateEvent.SERVICE_NOT_RUNNING, getString(connectRefusalMessage(result)))
        }
    }

    /** Messages of the automatic selection this screen started or found running. */
    private fun onSelectionMessage(key: Int, event: TestServiceUiEvent) {
        if (event.automaticRequestId != selectionRequestId) return
        when (key) {
            73 -> if (selectionPhase == AutomaticSelectionUiPhase.DISCOVERING) render(message = event.content)
            MSG_STATE_START_FAILURE -> render(VpnUiStateEvent.SERVICE_NOT_RUNNING, event.content)
            // The winner, named as the VPN's notification names it.
            75 -> {
                selectionPhase = AutomaticSelectionUiPhase.REFINING_WITH_VPN
                val winner = MmkvManager.decodeServerConfig(event.content)
                render(message = NotificationManager.buildNotificationTitle(this, winner))
            }
            74 -> {
                selectionPhase = AutomaticSelectionUiPhase.IDLE
                selectionRequestId = null
                CoreServiceManager.requestServiceState(this)
            }
        }
    }

    /**
     * No VPN is running yet while a selection measures, or, as the state query finds it, while a
     * start is still on its way to the service.
     */
    private fun startUnderWay(key: Int): Boolean =
        selectionPhase != AutomaticSelectionUiPhase.IDLE ||
            (key == MSG_STATE_NOT_RUNNING && MmkvManager.isVpnMutationAdmissionPending())

    /** The button and the status follow the tracker; [message] replaces the state's text. */
    private fun render(event: VpnUiStateEvent? = null, message: String? = null) {
        val state = event?.let(stateTracker::dispatch) ?: stateTracker.state
        powerButton.state = state
        statusText.text = message?.takeIf { it.isNotBlank() } ?: getString(
            when {
                state == VpnUiState.ON -> R.string.notification_vpn_connected
                selectionPhase == AutomaticSelectionUiPhase.DISCOVERING -> R.string.title_real_ping_all_server
                state == VpnUiState.VERIFYING -> R.string.vpn_connecting
                else -> R.string.vpn_status_off
            }
        )
    }

    private fun reloadLocations() {
        locationPicker.reload()
        locationButton.text = getString(R.string.vpn_location_button, locationPicker.selectionLabel())
    }

    /**
     * The process's first screen: with connect-on-app-start the stored locations connect first and
     * the subscriptions are refreshed after; otherwise at once. A refresh is due only when a
     * subscription was not updated within [APP_OPEN_FRESHNESS_WINDOW_MS]; a durable fallback
     * covers a screen that goes before it is done.
     */
    private fun coldStart() {
        SubscriptionUpdater.sync(this)
        val connectOnAppStart = MmkvManager.decodeSettingsBool("pref_connect_on_app_start")
        if (localProfilesColdStartAction(connectOnAppStart) == LocalProfilesColdStartAction.CONNECT_THEN_REFRESH) {
            connect()
        }
        val lastUpdates = MmkvManager.decodeSubscriptions()
            .filter { it.subscription.enabled }
            .map { it.subscription.lastUpdated }
        if (!shouldRefreshSubscriptionsOnAppOpen(lastUpdates, System.currentTimeMillis(), APP_OPEN_FRESHNESS_WINDOW_MS)) {
            return
        }
        AngApplication.application.scheduleAppLaunchSubscriptionRefreshFallback()
        lifecycleScope.launch { refreshSubscriptionsOnColdStart() }
    }

    /**
     * Waits for an automatic selection (its connect comes first) up to [SELECTOR_WAIT_MS], then
     * cancels it; a failed refresh is retried with a growing delay.
     */
    private suspend fun refreshSubscriptionsOnColdStart() {
        val application = AngApplication.application
        val backoff = ColdSubscriptionRefreshRetryBackoff()
        val selectorDeadline = SystemClock.elapsedRealtime() + SELECTOR_WAIT_MS
        while (true) {
            val action = coldRefreshSelectorAction(
                AutomaticSelectionRuntime.isActive(this),
                SystemClock.elapsedRealtime(),
                selectorDeadline
            )
            if (action == ColdRefreshSelectorAction.CANCEL_AND_WAIT) {
                QuickSettingsConnectionCoordinator.cancelAutomaticSelection(this)
            }
            // Null while another update or a selection holds the store.
            val claim = if (action == ColdRefreshSelectorAction.REFRESH) application.tryBeginSubscriptionUpdate() else null
            if (claim == null) {
                delay(SELECTOR_POLL_MS)
                continue
            }
            // The durable fallback completed the cold refresh meanwhile.
            if (!claim.completesColdStartRefresh) {
                application.finishSubscriptionUpdate(claim, false)
                return
            }
            var completed = false
            try {
                val result = withContext(Dispatchers.IO) { AngConfigManager.updateConfigViaSubAll() }
                completed = coldSubscriptionRefreshCompleted(result.failureCount)
            } finally {
                application.finishSubscriptionUpdate(claim, completed)
            }
            reloadLocations()
            if (completed) {
                // Done in the foreground, so the durable fallback has nothing left to do.
                SubscriptionUpdater.cancelAppLaunchRefresh(this@MainActivity)
                return
            }
            val retryDelay = backoff.nextDelayMillis()
            LogUtil.i(AppConfig.TAG, "Cold-start subscription refresh failed, retry in ${retryDelay / 1000}s")
            delay(retryDelay)
        }
    }

    private companion object {
        const val APP_OPEN_FRESHNESS_WINDOW_MS = 15 * 60_000L
        const val SELECTOR_WAIT_MS = 60_000L
        const val SELECTOR_POLL_MS = 1_000L
    }
}

/** The message for a refused connect, on the main screen and in the toast of the tile and the shortcut. */
internal fun connectRefusalMessage(result: QuickSettingsConnectionResult): Int = when (result) {
    QuickSettingsConnectionResult.NoAvailableServers,
    QuickSettingsConnectionResult.NoSelectedProfile -> R.string.vpn_start_no_servers
    QuickSettingsConnectionResult.SubscriptionExpired -> R.string.account_subscription_expired
    QuickSettingsConnectionResult.SubscriptionInactive -> R.string.account_subscription_inactive
    QuickSettingsConnectionResult.TrafficExhausted -> R.string.vpn_start_traffic_exhausted
    QuickSettingsConnectionResult.SelectionBusy -> R.string.vpn_start_busy
    QuickSettingsConnectionResult.StopInProgress -> R.string.vpn_stop_in_progress
    else -> R.string.toast_services_failure
}
