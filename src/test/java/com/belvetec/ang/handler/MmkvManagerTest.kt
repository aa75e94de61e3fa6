/*
 * Exercises MmkvManager's stored coordination state under Robolectric: the automatic-selection
 * request lifecycle, its direct-bootstrap and VPN-commit claims, VPN mutation admissions and
 * conditional stops, per-boot connection claims with epoch reconciliation, and server-list
 * replacement. Each test drives the manager only through its public methods and settings keys,
 * then checks what those calls left in storage. MMKV is initialised in setUp before any manager
 * call, because every method reads or writes through it. Within a test the order of calls matters:
 * most claims succeed only for the id that is current, and each later call sees what an earlier
 * one stored.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.util.JsonUtil
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies a real application context, which MMKV needs to initialise without a
 * device.
 */
@RunWith(RobolectricTestRunner::class)
class MmkvManagerTest {
    @Before
    fun setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
    }

    /**
     * Builds a request whose fields other than requestId and scope are fixed, so two calls with
     * the same arguments compare equal; the lifecycle test relies on this to compare a stored
     * request with a freshly built one.
     */
    private fun message(requestId: String, scope: String = "") =
        TestServiceMessage(7, "sub", listOf("a", "b"), true, 12, scope, requestId)

    /** begun -> saved (recoverable) -> in progress -> finished; only the current id may act. */
    @Test
    fun automaticSelectionRequestLifecycle() {
        // The !! asserts that the first begin on a free slot returns an id, and only that id is
        // accepted by the conditional calls that follow.
        val id = MmkvManager.tryBeginAutoSelectionRequest()!!
        assertNull("a second attempt is busy", MmkvManager.tryBeginAutoSelectionRequest())
        assertTrue(MmkvManager.isAutoSelectionRequestPending())
        // A request that has begun but has not been saved is not recoverable yet, because there is
        // no message to resume from.
        assertNull(MmkvManager.getRecoverableAutoSelectionRequest())
        // Saving is refused for an id that is not current, so a stale caller cannot overwrite the
        // pending request.
        assertFalse(MmkvManager.saveAutoSelectionRequest(message("other")))

        // Saving under the current id moves the request out of the pending state, as the next
        // assertion checks.
        assertTrue(MmkvManager.saveAutoSelectionRequest(message(id)))
        assertFalse(MmkvManager.isAutoSelectionRequestPending())
        assertEquals(message(id), MmkvManager.getRecoverableAutoSelectionRequest())
        // The second identical read shows that fetching the recoverable request does not consume
        // it.
        assertEquals(message(id), MmkvManager.getRecoverableAutoSelectionRequest())

        // Resuming needs automatic mode and the same country scope.
        MmkvManager.setAutomaticServerSelection(false)
        assertNull(MmkvManager.getRecoverableAutoSelectionRequest())
        MmkvManager.setAutomaticServerSelection(true)
        // The message was saved with an empty scope, so a stored country scope makes the two
        // differ and nothing is recoverable.
        MmkvManager.encodeSettings("pref_auto_selection_country_id", "country:DE")
        assertNull(MmkvManager.getRecoverableAutoSelectionRequest())
        // The cast selects the String overload of encodeSettings for the null argument, bringing
        // the scope back to a match.
        MmkvManager.encodeSettings("pref_auto_selection_country_id", null as String?)

        // Like saving, marking progress works only for the current id.
        assertFalse(MmkvManager.markAutoSelectionInProgressIfCurrent("other"))
        assertTrue(MmkvManager.markAutoSelectionInProgressIfCurrent(id))
        assertTrue(MmkvManager.isAutoSelectionInProgress())
        // The progress marker is kept as a timestamp under this key, and a positive value shows it
        // was written when the request was marked.
        assertTrue(MmkvManager.decodeSettingsLong("pref_auto_selection_in_progress_at", 0L) > 0L)
        assertTrue(MmkvManager.autoSelectionProgressOwnedBy(id))
        MmkvManager.clearAutoSelectionProgressIfNoRequest()
        assertTrue("a stored request keeps its marker", MmkvManager.isAutoSelectionInProgress())

        assertFalse(MmkvManager.finishAutoSelectionRequestIfCurrent("other"))
        // Finishing under the current id clears the request id, the progress marker and the saved
        // message together, as the following four assertions check.
        assertTrue(MmkvManager.finishAutoSelectionRequestIfCurrent(id))
        assertNull(MmkvManager.getAutoSelectionRequestId())
        assertFalse(MmkvManager.isAutoSelectionInProgress())
        assertNull(MmkvManager.getRecoverableAutoSelectionRequest())
        assertFalse(MmkvManager.isAutoSelectionRequestCurrent(id))

        // With the slot free, a new request can begin; cancelling returns its id, and a second
        // cancel finds nothing and returns null.
        val next = MmkvManager.tryBeginAutoSelectionRequest()!!
        assertEquals(next, MmkvManager.cancelAutoSelectionRequest())
        assertNull(MmkvManager.cancelAutoSelectionRequest())
    }

    /** The direct bootstrap lasts until a VPN commit lands; a commit needs a current request. */
    @Test
    fun directBootstrapAndCommitClaim() {
        val id = MmkvManager.tryBeginAutoSelectionRequest()!!
        // A fresh request starts with direct bootstrap disallowed, and only the current id can
        // allow it.
        assertFalse(MmkvManager.isAutoSelectionDirectBootstrapAllowed(id))
        MmkvManager.allowAutoSelectionDirectBootstrapIfCurrent("other")
        assertFalse(MmkvManager.isAutoSelectionDirectBootstrapAllowed("other"))
        MmkvManager.allowAutoSelectionDirectBootstrapIfCurrent(id)
        assertTrue(MmkvManager.isAutoSelectionDirectBootstrapAllowed(id))

        // A claim returns a value that the completion must pass back; a failed commit leaves the
        // bootstrap allowed, so the next attempt can still connect directly.
        val failed = MmkvManager.claimAutoSelectionVpnCommit(id)!!
        MmkvManager.completeAutoSelectionVpnCommit(id, failed, committed = false)
        assertTrue(MmkvManager.isAutoSelectionDirectBootstrapAllowed(id))
        val landed = MmkvManager.claimAutoSelectionVpnCommit(id)!!
        // Only a commit that landed ends the bootstrap.
        MmkvManager.completeAutoSelectionVpnCommit(id, landed, committed = true)
        assertFalse(MmkvManager.isAutoSelectionDirectBootstrapAllowed(id))

        MmkvManager.cancelAutoSelectionRequest()
        // After the cancel the id is no longer current, so no commit can be claimed for it.
        assertNull(MmkvManager.claimAutoSelectionVpnCommit(id))
    }

    /** An admission completes once and only for its id; a conditional stop blocks new requests. */
    @Test
    fun admissionAndConditionalStop() {
        // Writing the admission key directly simulates a start that registered admission adm-2.
        MmkvManager.encodeSettings("pref_vpn_mutation_admission_id", "adm-2")
        assertTrue(MmkvManager.isVpnMutationAdmissionPending())
        assertFalse("a superseded start", MmkvManager.completeVpnMutationAdmission("adm-1"))
        assertTrue(MmkvManager.completeVpnMutationAdmission("adm-2"))
        assertFalse(MmkvManager.isVpnMutationAdmissionPending())
        // The first completion cleared the stored id, so completing the same id again fails.
        assertFalse(MmkvManager.completeVpnMutationAdmission("adm-2"))

        // Sets the current boot epoch first, because the stop's explicit-stop flag belongs to a
        // boot.
        MmkvManager.reconcileVpnBootEpoch(4)
        // A requested connection is what the stop turns off, as the later vpnConnectionRequested
        // assertion checks.
        MmkvManager.encodeSettings("pref_vpn_connection_requested", true)
        val id = MmkvManager.tryBeginAutoSelectionRequest()!!
        assertNull("a selection request defers the stop", MmkvManager.claimConditionalVpnStopIfNoAutoSelection())
        assertFalse(MmkvManager.isConditionalVpnStopPending())
        MmkvManager.finishAutoSelectionRequestIfCurrent(id)

        // With no request left, the stop is claimed: it clears the connection request, records an
        // explicit stop for this boot and blocks new selection requests until
        // completeConditionalVpnStop, which succeeds only once.
        assertNotNull(MmkvManager.claimConditionalVpnStopIfNoAutoSelection())
        assertTrue(MmkvManager.isConditionalVpnStopPending())
        assertFalse(MmkvManager.vpnConnectionRequested)
        assertTrue(MmkvManager.wasVpnExplicitlyStoppedThisBoot())
        assertNull(MmkvManager.tryBeginAutoSelectionRequest())
        assertTrue(MmkvManager.completeConditionalVpnStop())
        assertFalse(MmkvManager.completeConditionalVpnStop())
        assertNotNull(MmkvManager.tryBeginAutoSelectionRequest())
    }

    /** One boot connection per boot, only when enabled and not stopped by the user that boot. */
    @Test
    fun bootClaimsAndEpochReconcile() {
        // Epoch 7 is the current boot, so a claim for any other epoch, such as -1 below, is
        // refused.
        MmkvManager.reconcileVpnBootEpoch(7)
        assertNull("connect on boot is off", MmkvManager.claimBootConnectionAttempt(7))
        MmkvManager.encodeSettings("pref_connect_on_boot", true)
        // The claim returns the epoch it was taken for and succeeds only once for that epoch.
        assertEquals(7, MmkvManager.claimBootConnectionAttempt(7))
        assertNull(MmkvManager.claimBootConnectionAttempt(7))
        assertTrue(MmkvManager.isBootConnectionAttemptCurrent(7))
        assertNull(MmkvManager.claimBootConnectionAttempt(-1))

        // The next boot drops the last boot's stop and request, and its attempt is no longer current.
        MmkvManager.claimConditionalVpnStopIfNoAutoSelection()
        MmkvManager.encodeSettings("pref_vpn_mutation_admission_id", "adm")
        // Moving to epoch 8 clears the stop, the admission and the explicit-stop flag, and epoch
        // 7's attempt is no longer current.
        MmkvManager.reconcileVpnBootEpoch(8)
        assertFalse(MmkvManager.isConditionalVpnStopPending())
        assertFalse(MmkvManager.isVpnMutationAdmissionPending())
        assertFalse(MmkvManager.wasVpnExplicitlyStoppedThisBoot())
        assertFalse(MmkvManager.isBootConnectionAttemptCurrent(7))
        val id = MmkvManager.tryBeginAutoSelectionRequest()!!
        // Reconciling the epoch that is already current leaves the selection request in place.
        MmkvManager.reconcileVpnBootEpoch(8)
        assertEquals("the same boot keeps its state", id, MmkvManager.getAutoSelectionRequestId())

        // A stop by the user blocks this boot's connection.
        MmkvManager.cancelAutoSelectionRequest()
        // Claiming a stop records an explicit stop for epoch 8, so even with connect on boot still
        // enabled from earlier, the boot claim returns null.
        MmkvManager.claimConditionalVpnStopIfNoAutoSelection()
        assertNull(MmkvManager.claimBootConnectionAttempt(8))
    }

    /**
     * Writes a profile's JSON straight into storage under guid, so the replacement tests start
     * from known configs that the commits then place into lists or delete.
     */
    private fun store(guid: String, remarks: String, subscriptionId: String = "sub") =
        MmkvManager.encodeProfileDirect(guid, JsonUtil.toJson(ProfileItem(remarks = remarks, subscriptionId = subscriptionId)))

    /** A replacement keeps or re-matches the selection, and refuses when its inputs went stale. */
    @Test
    fun serverListReplacement() {
        listOf("a", "b", "c").forEach { store(it, it.uppercase()) }
        // The arguments are the subscription, its new guid order, the guids to delete, the
        // selection snapshot the caller saw, the guid to select if the selected one is dropped,
        // and an optional request id; here c is stored but left out of the list.
        assertTrue(MmkvManager.commitServerListReplacement("sub", listOf("a", "b"), emptySet(), null, null, null))
        assertEquals(listOf("a", "b"), MmkvManager.decodeServerList("sub"))
        // Nothing has been selected yet, so there is no snapshot.
        assertNull(MmkvManager.getSelectedServerSnapshot())

        // The selected profile vanished from the new list: the selection moves to its match.
        MmkvManager.setSelectServer("b")
        val before = MmkvManager.getSelectedServerSnapshot()!!
        // b was selected and is deleted, so the selection moves to the given match c; b's config
        // is removed and a's config stays.
        assertTrue(MmkvManager.commitServerListReplacement("sub", listOf("c", "a"), setOf("b"), before, "c", null))
        assertEquals("c", MmkvManager.getSelectServer())
        // The whole list holds only sub's guids, in the new order.
        assertEquals(listOf("c", "a"), MmkvManager.decodeAllServerList())
        assertNull(MmkvManager.decodeServerConfig("b"))
        assertEquals("A", MmkvManager.decodeServerConfig("a")!!.remarks)

        // The selection changed meanwhile (even back to the same guid): refused, nothing written.
        val stale = MmkvManager.getSelectedServerSnapshot()!!
        MmkvManager.setSelectServer("a")
        MmkvManager.setSelectServer("c")
        // The snapshot was taken before two selection changes, so its revision no longer matches
        // even though c is selected again, and the commit changes nothing.
        assertFalse(MmkvManager.commitServerListReplacement("sub", listOf("a"), setOf("c"), stale, "a", null))
        assertEquals(listOf("c", "a"), MmkvManager.decodeServerList("sub"))
        assertNotNull(MmkvManager.decodeServerConfig("c"))

        // Without an expected selection (it is another subscription's) the selection stays.
        assertTrue(MmkvManager.commitServerListReplacement("sub", listOf("c"), setOf("a"), null, "c", null))
        assertEquals("c", MmkvManager.getSelectServer())
        // The revision counts selection changes: the two setSelectServer calls after stale add 2,
        // and the accepted commit with no expected selection adds nothing.
        assertEquals(stale.revision + 2, MmkvManager.getSelectedServerSnapshot()!!.revision)

        // An update run for an automatic-selection request commits only while that request is current.
        val id = MmkvManager.tryBeginAutoSelectionRequest()!!
        assertTrue(MmkvManager.commitServerListReplacement("sub", listOf("c"), emptySet(), null, null, id))
        MmkvManager.cancelAutoSelectionRequest()
        // After the cancel the same id is stale, so even an empty replacement is refused.
        assertFalse(MmkvManager.commitServerListReplacement("sub", emptyList(), setOf("c"), null, null, id))
    }
}
