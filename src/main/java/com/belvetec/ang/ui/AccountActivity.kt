/*
 * Drives one screen through three layouts: a login form, a registration form, and a signed-in
 * session view with optional billing. renderSession picks among them from currentAccountSession
 * and registrationMode. Button handlers check their input, call setBusy(true), and launch
 * coroutines that read AccountSessionRepository or run the subscription update on Dispatchers.IO,
 * then render on the main thread. Billing comes from AccountBillingViewModel's LiveData; each
 * emission redraws the billing widgets, opens any pending payment URL, and reloads the service
 * when the change generation rises. Every visibility change ends in refreshDpadNavigation, which
 * rebuilds one linear D-pad focus chain after layout.
 */
package com.belvetec.ang.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.belvetec.ang.R
import com.belvetec.ang.account.AccountAccessBlockReason
import com.belvetec.ang.account.AccountAccessPolicy
import com.belvetec.ang.account.AccountApiException
import com.belvetec.ang.account.AccountRegistrationResult
import com.belvetec.ang.account.AccountRegistrationRules
import com.belvetec.ang.account.AccountSession
import com.belvetec.ang.account.AccountSessionRepository
import com.belvetec.ang.account.AccountSubscriptionSynchronizer
import com.belvetec.ang.account.AccountSubscriptionTransitionPolicy
import com.belvetec.ang.account.AccountTrafficDisplayMapper
import com.belvetec.ang.account.BillingFeatureGate
import com.belvetec.ang.account.BillingPaymentState
import com.belvetec.ang.account.BillingPaymentStateMapper
import com.belvetec.ang.account.BillingPaymentUrlPolicy
import com.belvetec.ang.account.BillingReturnUrlPolicy
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.databinding.ActivityAccountBinding
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.viewmodel.AccountBillingUiState
import com.belvetec.ang.viewmodel.AccountBillingViewModel
import com.belvetec.ang.viewmodel.BillingUiNotice
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Account sign-in, registration and billing screen. */
class AccountActivity : BaseActivity() {
    /**
     * Inflated on first access. The binding.root passed in onCreate is that first access, so every
     * later use shares the same view tree that was set as content.
     */
    internal val binding by lazy { ActivityAccountBinding.inflate(layoutInflater) }
    /**
     * viewModels() scopes the ViewModel to this activity, so its state outlives a rotation. That
     * is why onCreate can read the generation it already reached before observing.
     */
    private val billingViewModel: AccountBillingViewModel by viewModels()
    /**
     * Read once per activity instance. Every billing branch below checks this field rather than
     * asking the gate again: container visibility, attachSession, onResumed/onPaused and payment
     * return handling.
     */
    private val billingEnabled = BillingFeatureGate.isEnabled("Website")
    /**
     * Written only by renderSession. Null means one of the forms is showing; renderBilling and
     * preferredAccountFocus branch on it.
     */
    internal var currentAccountSession: AccountSession? = null
    /**
     * While there is no session, true shows the registration form instead of the login form. It is
     * ignored once a session exists, and it survives recreation through STATE_REGISTRATION_MODE.
     */
    internal var registrationMode = false
    /**
     * Raised by renderBilling around its widget updates. The period, tariff and payment-method
     * listeners return early while it is true, so programmatic setText and check calls are not
     * sent back to the ViewModel as user choices.
     */
    private var renderingBilling = false
    /**
     * The email and request id of the last registration submitted. Both are saved with the
     * instance state, so resubmitting the same email after a rotation reuses the same id.
     */
    internal var pendingRegistrationEmail: String? = null
    internal var pendingRegistrationRequestId: String? = null
    /**
     * Credentials from a finished registration, held only while the credentials panel shows them.
     * clearGeneratedCredentials and onDestroy reset both to null, which turns the copy buttons
     * into no-ops.
     */
    private var generatedLogin: String? = null
    private var generatedPassword: String? = null
    /**
     * Highest subscriptionChangedGeneration this activity has already acted on. The observer
     * reloads the service only for a strictly larger value.
     */
    private var lastSubscriptionChangedGeneration = 0L
    /**
     * Id of the view focused when setBusy(true) ran outside touch mode. setBusy(false) uses it to
     * restore focus and then resets it to NO_ID.
     */
    private var dpadFocusBeforeBusyId = View.NO_ID
    /**
     * The views whose nextFocus ids the last D-pad pass wrote. The next pass resets them before
     * linking a possibly different set, so a view hidden since then keeps no stale links.
     */
    private var linkedDpadViews: List<View> = emptyList()
    /**
     * Toolbar back button found and configured by toolbarBackFocusView. It is reused while still
     * attached to the window.
     */
    private var cachedToolbarBackFocusView: View? = null
    /**
     * Bumped on every refreshDpadNavigation call and in onDestroy. A posted pass runs only if its
     * captured number still matches, so several calls in one frame apply only the last one.
     */
    private var dpadNavigationGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(
            binding.root,
            true,
            getString(R.string.account_title)
        )
        binding.btnAccountLogin.setOnClickListener { submitLogin() }
        binding.btnShowRegistration.setOnClickListener { showRegistrationForm() }
        binding.btnBackToLogin.setOnClickListener { showLoginForm() }
        binding.btnAccountRegister.setOnClickListener { submitRegistration() }
        // The Done key on the password field submits the same way the button does. Returning false
        // for any other action leaves it to the input method.
        binding.etAccountPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitLogin()
                true
            } else {
                false
            }
        }
        binding.btnAccountSync.setOnClickListener { synchronizeCurrentSession() }
        binding.btnAccountLogout.setOnClickListener { logout() }
        // The billing buttons forward straight to the ViewModel; their outcome comes back through
        // the state observer below.
        binding.btnBillingPay.setOnClickListener { billingViewModel.submitCheckout() }
        binding.btnBillingReopen.setOnClickListener { billingViewModel.requestPaymentUrlReopen() }
        binding.btnBillingCancel.setOnClickListener { billingViewModel.cancelPendingOrder() }
        // One button serves two roles. With an order present it rechecks that order; otherwise it
        // reloads the catalog. renderBilling sets the matching label.
        binding.btnBillingRefresh.setOnClickListener {
            if (billingViewModel.state.value?.order != null) {
                billingViewModel.refreshPendingOrder()
            } else {
                billingViewModel.loadCatalog()
            }
        }
        // The position indexes catalog.plans in the same order renderBilling used to build the
        // adapter labels, so position 2 selects the third plan's id. If the catalog shrank in
        // between, getOrNull drops the click.
        binding.dropdownBillingPeriod.setOnItemClickListener { _, _, position, _ ->
            if (renderingBilling) return@setOnItemClickListener
            val state = billingViewModel.state.value ?: return@setOnItemClickListener
            state.catalog?.plans?.getOrNull(position)?.let { plan ->
                billingViewModel.selectPlan(plan.id)
            }
        }
        // Positions index the tariffs of the plan matching selectedPlanId, the same list
        // renderBilling built the adapter from. With no matching plan, nothing is selected.
        binding.dropdownBillingTariff.setOnItemClickListener { _, _, position, _ ->
            if (renderingBilling) return@setOnItemClickListener
            val state = billingViewModel.state.value ?: return@setOnItemClickListener
            state.catalog?.plans?.firstOrNull { it.id == state.selectedPlanId }
                ?.tariffs?.getOrNull(position)?.let { tariff ->
                    billingViewModel.selectSubscriptionType(tariff.code)
                }
        }
        // Only the two radio ids map to a method. Any other id, including the NO_ID a cleared
        // group reports, selects nothing.
        binding.radioGroupBillingMethod.setOnCheckedChangeListener { _, checkedId ->
            if (renderingBilling) return@setOnCheckedChangeListener
            when (checkedId) {
                R.id.radio_billing_sbp -> billingViewModel.selectPaymentMethod("sbp")
                R.id.radio_billing_card -> billingViewModel.selectPaymentMethod("card")
            }
        }
        // Copying works only while credentials are held, because the null check makes the click do
        // nothing after they are cleared.
        binding.btnCopyGeneratedLogin.setOnClickListener {
            generatedLogin?.let { copySensitiveText(getString(R.string.account_generated_login_label), it) }
        }
        binding.btnCopyGeneratedPassword.setOnClickListener {
            generatedPassword?.let {
                copySensitiveText(getString(R.string.account_generated_password_label), it)
            }
        }
        binding.btnDismissGeneratedCredentials.setOnClickListener { clearGeneratedCredentials() }
        // Done on the email field submits the registration, mirroring the register button.
        binding.etAccountRegistrationEmail.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitRegistration()
                true
            } else {
                false
            }
        }
        // Only content views get this listener. The toolbar back button gets its own, narrower one
        // in toolbarBackFocusView.
        accountContentFocusCandidates().forEach { view ->
            view.setOnKeyListener { focused, keyCode, event ->
                handleAccountDpad(focused, keyCode, event)
            }
        }
        // Saved state wins over the launch extra. After a rotation the screen keeps the form the
        // user switched to, not the one the intent asked for; onSaveInstanceState always writes
        // this key.
        registrationMode = savedInstanceState?.getBoolean(STATE_REGISTRATION_MODE)
            ?: intent.getBooleanExtra(EXTRA_START_REGISTRATION, false)
        // Restores the pending registration so submitRegistration can reuse its request id after
        // recreation.
        pendingRegistrationEmail = savedInstanceState?.getString(STATE_REGISTRATION_EMAIL)
        pendingRegistrationRequestId = savedInstanceState?.getString(STATE_REGISTRATION_REQUEST_ID)
        // The generated credential texts are not focus stops; the copy buttons beside them are.
        binding.tvGeneratedLogin.isFocusable = false
        binding.tvGeneratedPassword.isFocusable = false
        // Shows only the form for the current mode, with session and billing hidden, until the
        // repository read below finishes.
        renderPendingSessionLayout()
        // A recreated screen starts from the generation the ViewModel already reached, so a
        // rotation does not report the change and reload the service again.
        lastSubscriptionChangedGeneration = billingViewModel.state.value?.subscriptionChangedGeneration ?: 0L
        // LiveData replays its current value when the observer starts, so a recreated screen
        // redraws billing at once. openPaymentUrl consumes the URL only after a successful launch.
        billingViewModel.state.observe(this) { state ->
            renderBilling(state)
            state.paymentUrlToOpen?.let(::openPaymentUrl)
            // Example: the restored generation is 3 and an emission carries 4. The field becomes
            // 4, the service reloads and the session is reread. A later emission still carrying 4
            // does nothing.
            if (state.subscriptionChangedGeneration > lastSubscriptionChangedGeneration) {
                lastSubscriptionChangedGeneration = state.subscriptionChangedGeneration
                lifecycleScope.launch {
                    markSubscriptionChanged()
                    // The session is reread after the change so the expiry and traffic shown match
                    // the new subscription.
                    renderSession(withContext(Dispatchers.IO) { AccountSessionRepository.currentSession() })
                }
            }
        }
        // Initial load: the stored session is read off the main thread and rendered, which
        // attaches it to billing, and only then is the launch URI checked for a payment return.
        lifecycleScope.launch {
            renderSession(withContext(Dispatchers.IO) { AccountSessionRepository.currentSession() })
            handlePaymentReturn(intent?.data)
        }
    }

    private fun showRegistrationForm() {
        registrationMode = true
        binding.layoutAccountRegistrationEmail.error = null
        val suggestedEmail = binding.etAccountLogin.text?.toString().orEmpty().trim()
        if (binding.etAccountRegistrationEmail.text.isNullOrBlank() && suggestedEmail.contains('@')) {
            binding.etAccountRegistrationEmail.setText(suggestedEmail)
        }
        renderSession(null)
        binding.tvAccountStatus.text = ""
        requestAccountFocus(binding.etAccountRegistrationEmail)
    }

    /**
     * Clears the registration error and the status line; renderSession(null) then shows the login
     * container because registrationMode is now false.
     */
    private fun showLoginForm() {
        registrationMode = false
        binding.layoutAccountRegistrationEmail.error = null
        renderSession(null)
        binding.tvAccountStatus.text = ""
        requestAccountFocus(binding.etAccountLogin)
    }

    /**
     * The login is trimmed but the password is used as typed. A blank value puts an error on that
     * field, focuses it and starts no request.
     */
    private fun submitLogin() {
        binding.layoutAccountLogin.error = null
        binding.layoutAccountPassword.error = null
        val login = binding.etAccountLogin.text?.toString().orEmpty().trim()
        val password = binding.etAccountPassword.text?.toString().orEmpty()
        if (login.isBlank()) {
            binding.layoutAccountLogin.error = getString(R.string.account_login_required)
            requestAccountFocus(binding.etAccountLogin)
            return
        }
        if (password.isBlank()) {
            binding.layoutAccountPassword.error = getString(R.string.account_password_required)
            requestAccountFocus(binding.etAccountPassword)
            return
        }
        // The password field is cleared before the request starts, so the value remains only in
        // the local handed to runLogin.
        binding.etAccountPassword.text?.clear()
        // setBusy(true) disables the inputs and buttons, so a second submit cannot start while
        // this one runs.
        setBusy(true)
        binding.tvAccountStatus.setText(R.string.account_signing_in)
        // runLogin stores and shows the session before the subscription update, and a failed
        // store or update ends in a status message rather than an exception.
        lifecycleScope.launch { runLogin(login, password) }
    }

    /**
     * The email is normalized before validation. That normalized form is what gets compared with
     * pendingRegistrationEmail and submitted.
     */
    private fun submitRegistration() {
        binding.layoutAccountRegistrationEmail.error = null
        val email = AccountRegistrationRules.normalizeEmail(
            binding.etAccountRegistrationEmail.text?.toString().orEmpty()
        )
        if (!AccountRegistrationRules.isValidEmail(email)) {
            binding.layoutAccountRegistrationEmail.error =
                getString(R.string.account_registration_email_invalid)
            requestAccountFocus(binding.etAccountRegistrationEmail)
            return
        }

        // Reuse the request id when the same email is submitted again.
        val requestId = pendingRegistrationRequestId
            ?.takeIf { pendingRegistrationEmail == email }
            ?: UUID.randomUUID().toString()
        pendingRegistrationEmail = email
        pendingRegistrationRequestId = requestId
        setBusy(true)
        binding.tvAccountStatus.setText(R.string.account_registering)
        // The new account is signed in and its subscription fetched; the pending id is cleared
        // only once the account is stored, so the next registration gets a new id.
        lifecycleScope.launch { RegistrationSubmission(this@AccountActivity, email, requestId).submit() }
    }

    /**
     * The update runs on IO. renderSynchronizationResult then rereads the session and picks the
     * status, and markSubscriptionChanged reloads the service only if the policy says the
     * subscription was replaced. Any exception gives the sync-failed status, and finally always
     * re-enables the controls.
     */
    private fun synchronizeCurrentSession() {
        setBusy(true)
        binding.tvAccountStatus.setText(R.string.account_synchronizing)
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { updateManagedSubscription() }
                renderSynchronizationResult(result)
                markSubscriptionChanged(result)
            } catch (_: Exception) {
                binding.tvAccountStatus.setText(R.string.account_sync_failed)
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * Credentials and the billing session are dropped on the main thread before going busy. The
     * repository logout and the subscription update then run in one IO block, so the update runs
     * after the stored session is gone.
     */
    private fun logout() {
        clearGeneratedCredentials()
        billingViewModel.detachSession(true)
        setBusy(true)
        binding.tvAccountStatus.setText(R.string.account_switching_to_anonymous)
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    AccountSessionRepository.logout()
                    updateManagedSubscription()
                }
                // The login form appears whether the update worked or not; only the status text
                // and the service reload depend on successCount.
                renderSession(null)
                if (result.successCount > 0) {
                    binding.tvAccountStatus.setText(R.string.account_logout_complete)
                    markSubscriptionChanged(result)
                } else {
                    binding.tvAccountStatus.setText(R.string.account_logout_sync_failed)
                }
            } catch (_: Exception) {
                renderSession(null)
                binding.tvAccountStatus.setText(R.string.account_logout_sync_failed)
            } finally {
                // Focus goes to the login field, not the remembered view, because the session
                // buttons focused before going busy are now hidden.
                setBusy(false, binding.etAccountLogin)
            }
        }
    }

    /**
     * Blocking call. The callers in this class run it under withContext(Dispatchers.IO).
     */
    internal fun updateManagedSubscription(): SubscriptionUpdateResult =
        AccountSubscriptionSynchronizer.updateManagedSubscription()

    /**
     * Used before the stored session is known. Unlike renderSession, it leaves
     * currentAccountSession and the billing ViewModel untouched and only toggles the containers.
     */
    private fun renderPendingSessionLayout() {
        binding.accountLoginContainer.isVisible = !registrationMode
        binding.accountRegistrationContainer.isVisible = registrationMode
        binding.accountSessionContainer.isVisible = false
        binding.accountBillingContainer.isVisible = false
        binding.btnAccountLogout.isVisible = false
        binding.accountTrafficContainer.isVisible = false
        refreshDpadNavigation(currentFocus)
    }

    /**
     * Visibility follows one table. A null session with registrationMode shows registration, and
     * without it shows login. A non-null session shows the session view and logout, plus billing
     * when billingEnabled.
     */
    internal fun renderSession(session: AccountSession?) {
        // Focus is captured before the visibility changes, so refreshDpadNavigation can move to
        // the nearest visible neighbour if the focused view disappears.
        val previousFocus = currentFocus
        currentAccountSession = session
        binding.accountLoginContainer.isVisible = session == null && !registrationMode
        binding.accountRegistrationContainer.isVisible = session == null && registrationMode
        binding.accountSessionContainer.isVisible = session != null
        binding.accountBillingContainer.isVisible = billingEnabled &&
            session != null
        binding.btnAccountLogout.isVisible = session != null
        // The null path clears the session texts and detaches billing with false; logout makes its
        // own detachSession(true) call beforehand.
        if (session == null) {
            binding.tvAccountUsername.text = ""
            binding.tvAccountExpiry.text = ""
            binding.accountTrafficContainer.isVisible = false
            billingViewModel.detachSession(false)
            refreshDpadNavigation(previousFocus)
            return
        }
        // The access token is attached on every render, before any billing redraw below.
        if (billingEnabled) billingViewModel.attachSession(session.accessToken)
        binding.tvAccountUsername.text = session.username
        binding.tvAccountExpiry.text = formatSessionExpiry(session)
        binding.tvAccountExpiry.setTextColor(accountExpiryColor(session))
        renderTraffic(session)
        // renderBilling draws nothing while no session is set, and the observer fires only on new
        // values. So the current state is redrawn here once the session exists.
        billingViewModel.state.value?.let { renderBilling(it) }
        refreshDpadNavigation(previousFocus)
    }

    /**
     * The container hides when the mapper returns null. With a limit, the text shows used and
     * limit and the bar shows progressPermille; without one, the unlimited text shows and the bar
     * is hidden.
     */
    private fun renderTraffic(session: AccountSession) {
        val traffic = AccountTrafficDisplayMapper.from(session)
        binding.accountTrafficContainer.isVisible = traffic != null
        if (traffic == null) return

        val usageText = traffic.limitGigabytes?.let { limit ->
            getString(R.string.account_traffic_usage, traffic.usedGigabytes, limit)
        } ?: getString(R.string.account_traffic_unlimited, traffic.usedGigabytes)
        binding.tvAccountTraffic.text = usageText
        // The title prefix gives screen readers the context that sighted users get from the
        // heading.
        binding.tvAccountTraffic.contentDescription =
            getString(R.string.account_traffic_title) + ": " + usageText
        binding.progressAccountTraffic.progress = traffic.progressPermille
        binding.progressAccountTraffic.isVisible = traffic.limitGigabytes != null
    }

    private fun renderBilling(state: AccountBillingUiState) {
        val previousFocus = currentFocus
        val session = currentAccountSession
        // The observer can fire while no session is shown, so visibility is reset here too and the
        // method stops without touching the widgets.
        binding.accountBillingContainer.isVisible = billingEnabled && session != null
        if (!billingEnabled || session == null) {
            refreshDpadNavigation(previousFocus)
            return
        }

        // Suppresses selection listeners while the widgets are being refilled.
        renderingBilling = true
        // The finally block lowers the flag and refreshes navigation even if an adapter or string
        // call throws, so the selection listeners are never left muted.
        try {
            val catalog = state.catalog
            val plan = catalog?.plans?.firstOrNull { it.id == state.selectedPlanId }
            val tariff = plan?.tariffs?.firstOrNull {
                it.code == state.selectedSubscriptionType
            }
            val paymentState = state.order?.let(BillingPaymentStateMapper::from)
            // Example: a catalog with payments enabled and currency RUB, nothing loading,
            // submitting or syncing, and no order (paymentState null) gives true. Any listed order
            // state, such as PENDING, locks the period, tariff and method choices; FAILED and
            // CANCELLED ones are not in the set.
            val selectionEnabled = catalog?.paymentsEnabled == true &&
                catalog.currency == "RUB" &&
                !state.catalogLoading &&
                !state.checkoutSubmitting &&
                paymentState !in setOf(
                    BillingPaymentState.PENDING,
                    BillingPaymentState.PAID,
                    BillingPaymentState.SYNCING,
                    BillingPaymentState.FULFILLED,
                    BillingPaymentState.UNKNOWN
                ) &&
                !state.localSubscriptionSyncing

            // Label and plan name with duplicates removed, joined by " · ". For example, label
            // "Pro" and plan "Pro" give "Pro". When both are missing, the unknown text is shown
            // with the expiry on the next line.
            val subscription = catalog?.currentSubscription
            val currentSubscriptionText = listOfNotNull(
                subscription?.subscriptionTypeLabel,
                subscription?.planName
            )
                .distinct()
                .joinToString(" · ")
            val expiry = formatSessionExpiry(session)
            binding.tvBillingCurrentSubscription.text = if (currentSubscriptionText.isBlank()) {
                getString(R.string.account_billing_current_unknown) + "\n" + expiry
            } else {
                getString(R.string.account_billing_current, "$currentSubscriptionText · $expiry")
            }
            binding.tvBillingCurrentSubscription.setTextColor(accountExpiryColor(session))

            // The adapters are rebuilt from the catalog on each render. setText with filter false
            // shows the choice without running the autocomplete filter, which would otherwise
            // narrow the dropdown list to that text.
            val planLabels = catalog?.plans.orEmpty().map { it.name }
            binding.dropdownBillingPeriod.setAdapter(
                ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, planLabels)
            )
            binding.dropdownBillingPeriod.setText(plan?.name.orEmpty(), false)
            binding.layoutBillingPeriod.isEnabled = selectionEnabled

            // A tariff is shown as its emoji and label joined by a space, with blank parts
            // dropped, so an empty emoji yields just the label. The selected text below uses the
            // same formula so it matches an adapter item.
            val tariffLabels = plan?.tariffs.orEmpty().map {
                listOf(it.emoji, it.label).filter { part -> part.isNotBlank() }.joinToString(" ")
            }
            binding.dropdownBillingTariff.setAdapter(
                ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, tariffLabels)
            )
            binding.dropdownBillingTariff.setText(
                tariff?.let {
                    listOf(it.emoji, it.label).filter { part -> part.isNotBlank() }.joinToString(" ")
                }.orEmpty(),
                false
            )
            binding.layoutBillingTariff.isEnabled = selectionEnabled
            // Description plus a details line built from deviceLimit and trafficLimitGb, with
            // blank lines dropped. It is empty when no tariff matches.
            binding.tvBillingTariffDescription.text = tariff?.let {
                listOf(
                    it.description,
                    getString(
                        R.string.account_billing_tariff_details,
                        it.deviceLimit,
                        it.trafficLimitGb
                    )
                ).filter(String::isNotBlank).joinToString("\n")
            }.orEmpty()

            // Each radio shows only when the catalog lists that method code. The catalog's label
            // is preferred over the built-in string.
            val sbpMethod = catalog?.paymentMethods?.firstOrNull { it.code == "sbp" }
            val cardMethod = catalog?.paymentMethods?.firstOrNull { it.code == "card" }
            binding.radioBillingSbp.isVisible = sbpMethod != null
            binding.radioBillingCard.isVisible = cardMethod != null
            binding.radioBillingSbp.text = sbpMethod?.label
                ?: getString(R.string.account_billing_method_sbp)
            binding.radioBillingCard.text = cardMethod?.label
                ?: getString(R.string.account_billing_method_card)
            binding.radioBillingSbp.isEnabled = selectionEnabled
            binding.radioBillingCard.isEnabled = selectionEnabled
            // The group follows the state; a null or unknown method clears the check.
            binding.radioGroupBillingMethod.check(
                when (state.selectedPaymentMethod) {
                    "sbp" -> R.id.radio_billing_sbp
                    "card" -> R.id.radio_billing_card
                    else -> View.NO_ID
                }
            )

            // The shown price prefers the order's amount when it is positive, else the selected
            // tariff's price. For example, amountRub 0 falls back to a tariff price of 299. The
            // pay button always uses the tariff price.
            val selectedPrice = tariff?.priceRub
            val price = state.order?.amountRub?.takeIf { it > 0 } ?: selectedPrice
            binding.tvBillingPrice.text = price?.let {
                getString(R.string.account_billing_price, it)
            }.orEmpty()
            binding.btnBillingPay.text = selectedPrice?.let {
                getString(R.string.account_billing_pay_amount, it)
            } ?: getString(R.string.account_billing_pay)
            // Pay needs an unlocked selection and a price. Without a matching tariff it stays
            // disabled with the generic label.
            binding.btnBillingPay.isEnabled = selectionEnabled && selectedPrice != null
            binding.progressBilling.isVisible = state.catalogLoading ||
                state.checkoutSubmitting ||
                state.localSubscriptionSyncing
            // Reopen and cancel appear only for a PENDING order, and are disabled during a
            // checkout submit.
            binding.btnBillingReopen.isVisible = paymentState == BillingPaymentState.PENDING
            binding.btnBillingReopen.isEnabled = !state.checkoutSubmitting
            binding.btnBillingCancel.isVisible = paymentState == BillingPaymentState.PENDING
            binding.btnBillingCancel.isEnabled = !state.checkoutSubmitting
            // Refresh shows for any order not FAILED, as a status check, or when no catalog exists
            // and none is loading, as a retry.
            binding.btnBillingRefresh.isVisible =
                (state.order != null && paymentState != BillingPaymentState.FAILED) ||
                    (catalog == null && !state.catalogLoading)
            binding.btnBillingRefresh.isEnabled =
                !state.checkoutSubmitting && !state.localSubscriptionSyncing
            binding.btnBillingRefresh.setText(
                if (state.order == null) {
                    R.string.account_billing_retry_catalog
                } else {
                    R.string.account_billing_check_status
                }
            )
            // The loading text shows only during the first catalog load. Otherwise the notice maps
            // to a string, and NONE yields an empty status.
            binding.tvBillingStatus.text = when {
                state.catalogLoading && catalog == null -> R.string.account_billing_loading
                else -> billingNoticeMessage(state.notice)
            }?.let { getString(it) }.orEmpty()
        } finally {
            renderingBilling = false
            refreshDpadNavigation(previousFocus)
        }
    }

    /**
     * A when expression over the enum must be exhaustive, so a new BillingUiNotice value will not
     * compile until it gets a string here.
     */
    private fun billingNoticeMessage(
        notice: BillingUiNotice
    ): Int? = when (notice) {
        BillingUiNotice.NONE -> null
        BillingUiNotice.CATALOG_UNAVAILABLE -> R.string.account_billing_catalog_unavailable
        BillingUiNotice.PAYMENTS_UNAVAILABLE -> R.string.account_billing_payments_unavailable
        BillingUiNotice.CHECKOUT_UNAVAILABLE -> R.string.account_billing_checkout_unavailable
        BillingUiNotice.ORDER_STATUS_UNAVAILABLE -> R.string.account_billing_status_unavailable
        BillingUiNotice.PAYMENT_PENDING -> R.string.account_billing_pending
        BillingUiNotice.PAYMENT_RECEIVED -> R.string.account_billing_paid
        BillingUiNotice.ACCESS_SYNCING -> R.string.account_billing_syncing
        BillingUiNotice.PAYMENT_FULFILLED -> R.string.account_billing_fulfilled
        BillingUiNotice.PAYMENT_FAILED -> R.string.account_billing_failed
        BillingUiNotice.PAYMENT_CANCELLED -> R.string.account_billing_cancelled
        BillingUiNotice.CANCEL_UNAVAILABLE -> R.string.account_billing_cancel_unavailable
        BillingUiNotice.BROWSER_UNAVAILABLE -> R.string.account_billing_browser_unavailable
        BillingUiNotice.SUBSCRIPTION_SYNC_FAILED ->
            R.string.account_billing_subscription_sync_failed
    }

    /**
     * Expired sessions show the date when the expiry is a positive number of seconds, else generic
     * expired text. Inactive sessions show the inactive text whatever their date. Every other
     * reason, including none, goes to formatExpiry. Seconds times 1000 gives the milliseconds Date
     * expects.
     */
    private fun formatSessionExpiry(session: AccountSession): String {
        val expiresAt = session.expireAtEpochSeconds?.takeIf { it > 0L }?.let {
            DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT
            ).format(Date(it * 1_000L))
        }
        return when (AccountAccessPolicy.blockReason(session)) {
            AccountAccessBlockReason.EXPIRED -> expiresAt
                ?.let { getString(R.string.account_expired_on, it) }
                ?: getString(R.string.account_subscription_expired)
            AccountAccessBlockReason.INACTIVE -> getString(R.string.account_subscription_inactive)
            else -> formatExpiry(session.expireAtEpochSeconds)
        }
    }

    /**
     * The expired colour is used for both EXPIRED and INACTIVE, else the theme's onSurfaceVariant.
     * The expiry line and the billing subscription line share this colour.
     */
    private fun accountExpiryColor(session: AccountSession): Int {
        val unusable = when (AccountAccessPolicy.blockReason(session)) {
            AccountAccessBlockReason.EXPIRED, AccountAccessBlockReason.INACTIVE -> true
            else -> false
        }
        return ContextCompat.getColor(
            this,
            if (unusable) R.color.fluffy_subscription_expired
            else R.color.md_theme_onSurfaceVariant
        )
    }

    /**
     * The expiry check runs first with the current time in seconds. After it, null gives unknown,
     * 0 gives never expires, and anything else gives the expires-on date. A 0 value reaches
     * never-expires only when isExpired returns false for it.
     */
    private fun formatExpiry(expiresAtEpochSeconds: Long?): String = when {
        AccountAccessPolicy.isExpired(expiresAtEpochSeconds, System.currentTimeMillis() / 1_000L) ->
            getString(
                R.string.account_expired_on,
                DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.SHORT
                ).format(Date(requireNotNull(expiresAtEpochSeconds) * 1_000L))
            )
        expiresAtEpochSeconds == null -> getString(R.string.account_expiry_unknown)
        expiresAtEpochSeconds == 0L -> getString(R.string.account_never_expires)
        else -> getString(
            R.string.account_expires_on,
            DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT
            ).format(Date(expiresAtEpochSeconds * 1_000L))
        )
    }

    /**
     * A URL that normalizeHttpsUrl rejects is reported as browser unavailable and never launched.
     * CATEGORY_BROWSABLE limits the intent to activities that accept browsable links.
     */
    private fun openPaymentUrl(rawUrl: String) {
        val normalizedUrl = BillingPaymentUrlPolicy.normalizeHttpsUrl(rawUrl)
        if (normalizedUrl == null) {
            billingViewModel.reportBrowserUnavailable()
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(normalizedUrl)).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        // The URL is consumed only after startActivity returns. A missing handler or a
        // SecurityException reports browser unavailable instead.
        try {
            startActivity(intent)
            billingViewModel.consumePaymentUrl()
        } catch (_: ActivityNotFoundException) {
            billingViewModel.reportBrowserUnavailable()
        } catch (_: SecurityException) {
            billingViewModel.reportBrowserUnavailable()
        }
    }

    /**
     * Called from the initial load and from onNewIntent. Only URIs that BillingReturnUrlPolicy
     * accepts notify the ViewModel; the rest are ignored.
     */
    private fun handlePaymentReturn(uri: Uri?) {
        if (billingEnabled && uri != null && BillingReturnUrlPolicy.isExpected(uri.toString())) {
            billingViewModel.onPaymentReturn()
        }
    }

    /**
     * The session is reread after the update. A null session overrides the count with the expired
     * message; otherwise successCount 2 gives success and 0 gives failure.
     */
    internal suspend fun renderSynchronizationResult(
        result: SubscriptionUpdateResult
    ) {
        val session = withContext(Dispatchers.IO) { AccountSessionRepository.currentSession() }
        renderSession(session)
        binding.tvAccountStatus.setText(
            when {
                session == null -> R.string.account_session_expired
                result.successCount > 0 -> R.string.account_sync_success
                else -> R.string.account_sync_failed
            }
        )
    }

    /**
     * A null status code means no status was received. An IOException cause gives the network
     * message, and any other cause gives invalid response. An unlisted code such as 500 gives the
     * server error.
     */
    internal fun accountErrorMessage(error: AccountApiException): Int = when (error.statusCode) {
        400, 401 -> R.string.account_invalid_credentials
        403 -> R.string.account_access_denied
        429 -> R.string.account_too_many_attempts
        null -> if (error.cause is IOException) R.string.account_network_error
        else R.string.account_invalid_response
        else -> R.string.account_server_error
    }

    /**
     * Same shape as accountErrorMessage, with registration meanings. 400 and 422 both mean an
     * invalid email, 409 an existing one and 429 too many attempts.
     */
    internal fun registrationErrorMessage(error: AccountApiException): Int = when (error.statusCode) {
        400, 422 -> R.string.account_registration_email_invalid
        409 -> R.string.account_registration_email_exists
        429 -> R.string.account_registration_too_many
        null -> if (error.cause is IOException) R.string.account_network_error
        else R.string.account_invalid_response
        else -> R.string.account_server_error
    }

    /**
     * The values are kept in fields for the copy buttons and shown in the panel. The refresh links
     * the newly visible copy and dismiss buttons into the D-pad chain.
     */
    internal fun showGeneratedCredentials(result: AccountRegistrationResult) {
        generatedLogin = result.generatedLogin
        generatedPassword = result.generatedPassword
        binding.tvGeneratedLogin.text = result.generatedLogin
        binding.tvGeneratedPassword.text = result.generatedPassword
        binding.accountCredentialsContainer.isVisible = true
        refreshDpadNavigation(currentFocus)
    }

    /**
     * Focus is captured before hiding the panel, so a focused copy or dismiss button hands focus
     * to its nearest visible neighbour.
     */
    private fun clearGeneratedCredentials() {
        val previousFocus = currentFocus
        generatedLogin = null
        generatedPassword = null
        binding.tvGeneratedLogin.text = ""
        binding.tvGeneratedPassword.text = ""
        binding.accountCredentialsContainer.isVisible = false
        refreshDpadNavigation(previousFocus)
    }

    /**
     * EXTRA_IS_SENSITIVE in the clip description's extras marks the clip as sensitive, which the
     * platform uses to hide clipboard previews of its content.
     */
    private fun copySensitiveText(label: String, value: String) {
        val clipboard = getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(
            ClipData.newPlainText(label, value).apply {
                description.extras = PersistableBundle().apply {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
            }
        )
        Toast.makeText(this, R.string.account_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Outside touch mode, the focused view's id is remembered and its focus cleared before the
     * controls are disabled. When leaving busy, an explicit focusAfterBusy wins over that id, and
     * focus is requested only when some target exists.
     */
    internal fun setBusy(isBusy: Boolean, focusAfterBusy: View? = null) {
        if (isBusy && !binding.root.isInTouchMode) {
            dpadFocusBeforeBusyId = currentFocus?.id ?: View.NO_ID
            currentFocus?.clearFocus()
        }
        binding.btnAccountLogin.isEnabled = !isBusy
        binding.btnShowRegistration.isEnabled = !isBusy
        binding.btnAccountRegister.isEnabled = !isBusy
        binding.btnBackToLogin.isEnabled = !isBusy
        binding.btnCopyGeneratedLogin.isEnabled = !isBusy
        binding.btnCopyGeneratedPassword.isEnabled = !isBusy
        binding.btnDismissGeneratedCredentials.isEnabled = !isBusy
        binding.btnAccountSync.isEnabled = !isBusy
        binding.btnAccountLogout.isEnabled = !isBusy
        binding.etAccountLogin.isEnabled = !isBusy
        binding.etAccountPassword.isEnabled = !isBusy
        binding.etAccountRegistrationEmail.isEnabled = !isBusy
        if (isBusy) showLoading() else hideLoading()
        val restoredFocus = if (isBusy) {
            null
        } else {
            focusAfterBusy ?: dpadFocusBeforeBusyId.takeIf { it != View.NO_ID }?.let { findViewById<View>(it) }
        }
        refreshDpadNavigation(restoredFocus, requestFocus = !isBusy && restoredFocus != null)
        // Reset after the restore so the next busy cycle does not reuse a stale id.
        if (!isBusy) dpadFocusBeforeBusyId = View.NO_ID
    }

    /**
     * Uses the same mode-dependent choice that refreshDpadNavigation falls back on.
     */
    override fun dpadInitialFocusView(): View? = preferredAccountFocus()

    /**
     * The work is posted so it runs after pending visibility changes, when isShown reflects them.
     * The pass resets the old links and links the available views in canonical order. Outside
     * touch mode, it keeps a still-available focus unless requestFocus is set; otherwise it moves
     * to the view nearest the preferred one, then the mode default, then the first available view.
     */
    private fun refreshDpadNavigation(
        preferredFocus: View? = currentFocus,
        requestFocus: Boolean = false
    ) {
        // Example: three calls in one frame capture 1, 2 and 3. The first two posted runs see 3
        // and return, so only the last pass relinks.
        val generation = ++dpadNavigationGeneration
        binding.root.post {
            if (generation != dpadNavigationGeneration || isFinishing || isDestroyed) return@post

            for (view in linkedDpadViews) {
                view.nextFocusUpId = View.NO_ID
                view.nextFocusDownId = View.NO_ID
                view.nextFocusForwardId = View.NO_ID
            }

            val candidates = accountFocusCandidates()
            val availableViews = candidates.filter(::isAvailableAccountFocus)
            // Example: for available [back, login, password, loginButton], password gets up=login
            // and down=loginButton. The back button gets no up link, and loginButton gets no down
            // link.
            availableViews.forEachIndexed { index, view ->
                view.nextFocusUpId = availableViews.getOrNull(index - 1)?.id ?: View.NO_ID
                view.nextFocusDownId = availableViews.getOrNull(index + 1)?.id ?: View.NO_ID
                view.nextFocusForwardId = availableViews.getOrNull(index + 1)?.id ?: View.NO_ID
            }
            linkedDpadViews = availableViews
            // In touch mode the links are still written, but focus is never moved.
            if (binding.root.isInTouchMode) return@post

            val focused = currentFocus
            if (!requestFocus && focused != null && availableViews.contains(focused)) return@post
            val target = nearestAvailableFocus(preferredFocus, candidates, availableViews)
                ?: preferredAccountFocus().takeIf(::isAvailableAccountFocus)
                ?: availableViews.firstOrNull()
            if (target != null) requestAccountFocus(target)
        }
    }

    /**
     * The toolbar back button comes first, so it sits at the top of the chain.
     */
    private fun accountFocusCandidates(): List<View> =
        listOfNotNull(toolbarBackFocusView()) + accountContentFocusCandidates()

    /**
     * This canonical top-to-bottom order drives both the linking and the nearest-view distance.
     * The back button is left out so firstAvailableContentFocus skips it.
     */
    private fun accountContentFocusCandidates(): List<View> = listOf(
        binding.etAccountLogin,
        binding.etAccountPassword,
        binding.btnAccountLogin,
        binding.btnShowRegistration,
        binding.etAccountRegistrationEmail,
        binding.btnAccountRegister,
        binding.btnBackToLogin,
        binding.btnCopyGeneratedLogin,
        binding.btnCopyGeneratedPassword,
        binding.btnDismissGeneratedCredentials,
        binding.btnAccountSync,
        binding.dropdownBillingPeriod,
        binding.dropdownBillingTariff,
        binding.radioBillingSbp,
        binding.radioBillingCard,
        binding.btnBillingPay,
        binding.btnBillingReopen,
        binding.btnBillingCancel,
        binding.btnBillingRefresh,
        binding.btnAccountLogout
    )

    /**
     * The toolbar's first ImageButton child is treated as the back control. It gets a generated id
     * when it has none, because nextFocus links need one, and is focusable only outside touch
     * mode.
     */
    private fun toolbarBackFocusView(): View? {
        cachedToolbarBackFocusView?.takeIf(View::isAttachedToWindow)?.let { return it }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar) ?: return null
        val backView = (0 until toolbar.childCount)
            .map(toolbar::getChildAt)
            .firstOrNull { it is ImageButton }
            ?: return null
        if (backView.id == View.NO_ID) backView.id = View.generateViewId()
        backView.isFocusable = true
        backView.isFocusableInTouchMode = false
        // The listener consumes every DPAD_DOWN event, including repeats and releases, and moves
        // to the first content view only on the initial press. Other keys pass through.
        backView.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return@setOnKeyListener false
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                firstAvailableContentFocus()?.let(::requestAccountFocus)
            }
            true
        }
        // Cached only after full setup, so later calls reuse it while it stays attached.
        cachedToolbarBackFocusView = backView
        return backView
    }

    /**
     * The priority order is: the credentials panel's copy button, then the sync button when signed
     * in, then the registration email, then the login field.
     */
    private fun preferredAccountFocus(): View {
        if (binding.accountCredentialsContainer.isShown) return binding.btnCopyGeneratedLogin
        if (currentAccountSession != null) return binding.btnAccountSync
        if (registrationMode) return binding.etAccountRegistrationEmail
        return binding.etAccountLogin
    }

    /**
     * isShown also requires every ancestor to be visible, so a view inside a hidden container
     * counts as unavailable.
     */
    private fun isAvailableAccountFocus(view: View): Boolean =
        view.isShown && view.isEnabled && view.isFocusable

    // Picks the available view closest to the preferred one in the canonical order.
    private fun nearestAvailableFocus(
        preferred: View?,
        canonical: List<View>,
        available: List<View>
    ): View? {
        // The preferred view is returned directly while it is still available. A null or
        // non-candidate preferred view has index -1 and yields null.
        if (preferred in available) return preferred
        val preferredIndex = canonical.indexOf(preferred)
        if (preferredIndex < 0) return null
        // The back button is excluded unless it was the preferred view, so focus leaving a hidden
        // content view never jumps to the toolbar.
        val targets = if (preferred != cachedToolbarBackFocusView) {
            available.filter { it != cachedToolbarBackFocusView }
        } else {
            available
        }
        // Example: the preferred index is 9, and indexes 7 and 11 are available. Both are 2 away,
        // and minByOrNull keeps the first in available order, which is 7.
        return targets.minByOrNull { Math.abs(canonical.indexOf(it) - preferredIndex) }
    }

    /**
     * The same availability test as isAvailableAccountFocus. An already-focused view is cleared
     * first so the request that follows is made again. The back button is routed through
     * requestToolbarFocusFromDpad instead of requestFocus.
     */
    private fun requestAccountFocus(view: View) {
        if (!view.isShown || !view.isEnabled || !view.isFocusable) return
        if (view.isFocused) view.clearFocus()
        if (view == cachedToolbarBackFocusView) {
            requestToolbarFocusFromDpad(view)
        } else {
            view.requestFocus()
        }
    }

    private fun handleAccountDpad(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false
        }
        val autocomplete = view as? AutoCompleteTextView
        // While an autocomplete popup is open, the up and down keys are left to its list.
        if (autocomplete != null && autocomplete.isPopupShowing) return false
        // Key releases and auto-repeats are consumed without moving, so holding a key steps only
        // once.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return true

        // Follows the link written by refreshDpadNavigation, but only if that target is still
        // available now.
        val nextFocusId = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> view.nextFocusUpId
            KeyEvent.KEYCODE_DPAD_DOWN -> view.nextFocusDownId
            else -> View.NO_ID
        }
        val directTarget = nextFocusId.takeIf { it != View.NO_ID }
            ?.let { findViewById<View>(it) }
            ?.takeIf(::isAvailableAccountFocus)
        if (directTarget != null) {
            requestAccountFocus(directTarget)
            return true
        }
        // When no link applied, UP from the first content view links it and the back button to
        // each other and moves there.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP &&
            view == firstAvailableContentFocus()
        ) {
            toolbarBackFocusView()?.takeIf(::isAvailableAccountFocus)?.let { backView ->
                view.nextFocusUpId = backView.id
                backView.nextFocusDownId = view.id
                requestAccountFocus(backView)
                return true
            }
        }
        // Returning false lets the framework's default navigation handle the key.
        return false
    }

    private fun firstAvailableContentFocus(): View? =
        accountContentFocusCandidates().firstOrNull(::isAvailableAccountFocus)

    /**
     * The mode is always written. The email and id are written only when set, so they restore as
     * null otherwise.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_REGISTRATION_MODE, registrationMode)
        pendingRegistrationEmail?.let { outState.putString(STATE_REGISTRATION_EMAIL, it) }
        pendingRegistrationRequestId?.let {
            outState.putString(STATE_REGISTRATION_REQUEST_ID, it)
        }
    }

    /**
     * A result whose subscription the policy does not count as replaced changes nothing.
     */
    internal fun markSubscriptionChanged(result: SubscriptionUpdateResult) {
        if (!AccountSubscriptionTransitionPolicy.wasSubscriptionReplaced(result)) return

        markSubscriptionChanged()
    }

    /**
     * setResult hands the changed flag back to the launching activity when this one finishes; the
     * call also reloads the service through CoreServiceManager.
     */
    internal fun markSubscriptionChanged() {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_SUBSCRIPTION_CHANGED, true))
        CoreServiceManager.reloadVService(this)
    }

    override fun onResume() {
        super.onResume()
        // Billing lifecycle calls are forwarded only when billing is enabled. onPause forwards
        // before calling super.
        if (billingEnabled) {
            billingViewModel.onResumed()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new intent, with its return URI.
        setIntent(intent)
        handlePaymentReturn(intent.data)
    }

    override fun onPause() {
        if (billingEnabled) {
            billingViewModel.onPaused()
        }
        super.onPause()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // A first pass after creation completes links the views onCreate made visible.
        refreshDpadNavigation()
    }

    override fun onDestroy() {
        // Clears the typed password and the credential texts and fields. Bumping the generation
        // makes any already-posted navigation pass return without acting.
        binding.etAccountPassword.text?.clear()
        binding.tvGeneratedLogin.text = ""
        binding.tvGeneratedPassword.text = ""
        dpadNavigationGeneration++
        generatedLogin = null
        generatedPassword = null
        super.onDestroy()
    }

    companion object {
        /**
         * The two public keys are shared with launching code: one extra asks to start in
         * registration mode, the other is the result flag set by markSubscriptionChanged. The
         * state keys are used only by save and restore.
         */
        const val EXTRA_START_REGISTRATION = "account_start_registration"
        const val EXTRA_SUBSCRIPTION_CHANGED = "account_subscription_changed"
        private const val STATE_REGISTRATION_MODE = "account_registration_mode"
        private const val STATE_REGISTRATION_EMAIL = "account_registration_email"
        private const val STATE_REGISTRATION_REQUEST_ID = "account_registration_request_id"
    }

}
