/*
 * Watches the connectivity service for a network that has internet access, is not a VPN and is not
 * restricted, treats one such network as the physical uplink, and reports changes through the
 * constructor callbacks. Platform callbacks pass through a serialized dispatcher. On API 31 and
 * later a candidate selector chooses among all matching networks, while earlier levels follow one
 * requested network. The handover tracker assigns generations, and the publishing paths compare
 * them so that a network which has since been replaced is not reported. Suspension and validation
 * are tracked separately, and a handover fires only after a 400 ms debounce while the network is
 * still current and ready.
 */
package com.belvetec.ang.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.belvetec.ang.AppConfig
import com.belvetec.ang.util.LogUtil

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Monitors the active physical uplink and delegates state ownership to
 * [NetworkHandoverTracker].
 */
class NetworkMonitor(
    private val connectivity: ConnectivityManager,
    private val onPhysicalNetworkChanged: (PhysicalNetworkIdentity, PhysicalNetworkType) -> Unit,
    private val onUnderlyingNetworksChanged: (Array<Network>?, PhysicalNetworkIdentity?, PhysicalNetworkType?) -> Unit,
    private val onNetworkLost: () -> Unit,
    private val onHandover: (PhysicalNetworkIdentity, PhysicalNetworkType) -> Unit,
    private val onPhysicalNetworkReadinessChanged: (
        PhysicalNetworkIdentity,
        PhysicalNetworkType,
        NetworkReadinessTransition,
    ) -> Unit = { _, _, _ -> },
) {

    // Pairs a network with the tracker generation it was accepted under, so the same Network seen
    // again later counts as a different identity.
    data class PhysicalNetworkIdentity(
        val network: Network,
        val generation: Long,
    )

    data class NetworkReadiness(
        val validated: Boolean,
        val notSuspended: Boolean,
    ) {
        /**
         * Depends only on suspension, not validation. For example, validated=false with
         * notSuspended=true is still ready.
         */
        val readyForRecovery: Boolean
            get() = notSuspended
    }

    data class NetworkReadinessTransition(
        val previous: NetworkReadiness?,
        val current: NetworkReadiness,
        val recoveryOwnedByHandover: Boolean = false,
    ) {
        /**
         * True for the first readiness recorded for a network, when there is nothing earlier to
         * compare against.
         */
        val isBaseline: Boolean
            get() = previous == null

        /**
         * Needs a known previous value. A baseline transition never counts as becoming ready, even
         * when the current value is ready.
         */
        val becameReadyForRecovery: Boolean
            get() = previous?.readyForRecovery == false && current.readyForRecovery

        val becameNotReadyForRecovery: Boolean
            get() = previous?.readyForRecovery == true && !current.readyForRecovery

        /**
         * Example: previous (validated=false, notSuspended=true) and current (validated=true,
         * notSuspended=true) give true, while both becameReady flags stay false.
         */
        val validationOnly: Boolean
            get() = previous != null &&
                previous.readyForRecovery == current.readyForRecovery &&
                previous.validated != current.validated
    }

    // The storageKey strings stay fixed per constant, so they can be persisted independently of
    // the enum names.
    enum class PhysicalNetworkType(val storageKey: String) {
        WIFI("wifi"),
        CELLULAR("cellular"),
        ETHERNET("ethernet"),
        OTHER("other"),
    }

    // SupervisorJob keeps one failed handover job from cancelling the scope and any later jobs
    // launched in it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Guards tracker, candidateSelector, readinessTransitions, handoverJob and
    // currentPhysicalType. Callbacks to the owner are invoked outside it.
    private val monitorLock = Any()
    // Serializes whole register calls, so the registered check and the dispatch of the seed cannot
    // interleave between two callers.
    private val registrationLock = Any()
    // Every platform callback and the registration seed run through this dispatcher. Exceptions
    // thrown by a delivery are logged here instead of escaping.
    private val callbackDeliveries = SerializedCallbackDispatcher { error ->
        LogUtil.e(AppConfig.TAG, "${LOG_TAG}: Failed to deliver network callback", error)
    }
    private val tracker: NetworkHandoverTracker<Network> = NetworkHandoverTracker()
    private val candidateSelector: PhysicalNetworkCandidateSelector<Network> =
        PhysicalNetworkCandidateSelector()
    private val readinessTransitions: NetworkReadinessTransitionTracker<Network> =
        NetworkReadinessTransitionTracker()
    // Holds the only pending debounce, and is cancelled whenever the network is lost, becomes not
    // ready, or a newer handover is scheduled.
    private var handoverJob: Job? = null
    // Written only under monitorLock. Falls back to OTHER when a handover is claimed while this is
    // null.
    private var currentPhysicalType: PhysicalNetworkType? = null

    /**
     * From API 31 all matching networks are observed; earlier levels
     * request a single network.
     */
    enum class CallbackMode {
        ALL_MATCHING,
        REQUEST_ONE,
    }

    // Chosen once at construction from the running SDK level.
    private val callbackMode: CallbackMode = callbackMode(Build.VERSION.SDK_INT)

    // Asks for the same three capabilities that isPhysicalNetworkCandidate checks, so networks
    // delivered here normally pass that filter.
    private val request: NetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
    }

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // In ALL_MATCHING mode availability only registers the network with the selector.
            // Selection and publication wait for its capabilities.
            if (callbackMode == CallbackMode.ALL_MATCHING) {
                callbackDeliveries.dispatch {
                    synchronized(monitorLock) { candidateSelector.onAvailable(network) }
                }
                return
            }

            // Before API 26 availability is handled here; later levels rely
            // on onCapabilitiesChanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Capabilities may be null or not qualify as a physical candidate, in which case
                // nothing is published.
                callbackDeliveries.dispatch {
                    connectivity.getNetworkCapabilities(network)
                        ?.let { capabilities -> toCandidate(capabilities, network) }
                        ?.let { candidate ->
                            handleNetworkAvailable(
                                network = candidate.network,
                                type = candidate.type,
                                readiness = readiness(candidate),
                            )
                        }
                }
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            callbackDeliveries.dispatch {
                // The mode check runs inside the dispatched block, so it is ordered with the other
                // deliveries. Both branches rebuild the candidate from the delivered capabilities.
                if (callbackMode == CallbackMode.ALL_MATCHING) {
                    handleCandidateCapabilities(network, networkCapabilities)
                } else {
                    toCandidate(networkCapabilities, network)?.let { candidate ->
                        handleNetworkAvailable(
                            network = candidate.network,
                            type = candidate.type,
                            readiness = readiness(candidate),
                        )
                    }
                }
            }
        }

        override fun onLost(network: Network) {
            callbackDeliveries.dispatch {
                // The selector decides whether losing this network changes the selection. If not,
                // for example when it was never selected, nothing is reported.
                if (callbackMode == CallbackMode.ALL_MATCHING) {
                    val change = synchronized(monitorLock) { candidateSelector.onLost(network) }
                    if (change != null) applySelectionChange(change)
                } else {
                    handleNetworkLost(network)
                }
            }
        }
    }

    // Routes a capability update in ALL_MATCHING mode. A null candidate, meaning the network no
    // longer qualifies, is still passed to the selector so it can drop the network.
    private fun handleCandidateCapabilities(
        network: Network,
        capabilities: NetworkCapabilities,
    ) {
        val candidate = toCandidate(capabilities, network)
        // The selection change and the current candidate are read in one locked step, so the
        // follow-up acts on one consistent snapshot.
        val (change, currentCandidate) = synchronized(monitorLock) {
            val change = candidateSelector.onCapabilitiesChanged(network, candidate)
            change to if (change == null) {
                candidateSelector.current()?.takeIf { it.network == network }
            } else {
                null
            }
        }
        if (change != null) {
            applySelectionChange(change)
            return
        }
        // With no selection change, only updates to the network already selected are forwarded.
        // Updates to other networks stop here.
        currentCandidate?.let(::updateCurrentCapabilities)
    }

    private fun applySelectionChange(
        change: PhysicalNetworkCandidateSelector.SelectionChange<Network>,
    ) {
        // A new selection wins over a loss: the previous network is reported lost only when the
        // selector has nothing to replace it with.
        change.current?.let { candidate ->
            handleNetworkAvailable(
                network = candidate.network,
                type = candidate.type,
                readiness = readiness(candidate),
            )
            return
        }
        change.previous?.network?.let(::handleNetworkLost)
    }

    // Accepts a network as the uplink and publishes it. A null decision from the tracker means
    // there is nothing new to report.
    private fun handleNetworkAvailable(
        network: Network,
        type: PhysicalNetworkType,
        readiness: NetworkReadiness? = null,
    ) {
        var readinessTransition: NetworkReadinessTransitionTracker.Transition<Network>? = null
        val decision = synchronized(monitorLock) {
            tracker.onAvailable(network)?.also {
                currentPhysicalType = type
                // A null readiness clears the readiness history, so no readiness transition is
                // delivered for this network.
                readinessTransition = if (readiness == null) {
                    readinessTransitions.clear()
                    null
                } else {
                    readinessTransitions.updateCurrent(network, readiness)
                }
                // A network that is suspended must not keep an earlier debounced handover alive.
                if (readiness?.readyForRecovery == false) {
                    handoverJob?.cancel()
                    handoverJob = null
                }
            }
        } ?: return

        val identity = PhysicalNetworkIdentity(decision.network, decision.generation)
        // Another delivery may have replaced the network's generation after the lock was released,
        // so stale decisions are dropped before any callback.
        if (!isCurrentDecision(decision)) return

        if (decision.handover != null) {
            // Report the physical network change under the generation captured above.
            onPhysicalNetworkChanged(identity, type)
            // onPhysicalNetworkChanged runs owner code that may change the tracker, so the
            // generation is checked again before publishing further.
            if (!isCurrentDecision(decision)) return
        }
        // Publish the new underlying network with its identity.
        onUnderlyingNetworksChanged(arrayOf(decision.network), identity, type)
        readinessTransition?.let { deliverReadiness(identity, type, it) }

        // A handover is scheduled for a new handover decision, or when the same network just
        // changed from suspended to not suspended.
        val shouldScheduleHandover = decision.handover != null ||
            readinessTransition?.change?.becameReadyForRecovery == true
        if (shouldScheduleHandover) {
            schedulePendingHandoverIfReady(decision.network)
        }
    }

    // Applies a capability update to the already-selected network without a new availability
    // decision. A null token from the tracker ends the update.
    private fun updateCurrentCapabilities(candidate: PhysicalNetworkCandidateSelector.Candidate<Network>) {
        val readiness = readiness(candidate)
        var readinessTransition: NetworkReadinessTransitionTracker.Transition<Network>? = null
        val token = synchronized(monitorLock) {
            tracker.onCapabilitiesChanged(candidate.network)?.also {
                currentPhysicalType = candidate.type
                readinessTransition = readinessTransitions.updateCurrent(candidate.network, readiness)
                if (!readiness.readyForRecovery) {
                    handoverJob?.cancel()
                    handoverJob = null
                }
            }
        } ?: return

        val identity = PhysicalNetworkIdentity(token.network, token.generation)
        if (!isCurrentIdentity(identity)) return

        val transition = readinessTransition
        val change = transition?.change
        // Readiness is delivered before the underlying network when the network became unready, or
        // when the first reading is unready, and after it otherwise. Example: a transition from
        // notSuspended=true to notSuspended=false is reported first, while a change that is only a
        // validation change is reported afterwards.
        val readinessChanged = change?.let {
            it.becameNotReadyForRecovery || (it.isBaseline && !it.current.readyForRecovery)
        } == true
        if (readinessChanged) deliverReadiness(identity, candidate.type, requireNotNull(transition))
        onUnderlyingNetworksChanged(arrayOf(token.network), identity, candidate.type)
        if (!readinessChanged && transition != null) {
            deliverReadiness(identity, candidate.type, transition)
        }
        // Only a change to ready can start a pending handover from this path. A baseline that is
        // already ready does not.
        if (change?.becameReadyForRecovery == true) {
            schedulePendingHandoverIfReady(candidate.network)
        }
    }

    private fun schedulePendingHandoverIfReady(network: Network) {
        synchronized(monitorLock) {
            // Three conditions must all hold: the tracker has a pending handover for this network,
            // the tracker agrees to execute it, and the readiness tracker sees the network as
            // current and ready.
            tracker.pendingHandover(network)
                ?.takeIf { tracker.shouldExecute(it) && readinessTransitions.isCurrentReady(network) }
                ?.let(::scheduleHandoverLocked)
        }
    }

    // Drops the uplink when the tracker accepts the loss. A loss of a network other than the one
    // being tracked leaves state untouched.
    private fun handleNetworkLost(network: Network) {
        val changed = synchronized(monitorLock) {
            tracker.onLost(network).also {
                if (it) {
                    currentPhysicalType = null
                    readinessTransitions.clear()
                    handoverJob?.cancel()
                    handoverJob = null
                }
            }
        }
        if (!changed) return

        // Loss is reported only when the tracker is still registered and has no upstream left. The
        // null call to onUnderlyingNetworksChanged tells the owner there is no underlying network.
        val reportLoss = synchronized(monitorLock) { tracker.isRegisteredWithoutUpstream() }
        if (reportLoss) {
            onNetworkLost()
            onUnderlyingNetworksChanged(null, null, null)
        }
    }

    private fun isCurrentDecision(
        decision: NetworkHandoverTracker.AvailableDecision<Network>,
    ): Boolean = isCurrentIdentity(
        PhysicalNetworkIdentity(decision.network, decision.generation),
    )

    // Compares the generation the tracker currently reports for the network with the one captured
    // earlier. A null answer counts as not current.
    private fun isCurrentIdentity(identity: PhysicalNetworkIdentity): Boolean = synchronized(monitorLock) {
        tracker.onCapabilitiesChanged(identity.network)?.generation == identity.generation
    }

    /**
     * Registers the physical network callback once. The registration and its
     * initial seed run through the serialized callback dispatcher.
     */
    fun register(): Boolean {
        synchronized(registrationLock) {
            // An already registered tracker returns true without dispatching a second seed.
            if (synchronized(monitorLock) { tracker.isRegistered() }) return true

            // Seed through the serialized dispatcher so it is ordered with
            // later callback deliveries.
            var registered = false
            // The result comes from the value that completeRegistration assigns inside the
            // dispatched block.
            callbackDeliveries.dispatch {
                registered = completeRegistration()
            }
            return registered
        }
    }

    private fun completeRegistration(): Boolean {
        var readinessTransition: NetworkReadinessTransitionTracker.Transition<Network>? = null
        var recoveredCandidate: PhysicalNetworkCandidateSelector.Candidate<Network>? = null
        // Returns true when registration was skipped or succeeded, and false only when attaching
        // the callback threw.
        val initialUsable = synchronized(monitorLock) {
            // In REQUEST_ONE mode, the tracker is told at registration whether no usable physical
            // network exists at that moment.
            val seedWithoutUsableNetwork = callbackMode == CallbackMode.REQUEST_ONE &&
                !hasUsablePhysicalNetwork(connectivity)

            // When the tracker declines registration, the existing state and callbacks are left as
            // they are.
            if (!tracker.register(seedWithoutUsableNetwork)) return@synchronized true

            candidateSelector.clear()
            currentPhysicalType = null
            readinessTransitions.clear()
            // The callback is attached before the snapshot is taken, so a network that appears
            // between the two steps still reaches the callback.
            try {
                registerPhysicalNetworkCallback()
                if (callbackMode == CallbackMode.ALL_MATCHING) {
                    candidateSelector.replaceSnapshot(
                        snapshotPhysicalCandidates(),
                    )
                    // The selector's pick from the snapshot becomes the starting uplink. With no
                    // pick, the tracker is told to recover on the next available network.
                    recoveredCandidate = candidateSelector.current()
                    recoveredCandidate?.let { candidate ->
                        tracker.onAvailable(candidate.network)
                        currentPhysicalType = candidate.type
                        readinessTransition =
                            readinessTransitions.updateCurrent(candidate.network, readiness(candidate))
                    } ?: run {
                        tracker.recoverOnNextAvailable()
                    }
                } else if (
                    !seedWithoutUsableNetwork &&
                    !hasUsablePhysicalNetwork(connectivity)
                ) {
                    // Covers a usable network that was present when seedWithoutUsableNetwork was
                    // computed but is gone after the request is made.
                    tracker.recoverOnNextAvailable()
                }
                true
            } catch (e: Exception) {
                // Rolls back all seeded state and the tracker registration, so a later register
                // call starts from scratch.
                candidateSelector.clear()
                currentPhysicalType = null
                readinessTransitions.clear()
                tracker.unregister()
                LogUtil.e(AppConfig.TAG, "${LOG_TAG}: Failed to register physical network callback", e)
                false
            }
        }

        // Publish the selected baseline, including identity and physical
        // type, outside the monitor lock.
        recoveredCandidate?.let { candidate ->
            val identity = synchronized(monitorLock) {
                // The generation is read again after the lock was released. If the tracker no
                // longer has the network, nothing is published.
                tracker.onCapabilitiesChanged(candidate.network)
            }?.let {
                PhysicalNetworkIdentity(candidate.network, it.generation)
            }
            identity?.let {
                onUnderlyingNetworksChanged(arrayOf(candidate.network), it, candidate.type)
                readinessTransition?.let { transition ->
                    deliverReadiness(it, candidate.type, transition)
                }
            }
        }
        return initialUsable
    }

    private fun registerPhysicalNetworkCallback() {
        // ALL_MATCHING receives callbacks on the main looper. requestNetwork is called without a
        // handler.
        if (callbackMode == CallbackMode.ALL_MATCHING) {
            connectivity.registerNetworkCallback(request, callback, Handler(Looper.getMainLooper()))
            LogUtil.i(AppConfig.TAG, "$LOG_TAG: Observing all matching physical networks")
        } else {
            connectivity.requestNetwork(request, callback)
            LogUtil.i(AppConfig.TAG, "$LOG_TAG: Following requested physical network")
        }
    }

    // Any failure yields an empty list, which makes registration wait for the next available
    // network instead of failing.
    private fun snapshotPhysicalCandidates(): List<PhysicalNetworkCandidateSelector.Candidate<Network>> =
        try {
            connectivity.allNetworks.mapNotNull { network ->
                connectivity.getNetworkCapabilities(network)
                    ?.let { capabilities -> toCandidate(capabilities, network) }
            }
        } catch (e: Exception) {
            LogUtil.w(AppConfig.TAG, "$LOG_TAG: Failed to snapshot physical networks", e)
            emptyList()
        }

    // Returns null for networks that are not physical candidates. Each callback path uses this to
    // skip such networks.
    private fun toCandidate(
        capabilities: NetworkCapabilities,
        network: Network,
    ): PhysicalNetworkCandidateSelector.Candidate<Network>? =
        if (!isPhysicalNetworkCandidate(capabilities)) {
            null
        } else {
            PhysicalNetworkCandidateSelector.Candidate(
                network = network,
                type = physicalNetworkType(capabilities),
                validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                notSuspended = isNotSuspended(capabilities, Build.VERSION.SDK_INT),
            )
        }

    private fun readiness(
        candidate: PhysicalNetworkCandidateSelector.Candidate<Network>,
    ): NetworkReadiness = NetworkReadiness(
        validated = candidate.validated,
        notSuspended = candidate.notSuspended,
    )

    // Forwards a readiness transition only if it is still the tracker's current one. A transition
    // superseded by a later update is dropped silently.
    private fun deliverReadiness(
        identity: PhysicalNetworkIdentity,
        type: PhysicalNetworkType,
        transition: NetworkReadinessTransitionTracker.Transition<Network>,
    ) {
        val readiness = synchronized(monitorLock) {
            if (!readinessTransitions.isCurrent(transition)) return@synchronized null
            // recoveryOwnedByHandover is set when the network just became ready while a handover
            // is pending for it, so the owner can leave recovery to onHandover.
            transition.change.copy(
                recoveryOwnedByHandover =
                    transition.change.becameReadyForRecovery &&
                        tracker.pendingHandover(identity.network) != null,
            )
        } ?: return
        onPhysicalNetworkReadinessChanged(identity, type, readiness)
    }

    // Does nothing when the tracker was not registered. State is cleared under the lock, and the
    // platform callback is removed afterwards, outside it.
    fun unregister() {
        synchronized(monitorLock) {
            if (!tracker.unregister()) return
            handoverJob?.cancel()
            handoverJob = null
            candidateSelector.clear()
            currentPhysicalType = null
            readinessTransitions.clear()
        }
        try {
            connectivity.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            LogUtil.w(AppConfig.TAG, "$LOG_TAG: Failed to unregister callback", e)
        }
    }

    /**
     * Debounces only the decision. After the delay the network must still be
     * current and ready, and the pending handover must be claimed, before the
     * handler runs.
     */
    private fun scheduleHandoverLocked(token: NetworkHandoverTracker.HandoverToken<Network>) {
        LogUtil.i(AppConfig.TAG, "$LOG_TAG: Upstream is now ${token.network}")
        // Only the most recent decision survives. A second call within 400 ms restarts the delay.
        handoverJob?.cancel()
        handoverJob = scope.launch {
            try {
                delay(HANDOVER_DEBOUNCE_MS)
                // After the delay, the work re-enters the serialized dispatcher so that it is
                // ordered against platform callbacks that arrived in the meantime.
                callbackDeliveries.dispatch {
                    val acceptedType = synchronized(monitorLock) {
                        // The readiness check comes first, so a pending handover is claimed only
                        // when the network is still current and ready. A failed claim skips
                        // onHandover.
                        val claimed = readinessTransitions.isCurrentReady(token.network) &&
                            tracker.claimPendingHandover(token)
                        claimed.takeIf { it }?.let {
                            currentPhysicalType ?: PhysicalNetworkType.OTHER
                        }
                    } ?: return@dispatch
                    onHandover(
                        PhysicalNetworkIdentity(token.network, token.generation),
                        acceptedType,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled debounce ends quietly instead of
                // being logged as a failure.
                throw e
            } catch (e: Exception) {
                LogUtil.e(AppConfig.TAG, "$LOG_TAG: Failed to handle upstream change", e)
            }
        }
    }

    companion object {
        /**
         * The delay in milliseconds between scheduling a handover and trying to claim it.
         */
        const val HANDOVER_DEBOUNCE_MS = 400L
        private const val LOG_TAG = "NetworkMonitor"

        /**
         * API 31 (S) and later observe all matching networks; any lower level uses REQUEST_ONE.
         */
        internal fun callbackMode(sdkInt: Int): CallbackMode =
            if (sdkInt >= Build.VERSION_CODES.S) {
                CallbackMode.ALL_MATCHING
            } else {
                CallbackMode.REQUEST_ONE
            }

        /**
         * Usable means the network is a physical candidate and is not suspended, whether or not it
         * is validated. Errors from the connectivity service yield false.
         */
        fun hasUsablePhysicalNetwork(connectivity: ConnectivityManager): Boolean = try {
            connectivity.allNetworks.any { network ->
                isUsablePhysicalNetwork(connectivity.getNetworkCapabilities(network))
            }
        } catch (e: Exception) {
            LogUtil.w(AppConfig.TAG, "${LOG_TAG}: Failed to inspect physical networks", e)
            false
        }

        /**
         * Stricter than hasUsablePhysicalNetwork: the network must also carry
         * NET_CAPABILITY_VALIDATED.
         */
        fun hasValidatedPhysicalNetwork(connectivity: ConnectivityManager): Boolean = try {
            connectivity.allNetworks.any { network ->
                isValidatedPhysicalNetwork(connectivity.getNetworkCapabilities(network))
            }
        } catch (e: Exception) {
            LogUtil.w(AppConfig.TAG, "${LOG_TAG}: Failed to inspect validated networks", e)
            false
        }

        fun currentPhysicalNetworkType(connectivity: ConnectivityManager): PhysicalNetworkType? = try {
            val activeCapabilities = connectivity.activeNetwork
                ?.let(connectivity::getNetworkCapabilities)
            // The active network is preferred when it is usable. Otherwise the first usable
            // network in allNetworks decides, and null means none qualified or the query failed.
            if (isUsablePhysicalNetwork(activeCapabilities)) {
                physicalNetworkType(activeCapabilities)
            } else {
                connectivity.allNetworks.asSequence()
                    .mapNotNull(connectivity::getNetworkCapabilities)
                    .firstOrNull(::isUsablePhysicalNetwork)
                    ?.let(::physicalNetworkType)
            }
        } catch (e: Exception) {
            LogUtil.w(AppConfig.TAG, "${LOG_TAG}: Failed to identify physical transport", e)
            null
        }

        internal fun isPhysicalNetworkCandidate(capabilities: NetworkCapabilities?): Boolean =
            capabilities?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            } ?: false

        /**
         * Returns null for null capabilities or for networks that are not candidates, so callers
         * cannot confuse them with unready networks.
         */
        internal fun networkReadiness(
            capabilities: NetworkCapabilities?,
            sdkInt: Int = Build.VERSION.SDK_INT,
        ): NetworkReadiness? =
            capabilities?.takeIf(::isPhysicalNetworkCandidate)?.let {
                NetworkReadiness(
                    validated = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                    notSuspended = isNotSuspended(it, sdkInt),
                )
            }

        /**
         * Below API 28 (P) the NOT_SUSPENDED capability is not checked, so every network counts as
         * not suspended.
         */
        internal fun isNotSuspended(
            capabilities: NetworkCapabilities,
            sdkInt: Int,
        ): Boolean =
            sdkInt < Build.VERSION_CODES.P ||
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)

        internal fun isUsablePhysicalNetwork(
            capabilities: NetworkCapabilities?,
            sdkInt: Int = Build.VERSION.SDK_INT,
        ): Boolean = networkReadiness(capabilities, sdkInt)?.readyForRecovery == true

        internal fun isValidatedPhysicalNetwork(
            capabilities: NetworkCapabilities?,
            sdkInt: Int = Build.VERSION.SDK_INT,
        ): Boolean = isUsablePhysicalNetwork(capabilities, sdkInt) &&
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

        /**
         * The checks run in order, so a network that reports both Wi-Fi and cellular transports
         * maps to WIFI. Null capabilities, or none of the three transports, map to OTHER.
         */
        internal fun physicalNetworkType(capabilities: NetworkCapabilities?): PhysicalNetworkType = when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> PhysicalNetworkType.WIFI
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> PhysicalNetworkType.CELLULAR
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> PhysicalNetworkType.ETHERNET
            else -> PhysicalNetworkType.OTHER
        }
    }
}
