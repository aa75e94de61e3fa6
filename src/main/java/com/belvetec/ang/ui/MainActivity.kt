package com.belvetec.ang.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.QuickSettingsConnectionCoordinator
import com.belvetec.ang.service.QuickSettingsConnectionResult
import com.belvetec.ang.service.VpnToggleAction
import com.belvetec.ang.service.resolveVpnToggleAction
import com.belvetec.ang.ui.widget.PawPowerButton
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.viewmodel.VpnUiState
import com.belvetec.ang.viewmodel.VpnUiStateEvent
import com.belvetec.ang.viewmodel.VpnUiStateTracker

/**
 * The launcher screen: the power button connects and disconnects, and follows the state the VPN
 * service reports through its UI messages; an entry opens the account screen.
 */
class MainActivity : BaseActivity() {
    private val stateTracker = VpnUiStateTracker()
    private lateinit var powerButton: PawPowerButton
    private lateinit var statusText: TextView

    // The system's VPN consent; once given, the connect is tried again.
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) connect()
    }

    private val uiMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val content = intent.getSerializableExtra(MessageUtil.EXTRA_CONTENT)?.toString().orEmpty()
            when (intent.getIntExtra(MessageUtil.EXTRA_KEY, 0)) {
                11, 31 -> render(VpnUiStateEvent.SERVICE_RUNNING)
                33 -> render(VpnUiStateEvent.SERVICE_VERIFYING)
                12, 41, 78 -> render(VpnUiStateEvent.SERVICE_NOT_RUNNING)
                32 -> render(VpnUiStateEvent.SERVICE_NOT_RUNNING, content)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = layoutInflater.inflate(R.layout.activity_main, null)
        setContentViewWithToolbar(content, false, getString(R.string.app_name))
        powerButton = content.findViewById(R.id.btn_power)
        statusText = content.findViewById(R.id.tv_connection_status)
        powerButton.setOnClickListener { togglePower() }
        content.findViewById<View>(R.id.btn_account).setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }
        render(VpnUiStateEvent.REFRESH_REQUESTED)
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
        // The service process answers with its state.
        CoreServiceManager.requestServiceState(this)
    }

    override fun onStop() {
        stateTracker.unregisterReceiverIfNeeded { unregisterReceiver(uiMessageReceiver) }
        super.onStop()
    }

    override fun dpadInitialFocusView(): View = powerButton

    private fun togglePower() {
        when (resolveVpnToggleAction(stateTracker.state.isRunning, MmkvManager.isAutoSelectionInProgress())) {
            VpnToggleAction.START_VPN -> connect()
            VpnToggleAction.STOP_VPN -> {
                if (CoreServiceManager.stopVService(this)) statusText.setText(R.string.vpn_stop_in_progress)
            }
            VpnToggleAction.CANCEL_AUTOMATIC_SELECTION -> {
                QuickSettingsConnectionCoordinator.cancelAutomaticSelection(this)
                render(VpnUiStateEvent.SERVICE_NOT_RUNNING)
            }
        }
    }

    private fun connect() {
        when (val result = QuickSettingsConnectionCoordinator.connect(this)) {
            is QuickSettingsConnectionResult.VpnPermissionRequired -> vpnPermission.launch(result.intent)
            QuickSettingsConnectionResult.AutomaticSelectionStarted,
            QuickSettingsConnectionResult.DirectConnectionStarted -> render(VpnUiStateEvent.SERVICE_VERIFYING)
            else -> render(VpnUiStateEvent.SERVICE_NOT_RUNNING, getString(failureMessage(result)))
        }
    }

    private fun failureMessage(result: QuickSettingsConnectionResult): Int = when (result) {
        QuickSettingsConnectionResult.NoAvailableServers,
        QuickSettingsConnectionResult.NoSelectedProfile -> R.string.vpn_start_no_servers
        QuickSettingsConnectionResult.SubscriptionExpired -> R.string.account_subscription_expired
        QuickSettingsConnectionResult.SubscriptionInactive -> R.string.account_subscription_inactive
        QuickSettingsConnectionResult.TrafficExhausted -> R.string.vpn_start_traffic_exhausted
        QuickSettingsConnectionResult.SelectionBusy -> R.string.vpn_start_busy
        QuickSettingsConnectionResult.StopInProgress -> R.string.vpn_stop_in_progress
        else -> R.string.toast_services_failure
    }

    /** The button and the status follow the tracker; [message] replaces the state's text. */
    private fun render(event: VpnUiStateEvent, message: String? = null) {
        val state = stateTracker.dispatch(event)
        powerButton.state = state
        statusText.text = message?.takeIf { it.isNotBlank() } ?: getString(
            when (state) {
                VpnUiState.OFF -> R.string.vpn_status_off
                VpnUiState.VERIFYING -> R.string.vpn_connecting
                VpnUiState.ON -> R.string.notification_vpn_connected
            }
        )
    }
}
