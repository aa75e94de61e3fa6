/*
 * Drives a billing screen: it loads the plan catalog, keeps the user's plan, tariff and
 * payment-method choice, creates a checkout order, polls that order's status and, once the order
 * is fulfilled, syncs the local managed subscription. All screen data lives in one LiveData state
 * that is replaced through copy-based updates. Four job handles keep each kind of background work
 * from running twice at once. attachSession must run first, because nearly every action returns
 * early without a token. The usual path is attachSession, then loadCatalog and the selections,
 * then submitCheckout, handleOrder and polling, and finally synchronizeFulfilledSubscription;
 * pending order data is also saved to BillingPendingStore so it can be restored later.
 */
package com.belvetec.ang.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belvetec.ang.account.AccountApiClient
import com.belvetec.ang.account.AccountApiException
import com.belvetec.ang.account.AccountCredentialRules
import com.belvetec.ang.account.AccountSessionStore
import com.belvetec.ang.account.AccountSubscriptionSynchronizer
import com.belvetec.ang.account.BillingCheckoutRecoveryPolicy
import com.belvetec.ang.account.BillingCheckoutRequest
import com.belvetec.ang.account.BillingOrder
import com.belvetec.ang.account.BillingPaymentState
import com.belvetec.ang.account.BillingPaymentStateMapper
import com.belvetec.ang.account.BillingPendingStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountBillingViewModel : ViewModel() {

    /**
     * Starts with a default state, so value is non-null in practice, though readers still fall
     * back to a fresh default with ?:.
     */
    private val mutableState = MutableLiveData(AccountBillingUiState())
    val state: LiveData<AccountBillingUiState> = mutableState

    /**
     * checkoutJob is shared by submitCheckout, cancelPendingOrder and renewPendingPaymentUrl, so
     * only one create, renew or cancel request is in flight at a time. An active fulfillmentJob
     * also stops polling from starting.
     */
    private var catalogJob: Job? = null
    private var checkoutJob: Job? = null
    private var pollingJob: Job? = null
    private var fulfillmentJob: Job? = null
    /**
     * Null means no session is attached; every action that calls the server returns early while it
     * is null.
     */
    private var accessToken: String? = null
    /**
     * Set by onResumed and onPaused; automatic polling starts only while this is true, unless the
     * poll is forced.
     */
    private var resumed = false

    /**
     * An invalid token is ignored. Attaching the same token again keeps the state, but still loads
     * the catalog if it is missing and restarts polling when resumed.
     */
    fun attachSession(token: String) {
        if (!AccountCredentialRules.isValidAccessToken(token)) {
            return
        }
        // Compared before the assignment below, so a new token is detected even when a previous
        // one was set.
        val changedSession = accessToken != token
        accessToken = token
        if (changedSession) {
            // Restores the stored attempt and order for this token. Only the stored reference, URL
            // and expiry are used; status and fulfillment status are set to "pending" and
            // amountRub to 0 until a poll returns the real order.
            val attempt = BillingPendingStore.loadAttempt(token)
            val pendingOrder = BillingPendingStore.loadOrder(token)?.let {
                BillingOrder(
                    opaqueRef = it.opaqueRef,
                    status = "pending",
                    fulfillmentStatus = "pending",
                    amountRub = 0,
                    paymentUrl = it.paymentUrl,
                    expiresAtEpochSeconds = it.paymentUrlExpiresAtEpochSeconds
                )
            }
            // Overwrites the selection even when nothing was stored, so a new session does not
            // carry over the previous session's choices. It also clears any URL still waiting to
            // be opened.
            updateState {
                it.copy(
                    selectedPlanId = attempt?.planId,
                    selectedSubscriptionType = attempt?.subscriptionType,
                    selectedPaymentMethod = attempt?.paymentMethod,
                    order = pendingOrder,
                    paymentUrlToOpen = null
                )
            }
        }
        // A reload is forced only for a new session; the same session with a loaded catalog skips
        // the request.
        if (changedSession || mutableState.value?.catalog == null) {
            loadCatalog(force = changedSession)
        }
        if (resumed) {
            startPollingIfNeeded()
        }
    }

    /**
     * Cancels all four jobs, so none of their coroutines resumes after the session is gone. The
     * running coroutines also hold the old token, so a result that arrived late could not be
     * applied to a new session.
     */
    fun detachSession(clearPendingOrder: Boolean) {
        accessToken = null
        catalogJob?.cancel()
        checkoutJob?.cancel()
        pollingJob?.cancel()
        fulfillmentJob?.cancel()
        if (clearPendingOrder) {
            BillingPendingStore.clearAll()
        }
        // The UI state is always reset. Stored pending data is removed only when asked, so an
        // unfinished payment can be restored for the same token. The subscription-changed
        // generation carries on: the screen acts only on a generation past the last it handled.
        mutableState.value = AccountBillingUiState(
            subscriptionChangedGeneration = mutableState.value?.subscriptionChangedGeneration ?: 0L
        )
    }

    /**
     * Starts a poll straight away if a pending order exists, whether in the state or in the store.
     */
    fun onResumed() {
        resumed = true
        startPollingIfNeeded()
    }

    /**
     * Only polling is stopped here; checkout, cancel and subscription sync requests keep running
     * while paused.
     */
    fun onPaused() {
        resumed = false
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Called when the user returns from the payment page, so the order status is fetched at once
     * instead of waiting for the next poll.
     */
    fun onPaymentReturn() {
        if (accessToken != null) {
            refreshPendingOrder()
        }
    }

    /**
     * With force false, an existing catalog is kept. A reload requested while another is still
     * running is dropped, even when forced.
     */
    fun loadCatalog(force: Boolean = true) {
        val token = accessToken ?: return
        if (!force && mutableState.value?.catalog != null) {
            return
        }
        if (catalogJob?.isActive == true) {
            return
        }
        updateState {
            it.copy(
                catalogLoading = true,
                notice = BillingUiNotice.NONE
            )
        }
        // The launched coroutine keeps the token captured above, so a later session change does
        // not alter this request.
        catalogJob = viewModelScope.launch {
            try {
                val catalog = AccountApiClient.getBillingCatalog(token)
                val current = mutableState.value ?: AccountBillingUiState()
                // Picks the plan in this order: the current selection if it is still in the
                // catalog, then the plan of the current subscription, then the first plan. For
                // example, if selected plan 7 was removed and the subscription is on plan 3, plan
                // 3 is chosen.
                val plan = catalog.plans.firstOrNull { it.id == current.selectedPlanId }
                    ?: catalog.currentSubscription?.planId?.let { currentPlanId ->
                        catalog.plans.firstOrNull { it.id == currentPlanId }
                    }
                    ?: catalog.plans.firstOrNull()
                // The tariff is searched only within the plan just resolved, in the same order:
                // selected code, then the subscription's type, then the plan's first tariff. It is
                // null when the plan is null or has no tariffs.
                val tariff = plan?.tariffs?.firstOrNull { it.code == current.selectedSubscriptionType }
                    ?: catalog.currentSubscription?.subscriptionType?.let { currentType ->
                        plan?.tariffs?.firstOrNull { it.code == currentType }
                    }
                    ?: plan?.tariffs?.firstOrNull()
                // Keeps the selected method if the catalog still offers it, else the method coded
                // "sbp", else the first listed.
                val paymentMethod = catalog.paymentMethods.firstOrNull { it.code == current.selectedPaymentMethod }
                    ?: catalog.paymentMethods.firstOrNull { it.code == "sbp" }
                    ?: catalog.paymentMethods.firstOrNull()
                updateState {
                    it.copy(
                        catalog = catalog,
                        selectedPlanId = plan?.id,
                        selectedSubscriptionType = tariff?.code,
                        selectedPaymentMethod = paymentMethod?.code,
                        catalogLoading = false,
                        notice = if (catalog.paymentsEnabled) {
                            BillingUiNotice.NONE
                        } else {
                            BillingUiNotice.PAYMENTS_UNAVAILABLE
                        }
                    )
                }
            } catch (cause: AccountApiException) {
                // Only AccountApiException is handled here; the old catalog and selection stay in
                // the state.
                updateState {
                    it.copy(
                        catalogLoading = false,
                        notice = BillingUiNotice.CATALOG_UNAVAILABLE
                    )
                }
            }
        }
    }

    /**
     * An unknown plan id, or a missing catalog, is ignored. The current tariff code is kept if the
     * new plan offers it; otherwise the plan's first tariff is used. For example, "year" stays
     * selected when switching to a plan that also has "year".
     */
    fun selectPlan(planId: Int) {
        val current = mutableState.value ?: return
        val catalog = current.catalog ?: return
        val selectedPlan = catalog.plans.firstOrNull { it.id == planId } ?: return
        val selectedTariff = selectedPlan.tariffs.firstOrNull {
            it.code == current.selectedSubscriptionType
        } ?: selectedPlan.tariffs.firstOrNull()
        updateState {
            it.copy(
                selectedPlanId = selectedPlan.id,
                selectedSubscriptionType = selectedTariff?.code,
                notice = BillingUiNotice.NONE
            )
        }
    }

    /**
     * Accepts only a code offered by the currently selected plan; any other code, or no selected
     * plan, leaves the state unchanged.
     */
    fun selectSubscriptionType(code: String) {
        val current = mutableState.value ?: return
        val plan = current.catalog?.plans?.firstOrNull { it.id == current.selectedPlanId } ?: return
        if (plan.tariffs.none { it.code == code }) {
            return
        }
        updateState {
            it.copy(
                selectedSubscriptionType = code,
                notice = BillingUiNotice.NONE
            )
        }
    }

    fun selectPaymentMethod(code: String) {
        val current = mutableState.value ?: return
        // The check is against != false so that it returns both when the catalog is null (null !=
        // false) and when the code is not offered (true != false).
        if (current.catalog?.paymentMethods?.none { it.code == code } != false) {
            return
        }
        updateState {
            it.copy(
                selectedPaymentMethod = code,
                notice = BillingUiNotice.NONE
            )
        }
    }

    /**
     * The checkoutSubmitting flag and the active-job check together stop a double tap from
     * creating two orders.
     */
    fun submitCheckout() {
        val token = accessToken ?: return
        val current = mutableState.value ?: return
        if (current.checkoutSubmitting || checkoutJob?.isActive == true) {
            return
        }

        // An existing order comes before any new checkout: a fulfilled one only triggers the sync,
        // and any in-progress or unknown one is reopened, not replaced.
        current.order?.let { order ->
            when (BillingPaymentStateMapper.from(order)) {
                BillingPaymentState.FULFILLED -> {
                    synchronizeFulfilledSubscription(order)
                    return
                }

                BillingPaymentState.FAILED -> {
                    // Create a fresh selected-order checkout below.
                }

                BillingPaymentState.PENDING,
                BillingPaymentState.PAID,
                BillingPaymentState.SYNCING,
                BillingPaymentState.UNKNOWN -> {
                    requestPaymentUrlReopen()
                    return
                }
            }
        }

        val selectedPlan = current.catalog?.plans
            ?.firstOrNull { it.id == current.selectedPlanId }
        val selectedTariff = selectedPlan?.tariffs
            ?.firstOrNull { it.code == current.selectedSubscriptionType }
        val selectedMethod = current.catalog?.paymentMethods
            ?.firstOrNull { it.code == current.selectedPaymentMethod }
        // A missing plan, tariff or method produces the same PAYMENTS_UNAVAILABLE notice as
        // disabled payments.
        if (current.catalog?.paymentsEnabled != true ||
            selectedPlan == null ||
            selectedTariff == null ||
            selectedMethod == null
        ) {
            updateState { it.copy(notice = BillingUiNotice.PAYMENTS_UNAVAILABLE) }
            return
        }

        // The request below is built from the attempt's fields and key, not from the selection.
        // The one request object, with its idempotency key, is reused on every conflict retry.
        val attempt = BillingPendingStore.beginOrResumeAttempt(
            planId = selectedPlan.id,
            subscriptionType = selectedTariff.code,
            paymentMethod = selectedMethod.code,
            accessToken = token
        )
        // Set before the launch, so a second call returns at the guard above even before the
        // coroutine starts.
        updateState {
            it.copy(
                checkoutSubmitting = true,
                notice = BillingUiNotice.NONE
            )
        }
        checkoutJob = viewModelScope.launch {
            try {
                val order = createCheckoutWithConflictRetry(
                    token = token,
                    request = BillingCheckoutRequest(
                        planId = attempt.planId,
                        subscriptionType = attempt.subscriptionType,
                        paymentMethod = attempt.paymentMethod,
                        idempotencyKey = attempt.idempotencyKey
                    )
                )
                // requestBrowserLaunch is true, so the new order's payment URL is published for
                // the UI to open.
                handleOrder(order = order, requestBrowserLaunch = true)
            } catch (cause: Exception) {
                // Rethrown so that cancelling the job, from detachSession or when the ViewModel is
                // cleared, is not shown as a checkout failure. Any other exception, including ones
                // from handleOrder, becomes CHECKOUT_UNAVAILABLE.
                if (cause is CancellationException) {
                    throw cause
                }
                updateState {
                    it.copy(
                        checkoutSubmitting = false,
                        notice = BillingUiNotice.CHECKOUT_UNAVAILABLE
                    )
                }
            }
        }
    }

    /**
     * Falls back to the stored order when the state has none. A missing or non-pending order is
     * never reopened; it is refreshed from the server instead.
     */
    fun requestPaymentUrlReopen() {
        val token = accessToken ?: return
        val current = mutableState.value
        val order = current?.order
            ?: BillingPendingStore.loadOrder(token)?.let {
                BillingOrder(
                    opaqueRef = it.opaqueRef,
                    status = "pending",
                    fulfillmentStatus = "pending",
                    amountRub = 0,
                    paymentUrl = it.paymentUrl,
                    expiresAtEpochSeconds = it.paymentUrlExpiresAtEpochSeconds
                )
            }
        if (order == null) {
            refreshPendingOrder()
            return
        }
        if (BillingPaymentStateMapper.from(order) != BillingPaymentState.PENDING) {
            refreshPendingOrder()
            return
        }
        // When the policy asks for a new URL, the checkout is renewed with the stored idempotency
        // key; otherwise the existing URL is published.
        if (BillingCheckoutRecoveryPolicy.shouldRenewPaymentUrl(
                paymentUrl = order.paymentUrl,
                expiresAtEpochSeconds = order.expiresAtEpochSeconds,
                nowEpochSeconds = System.currentTimeMillis() / 1000L
            )
        ) {
            renewPendingPaymentUrl(order)
            return
        }

        // The UI opens this value and must then call consumePaymentUrl; LiveData hands its latest
        // value to each new observer, so the URL would open again after a re-subscribe.
        updateState {
            it.copy(
                paymentUrlToOpen = order.paymentUrl
            )
        }
    }

    fun consumePaymentUrl() {
        updateState { it.copy(paymentUrlToOpen = null) }
    }

    /**
     * Drops the pending URL so the UI does not keep retrying a launch that has already failed.
     */
    fun reportBrowserUnavailable() {
        updateState {
            it.copy(
                notice = BillingUiNotice.BROWSER_UNAVAILABLE,
                paymentUrlToOpen = null
            )
        }
    }

    /**
     * Restarts the poll schedule from its zero delay. It also polls while paused, but still does
     * nothing while a subscription sync is running.
     */
    fun refreshPendingOrder() {
        pollingJob?.cancel()
        pollingJob = null
        startPollingIfNeeded(forcePolling = true)
    }

    /**
     * Only a pending order can be cancelled; for any other state the order is refreshed instead.
     */
    fun cancelPendingOrder() {
        val token = accessToken ?: return
        val current = mutableState.value ?: return
        val pendingOrder = current.order ?: return
        if (BillingPaymentStateMapper.from(pendingOrder) != BillingPaymentState.PENDING) {
            refreshPendingOrder()
            return
        }
        if (checkoutJob?.isActive == true) {
            return
        }

        // Polling is stopped first so that a poll result cannot overwrite the state while the
        // cancel request is in flight.
        pollingJob?.cancel()
        pollingJob = null
        updateState {
            it.copy(
                checkoutSubmitting = true,
                notice = BillingUiNotice.NONE
            )
        }
        checkoutJob = viewModelScope.launch {
            try {
                val order = AccountApiClient.cancelBillingOrder(
                    accessToken = token,
                    opaqueRef = pendingOrder.opaqueRef
                )
                // Both "cancelled" and "failed", in any letter case, count as a successful cancel.
                // Any other status, such as the order having been paid meanwhile, is handled like
                // a poll result without opening the browser.
                if (order.status.equals("cancelled", ignoreCase = true) ||
                    order.status.equals("failed", ignoreCase = true)
                ) {
                    BillingPendingStore.clearAll()
                    updateState {
                        it.copy(
                            order = null,
                            checkoutSubmitting = false,
                            notice = BillingUiNotice.PAYMENT_CANCELLED,
                            paymentUrlToOpen = null
                        )
                    }
                } else {
                    handleOrder(order = order, requestBrowserLaunch = false)
                }
            } catch (cause: Exception) {
                if (cause is CancellationException) {
                    throw cause
                }
                updateState {
                    it.copy(
                        checkoutSubmitting = false,
                        notice = BillingUiNotice.CANCEL_UNAVAILABLE
                    )
                }
                // Cancelling stopped polling, so it is restarted immediately, but only when the
                // screen is resumed.
                if (resumed) {
                    startPollingIfNeeded(forcePolling = true)
                }
            }
        }
    }

    /**
     * Renewal needs the stored attempt because its idempotency key must match the original
     * checkout; without it, no request is sent.
     */
    private fun renewPendingPaymentUrl(currentOrder: BillingOrder) {
        val token = accessToken ?: return
        if (checkoutJob?.isActive == true) {
            return
        }
        val attempt = BillingPendingStore.loadAttempt(token)
        if (attempt == null) {
            updateState { it.copy(notice = BillingUiNotice.CHECKOUT_UNAVAILABLE) }
            return
        }

        updateState {
            it.copy(
                checkoutSubmitting = true,
                notice = BillingUiNotice.NONE
            )
        }
        checkoutJob = viewModelScope.launch {
            try {
                val order = createCheckoutWithConflictRetry(
                    token = token,
                    request = BillingCheckoutRequest(
                        planId = attempt.planId,
                        subscriptionType = attempt.subscriptionType,
                        paymentMethod = attempt.paymentMethod,
                        idempotencyKey = attempt.idempotencyKey
                    )
                )
                // A different reference means the server created a separate order. The error is
                // caught below as CHECKOUT_UNAVAILABLE, and the current order stays in the state.
                if (order.opaqueRef != currentOrder.opaqueRef) {
                    error("Idempotent checkout returned a different order")
                }
                handleOrder(order = order, requestBrowserLaunch = true)
            } catch (cause: Exception) {
                if (cause is CancellationException) {
                    throw cause
                }
                updateState {
                    it.copy(
                        checkoutSubmitting = false,
                        notice = BillingUiNotice.CHECKOUT_UNAVAILABLE
                    )
                }
            }
        }
    }

    /**
     * Only HTTP 409 Conflict is retried. The server is called at most three times, waiting 1 s
     * after the first conflict and 2 s after the second; a third conflict, or any other error, is
     * thrown to the caller.
     */
    private suspend fun createCheckoutWithConflictRetry(
        token: String,
        request: BillingCheckoutRequest
    ): BillingOrder {
        var lastConflict: AccountApiException? = null
        for (attempt in 0 until 3) {
            try {
                return AccountApiClient.createBillingCheckout(token, request)
            } catch (cause: AccountApiException) {
                if (cause.statusCode == 409 && attempt < 2) {
                    lastConflict = cause
                    delay((attempt + 1) * 1_000L)
                    continue
                }
                throw cause
            }
        }
        throw lastConflict ?: IllegalStateException("Checkout retry failed")
    }

    /**
     * Checks run in this order: token, a pending order from the state or the store, resumed or
     * forced, no active poll, and no active sync. A failed order is not polled, and a fulfilled
     * one goes straight to the sync.
     */
    private fun startPollingIfNeeded(forcePolling: Boolean = false) {
        val token = accessToken ?: return
        val pendingOrder = mutableState.value?.order
            ?: BillingPendingStore.loadOrder(token)?.let {
                BillingOrder(
                    opaqueRef = it.opaqueRef,
                    status = "pending",
                    fulfillmentStatus = "pending",
                    amountRub = 0,
                    paymentUrl = it.paymentUrl,
                    expiresAtEpochSeconds = it.paymentUrlExpiresAtEpochSeconds
                )
            }
            ?: return
        if (!forcePolling && !resumed) {
            return
        }
        if (pollingJob?.isActive == true) {
            return
        }

        if (fulfillmentJob?.isActive == true) {
            return
        }

        if (BillingPaymentStateMapper.from(pendingOrder) == BillingPaymentState.FAILED) {
            return
        }
        if (BillingPaymentStateMapper.from(pendingOrder) == BillingPaymentState.FULFILLED) {
            synchronizeFulfilledSubscription(pendingOrder)
            return
        }

        // Fetches the order once per delay in the schedule, then stops. Further polling needs
        // another trigger such as onResumed, onPaymentReturn or refreshPendingOrder.
        pollingJob = viewModelScope.launch {
            for (delayMillis in POLL_DELAYS_MILLIS) {
                if (delayMillis > 0L) {
                    delay(delayMillis)
                }

                try {
                    val refreshedOrder = AccountApiClient.getBillingOrder(
                        accessToken = token,
                        opaqueRef = pendingOrder.opaqueRef
                    )
                    // Each result updates the state and the store. Only FAILED and FULFILLED end
                    // the loop early; PAID and SYNCING keep polling.
                    handleOrder(order = refreshedOrder, requestBrowserLaunch = false)
                    val paymentState = BillingPaymentStateMapper.from(refreshedOrder)
                    if (paymentState == BillingPaymentState.FAILED ||
                        paymentState == BillingPaymentState.FULFILLED
                    ) {
                        break
                    }
                } catch (cause: AccountApiException) {
                    val statusCode = cause.statusCode
                    if (statusCode == 401 || statusCode == 403 || statusCode == 404) {
                        if (statusCode == 404) {
                            BillingPendingStore.clearAll()
                            updateState {
                                it.copy(
                                    order = null,
                                    notice = BillingUiNotice.ORDER_STATUS_UNAVAILABLE
                                )
                            }
                        } else {
                            updateState { it.copy(notice = BillingUiNotice.ORDER_STATUS_UNAVAILABLE) }
                        }
                        break
                    }
                    updateState { it.copy(notice = BillingUiNotice.ORDER_STATUS_UNAVAILABLE) }
                }
            }
        }
    }

    /**
     * Does nothing without a session, so a response that arrives after detachSession is dropped.
     */
    private fun handleOrder(order: BillingOrder, requestBrowserLaunch: Boolean) {
        val token = accessToken ?: return
        val current = mutableState.value
        val previousOrder = current?.order
        val previousPending = BillingPendingStore.loadOrder(token)
        // A response without a URL or expiry keeps the values from the current state, and then
        // from the store. For example, a poll result with a null paymentUrl still leaves the old
        // URL available to reopen.
        val resolvedOrder = order.copy(
            paymentUrl = order.paymentUrl
                ?: previousOrder?.paymentUrl
                ?: previousPending?.paymentUrl,
            expiresAtEpochSeconds = order.expiresAtEpochSeconds
                ?: previousOrder?.expiresAtEpochSeconds
                ?: previousPending?.paymentUrlExpiresAtEpochSeconds
        )
        val paymentState = BillingPaymentStateMapper.from(resolvedOrder)
        when (paymentState) {
            // A failed order wipes the stored pending data; every other state saves the merged
            // order under this token.
            BillingPaymentState.FAILED -> BillingPendingStore.clearAll()
            else -> BillingPendingStore.saveOrder(resolvedOrder, token)
        }
        updateState {
            it.copy(
                order = resolvedOrder,
                checkoutSubmitting = false,
                notice = if (
                    resolvedOrder.status.equals("paid", ignoreCase = true) &&
                    resolvedOrder.fulfillmentStatus.equals("failed", ignoreCase = true)
                ) {
                    BillingUiNotice.SUBSCRIPTION_SYNC_FAILED
                } else {
                    noticeFor(paymentState)
                },
                paymentUrlToOpen = if (requestBrowserLaunch) resolvedOrder.paymentUrl else it.paymentUrlToOpen
            )
        }
        if (paymentState == BillingPaymentState.FULFILLED) {
            synchronizeFulfilledSubscription(resolvedOrder)
        }
    }

    /**
     * The active-job guard means repeated FULFILLED results from polls or taps start a single
     * sync.
     */
    private fun synchronizeFulfilledSubscription(order: BillingOrder) {
        if (fulfillmentJob?.isActive == true) {
            return
        }

        updateState {
            it.copy(
                localSubscriptionSyncing = true,
                notice = BillingUiNotice.ACCESS_SYNCING
            )
        }
        fulfillmentJob = viewModelScope.launch {
            // Runs on the IO dispatcher. Any thrown exception becomes null through getOrNull and
            // is treated as zero successes.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    AccountSubscriptionSynchronizer.updateManagedSubscription()
                }
            }.getOrNull()
            // On failure the order and the stored data are kept, so a later submitCheckout on the
            // fulfilled order runs the sync again.
            if ((result?.successCount ?: 0) <= 0) {
                updateState {
                    it.copy(
                        localSubscriptionSyncing = false,
                        notice = BillingUiNotice.SUBSCRIPTION_SYNC_FAILED
                    )
                }
                return@launch
            }

            val expiresAt = order.subscriptionExpiresAtEpochSeconds
            if (expiresAt != null) {
                // A failure to save the expiry is ignored; the sync already succeeded.
                withContext(Dispatchers.IO) {
                    runCatching {
                        AccountSessionStore.updateSubscriptionExpiry(expiresAt)
                    }
                }
            }
            // The generation increase is what tells the screen that the subscription changed; the
            // finished order is dropped from both the store and the state.
            BillingPendingStore.clearAll()
            updateState {
                it.copy(
                    order = null,
                    localSubscriptionSyncing = false,
                    notice = BillingUiNotice.PAYMENT_FULFILLED,
                    paymentUrlToOpen = null,
                    subscriptionChangedGeneration = it.subscriptionChangedGeneration + 1L
                )
            }
        }
    }

    private fun noticeFor(paymentState: BillingPaymentState): BillingUiNotice =
        when (paymentState) {
            BillingPaymentState.PENDING -> BillingUiNotice.PAYMENT_PENDING
            BillingPaymentState.FAILED -> BillingUiNotice.PAYMENT_FAILED
            BillingPaymentState.PAID -> BillingUiNotice.PAYMENT_RECEIVED
            // FULFILLED shows the syncing notice because handleOrder starts the local sync right
            // after setting it.
            BillingPaymentState.FULFILLED -> BillingUiNotice.ACCESS_SYNCING
            BillingPaymentState.SYNCING -> BillingUiNotice.ACCESS_SYNCING
            BillingPaymentState.UNKNOWN -> BillingUiNotice.ORDER_STATUS_UNAVAILABLE
        }

    /**
     * LiveData.setValue must be called on the main thread. The coroutines here run in
     * viewModelScope, whose default dispatcher is the main one, and switch to IO only inside
     * withContext blocks, so their updates happen on the main thread.
     */
    private fun updateState(transform: (AccountBillingUiState) -> AccountBillingUiState) {
        mutableState.value = transform(mutableState.value ?: AccountBillingUiState())
    }

    companion object {
        /**
         * Six fetches at about 0, 2, 6, 14, 29 and 59 seconds after polling starts, not counting
         * request time.
         */
        private val POLL_DELAYS_MILLIS = longArrayOf(0, 2_000, 4_000, 8_000, 15_000, 30_000)
    }
}
