/*
 * Runs subscription updates end to end under Robolectric. SubscriptionUpdater schedules
 * WorkManager work, WorkRun executes it, and requests go to StandInServer's gateway, mirrors and
 * relays, whose received list records every request. Results are read back from MmkvManager's
 * lists, profiles and subscriptions, from the account and trial stores, and from UI broadcasts.
 * The tests cover the trial subscription, an account subscription with failover and sign-out, the
 * cold-start refresh with every payload kind, and how updates and automatic selection exclude each
 * other through AngApplication's begin and finish methods.
 */
package com.belvetec.ang.handler

import android.app.ActivityManager
import android.content.ComponentName
import androidx.work.WorkInfo
import com.belvetec.ang.AngApplication
import com.belvetec.ang.account.AccountApiClient
import com.belvetec.ang.account.AccountSessionStore
import com.belvetec.ang.account.AccountSubscriptionSynchronizer
import com.belvetec.ang.account.AccountTrafficMetadata
import com.belvetec.ang.account.TrialAccessStore
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.service.CoreTestService
import com.belvetec.ang.testing.WorkRun
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.MessageUtil
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInAccounts
import standin.StandInServer

/** Subscription updates as WorkManager runs them, against the stand-in gateway and its mirrors. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionUpdateTest {
    /**
     * The getter reads the application on every access instead of capturing it when the test class
     * is built.
     */
    private val app get() = AngApplication.application
    private val managed = SettingsManager.MANAGED_SUBSCRIPTION_ID
    /**
     * The unique work name of the managed subscription's periodic update, which WorkRun looks up
     * and runs.
     */
    private val periodic = "subscription_updater_$managed"
    private lateinit var relays: List<StandInServer.Relay>

    @Before
    fun setUp() {
        // reset is called after start, so every test begins from the server's initial state and
        // earlier requests or failures do not carry over.
        StandInServer.start()
        StandInServer.reset()
        // Three relays give the trial and the account three servers each, which the count
        // assertions depend on.
        relays = List(3) { StandInServer.relay() }
    }

    /**
     * Maps each guid in a subscription's list to its decoded profile; the !! fails the test if a
     * listed guid has no config.
     */
    private fun profiles(subId: String = managed) =
        MmkvManager.decodeServerList(subId).associateWith { MmkvManager.decodeServerConfig(it)!! }

    /**
     * Only gateway requests whose path ends in subscription are counted, so requests to other
     * hosts or paths are left out.
     */
    private fun subscriptionRequests() =
        StandInServer.received.filter { it.host in StandInAccounts.gatewayHosts && it.path.endsWith("subscription") }

    /**
     * Makes the app's subscription due and schedules it anew, as an edit does (WorkManager runs no
     * periodic work before its time), and runs it; true when it asks for a retry.
     */
    private fun runPeriodic(): Boolean {
        // Zeroing lastUpdated makes the subscription due, and re-syncing schedules the work anew
        // so WorkRun can run it now.
        MmkvManager.encodeSubscription(managed, MmkvManager.decodeSubscription(managed)!!.copy(lastUpdated = 0))
        SubscriptionUpdater.syncOne(app, managed)
        return WorkRun.run(app, periodic)
    }

    private fun updateMine() = AngConfigManager.updateConfigViaSub(SubscriptionCache("mine", MmkvManager.decodeSubscription("mine")!!))

    /**
     * The periodic work of the app's own subscription fetches the anonymous trial: its servers, the
     * subscription's expiry and the trial's traffic are stored and the screens hear how many servers came.
     * A second sync keeps the scheduled work. A later refresh keeps the guids of unchanged servers
     * and the selection on one of them.
     */
    @Test
    fun periodicWorkStoresTheTrialAndKeepsTheSelection() {
        SubscriptionUpdater.sync(app)
        val spec = WorkRun.spec(app, periodic)!!
        // A second sync must keep the same work id, so an unchanged subscription is not
        // rescheduled.
        SubscriptionUpdater.sync(app)
        assertEquals(spec.id, WorkRun.spec(app, periodic)!!.id)

        // The trial usage set here reappears in the stored traffic metadata checked below.
        StandInAccounts.trialUsedBytes = 1_000
        // false means the run did not ask for a retry.
        assertFalse(WorkRun.run(app, periodic))
        val first = profiles()
        // Each relay becomes one profile, matched by its port.
        assertEquals(relays.map { it.port.toString() }.toSet(), first.values.map { it.serverPort }.toSet())
        first.values.forEach {
            assertEquals(EConfigType.VLESS, it.configType)
            // The description hides the last octet of the address.
            assertEquals("127.0.0.*** : ${it.serverPort}", it.description)
        }
        assertEquals(StandInAccounts.trialExpireAt, MmkvManager.decodeSubscription(managed)!!.expireAt)
        assertEquals(
            AccountTrafficMetadata(1_000, StandInAccounts.TRIAL_LIMIT_BYTES, StandInAccounts.trialExpireAt),
            TrialAccessStore.load()
        )
        val message = shadowOf(app).broadcastIntents.last { it.action == MessageUtil.ACTION_UI }
        // The last UI broadcast's content is 3, the number of servers stored.
        assertEquals(listOf<Any?>(8, 3), listOf(message.getIntExtra("key", 0), message.extras!!.get("content")))
        // The anonymous gateway request carries a device header, x-hwid.
        assertNotNull(StandInServer.received.single { it.host == "gateway.example" }.headers["x-hwid"])

        val kept = first.entries.first { it.value.remarks.startsWith("NL1") }.key
        MmkvManager.setSelectServer(kept)
        // Renaming one relay while a kept NL1 server is selected means the refresh keeps two
        // guids, gives the renamed server a new guid and deletes the old one's config, while the
        // selection stays put.
        relays[1].remarks = "DE1 | Germany | Premium"
        assertFalse(runPeriodic())
        val second = profiles()
        assertEquals(kept, MmkvManager.getSelectServer())
        assertEquals(2, (second.keys intersect first.keys).size)
        assertEquals("DE1 | Germany | Premium", second.getValue((second.keys - first.keys).single()).remarks)
        assertNull(MmkvManager.decodeServerConfig((first.keys - second.keys).single()))
    }

    /**
     * A signed-in account fetches its own subscription with its bearer token, past a gateway that drops
     * the connection, from a mirror under the mirror's device header: its servers replace the trial's with
     * the selection on the same location, and the account gets its traffic and expiry. Once the server has
     * revoked the session, 401 from every mirror, or one from the gateway, signs the app out.
     */
    @Test
    fun accountSubscriptionFailsOverAndUnauthorizedEndsTheSession() {
        // The trial is fetched directly first, giving three servers, and a Finland one is
        // selected.
        assertEquals(3, AccountSubscriptionSynchronizer.updateManagedSubscription().configCount)
        val trialFinland = profiles().entries.first { it.value.remarks.startsWith("FI1") }.key
        MmkvManager.setSelectServer(trialFinland)

        val alice = StandInAccounts.addUser("alice", "pw-alice").apply { trafficUsedBytes = 5_000 }
        // Saving the session is what makes the periodic work send this token.
        val token = runBlocking { AccountApiClient.login("alice", "pw-alice") }.also(AccountSessionStore::save).accessToken
        // Status 0 makes the gateway drop the connection, so the update falls over to the first
        // mirror.
        StandInServer.failHost("gateway.example", 0)
        StandInServer.received.clear()
        assertFalse(runPeriodic())
        assertEquals(listOf("gateway.example", "mirror-one.example"), subscriptionRequests().map { it.host })
        // The mirror request uses its own device header instead of x-hwid.
        val mirror = subscriptionRequests().last().headers
        assertEquals("Bearer $token", mirror["authorization"])
        assertNotNull(mirror["x-fluffy-device"])
        assertNull(mirror["x-hwid"])
        val account = profiles()
        // The account's servers replace the trial's, and the selection moves to the account's
        // server at the same FI1 location.
        assertFalse(trialFinland in account)
        assertTrue(account.getValue(MmkvManager.getSelectServer()!!).remarks.startsWith("FI1"))
        assertEquals(alice.expireAt, MmkvManager.decodeSubscription(managed)!!.expireAt)
        val session = AccountSessionStore.load()!!
        assertEquals(
            listOf(5_000L, alice.trafficLimitBytes, alice.expireAt),
            listOf(session.trafficUsedBytes, session.trafficLimitBytes, session.expireAtEpochSeconds)
        )

        runBlocking { AccountApiClient.revokeSession(token) }
        StandInServer.failHost("gateway.example", 503)
        StandInServer.received.clear()
        // With the session revoked and the gateway answering 503, four subscription requests go
        // out in all; the 401s sign the app out, the run asks for a retry, and the stored servers
        // stay.
        assertTrue(runPeriodic())
        assertEquals(4, subscriptionRequests().size)
        assertNull(AccountSessionStore.load())
        assertEquals(account.keys, profiles().keys)

        // A second session is revoked and the gateway healed, so the gateway's own 401 signs the
        // app out and no mirror is tried.
        val second = runBlocking { AccountApiClient.login("alice", "pw-alice") }.also(AccountSessionStore::save).accessToken
        runBlocking { AccountApiClient.revokeSession(second) }
        StandInServer.healHost("gateway.example")
        StandInServer.received.clear()
        assertTrue(runPeriodic())
        assertEquals(listOf("gateway.example"), subscriptionRequests().map { it.host })
        assertNull(AccountSessionStore.load())
    }

    /**
     * The cold start's claim is taken once; its fallback work refreshes a user's subscription (a share
     * link of every kind) and moves the periodic work to count from then. A fallback queued before a
     * foreground refresh fetches nothing. Custom JSON configs keep their guids while their raw config is
     * unchanged; a WireGuard file gives one profile. A pending fallback can be cancelled.
     */
    @Test
    fun appLaunchRefreshAndEveryPayloadKind() {
        fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
        // One link for each share scheme, joined by newlines into a plain-text body; it is a var
        // so later steps can change what the route serves.
        var body = listOf(
            "vmess://" + b64("""{"v":"2","ps":"VM","add":"vm.example","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811","net":"tcp"}"""),
            "vless://id-1@192.0.2.2:443?encryption=none&security=none&type=tcp#VL",
            "trojan://pw@tr.example:443#TR",
            "ss://" + b64("chacha20-ietf-poly1305:secret").trimEnd('=') + "@192.0.2.1:8388#SS",
            "socks://" + b64("user:pass") + "@10.0.0.1:1080#SO",
            "wireguard://PRIV%2Bkey%3D@wg.example:51820?publickey=PUB%2Bkey%3D&address=10.0.0.2%2F32#WG",
            "hysteria2://auth@hy.example:443/?sni=s.example#HY",
            "hy2://auth@hy2.example:443#HY2"
        ).joinToString("\n")
        // A user's URL on an IDN host is fetched from its ASCII form; the same text in the query stays.
        assertEquals(
            "https://xn--80ahmirfcr.example/sub?for=подписка.example",
            HttpUtil.toIdnUrl("https://подписка.example/sub?for=подписка.example")
        )
        // The route's lambda reads body on each request, so reassigning body changes the later
        // responses.
        StandInServer.route("subscriptions.example", "/sub/mine") { StandInServer.respond(it, 200, body.toByteArray(), "text/plain") }
        MmkvManager.encodeSubscription(
            "mine",
            SubscriptionItem("Mine", "https://subscriptions.example/sub/mine", autoUpdate = true, updateInterval = 60)
        )
        val launch = "subscription_updater_mine_app_launch_refresh"
        // The cold-start claim succeeds only once.
        assertTrue(app.claimAppLaunchSubscriptionRefresh())
        assertFalse(app.claimAppLaunchSubscriptionRefresh())
        app.scheduleAppLaunchSubscriptionRefreshFallback()
        // The fallback is scheduled to run after 60 000 ms, one minute.
        assertEquals(60_000L, WorkRun.spec(app, launch)!!.initialDelay)
        assertFalse(WorkRun.run(app, launch))
        val kinds = profiles("mine").values
        assertEquals(8, kinds.size)
        // The eight links give eight profiles that cover every config type except CUSTOM and
        // POLICYGROUP.
        assertEquals(EConfigType.entries.toSet() - EConfigType.CUSTOM - EConfigType.POLICYGROUP, kinds.map { it.configType }.toSet())
        assertEquals("192.0.2.*** : 443", kinds.single { it.remarks == "VL" }.description)
        // The fallback refresh restarts the 60-minute interval of mine's periodic work, so its
        // initial delay is more than 59 minutes.
        assertTrue(WorkRun.spec(app, "subscription_updater_mine")!!.initialDelay > TimeUnit.MINUTES.toMillis(59))
        val later = app.tryBeginSubscriptionUpdate()!!
        // A later foreground update's lease does not complete the cold-start refresh.
        assertFalse(later.completesColdStartRefresh)
        app.finishSubscriptionUpdate(later, true)

        fun custom(name: String, routing: String) =
            """{"remarks":"$name","inbounds":[],"routing":$routing,"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"$name.example","port":443}]}}]}"""
        // This fallback is queued before the foreground refresh below; when run, it sends no
        // request, as the unchanged request count shows.
        app.scheduleAppLaunchSubscriptionRefreshFallback()
        body = "[${custom("c1", "{}")},${custom("c2", "{}")}]"
        // The 2 ms pause puts the foreground refresh at a later millisecond than the fallback's
        // scheduling.
        Thread.sleep(2)
        assertEquals(2, updateMine().configCount)
        val requests = StandInServer.received.size
        assertFalse(WorkRun.run(app, launch))
        assertEquals(requests, StandInServer.received.size)
        val first = profiles("mine")
        assertEquals(setOf(EConfigType.CUSTOM), first.values.map { it.configType }.toSet())
        // Custom JSON configs keep their raw text, which still contains the outbounds.
        assertTrue(first.keys.all { MmkvManager.decodeServerRaw(it)!!.contains("outbounds") })
        // Only c2's routing changes, so c1 keeps its guid and c2 gets a new guid holding the new
        // raw config.
        body = "[${custom("c1", "{}")},${custom("c2", """{"domainStrategy":"IPOnDemand"}""")}]"
        updateMine()
        val second = profiles("mine")
        assertEquals("c1", second.getValue((second.keys intersect first.keys).single()).remarks)
        assertTrue(MmkvManager.decodeServerRaw((second.keys - first.keys).single())!!.contains("IPOnDemand"))

        // A WireGuard config file as the body yields exactly one profile.
        body = "[Interface]\nPrivateKey = abc=\nAddress = 10.1.0.2/32\n\n[Peer]\nPublicKey = def=\nEndpoint = 192.0.2.5:51820\n"
        assertEquals(1, updateMine().configCount)
        assertEquals(EConfigType.WIREGUARD, profiles("mine").values.single().configType)

        app.scheduleAppLaunchSubscriptionRefreshFallback()
        // Cancelling leaves the pending fallback in the CANCELLED state.
        SubscriptionUpdater.cancelAppLaunchRefresh(app)
        assertEquals(WorkInfo.State.CANCELLED, WorkRun.state(app, launch))
    }

    /**
     * A running automatic selection holds subscription updates off (the work retries) until its monitor
     * sees neither its marker nor its service and releases it. A marker with the test service running holds
     * them off too; one whose service is gone is cleared. Updates of the app's own subscription alone let a
     * selection start beside them, a user's subscription does not.
     */
    @Test
    fun updatesAndAutomaticSelectionTakeTurns() {
        val mine = SubscriptionItem("Mine", "https://subscriptions.example/sub/plain", autoUpdate = true)
        MmkvManager.encodeSubscription("mine", mine)
        // With an automatic selection begun, the periodic run retries and sends no request at all.
        assertTrue(app.tryBeginAutomaticSelection())
        assertTrue(runPeriodic())
        assertTrue(StandInServer.received.isEmpty())
        // Polls for up to ten seconds until the selection's monitor releases it and an update
        // lease can be taken.
        val deadline = System.currentTimeMillis() + 10_000
        var lease = app.tryBeginSubscriptionUpdate()
        while (lease == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            lease = app.tryBeginSubscriptionUpdate()
        }
        // While that lease is held and a user's subscription exists, no selection may start.
        assertFalse(app.tryBeginAutomaticSelection())
        app.finishSubscriptionUpdate(lease!!, true)
        // Once the lease is finished, the periodic run fetches the three trial servers.
        assertFalse(runPeriodic())
        assertEquals(3, profiles().size)

        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        // A marker timestamp of 1 with CoreTestService listed as running holds updates off; once
        // the service is gone, the marker is cleared and a lease is granted.
        MmkvManager.encodeSettings("pref_auto_selection_in_progress_at", 1L)
        activityManager.setServices(
            listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, CoreTestService::class.java); pid = 1 })
        )
        assertNull(app.tryBeginSubscriptionUpdate())
        activityManager.setServices(emptyList())
        app.finishSubscriptionUpdate(app.tryBeginSubscriptionUpdate()!!, true)
        assertFalse(MmkvManager.isAutoSelectionInProgress())

        // With the user's subscription disabled only the app's own subscription updates, so a
        // selection may start while its lease is held.
        MmkvManager.encodeSubscription("mine", mine.copy(enabled = false))
        val managedLease = app.tryBeginSubscriptionUpdate()!!
        assertTrue(app.tryBeginAutomaticSelection())
        app.finishSubscriptionUpdate(managedLease, true)
    }
}
