// Stand-in for the account backend: the gateway (gateway.example and its mirrors mirror-one.example,
// mirror-two.example, cdn.gateway.example) with sign-in (register, login, session delete) and the
// subscriptions (an account's own under /api/v1/account/subscription, refused to an account held inactive,
// the anonymous trial one at "/"), billing on account.example (catalog, checkout, order
// status, cancel), and a subscription a user adds by hand (/sub/plain on any host). Users, sessions
// and orders live in memory. An order
// stays unpaid until a test calls markOrderPaid or markOrderFulfilled. The subscriptions list the
// server's open relays as share links.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object StandInAccounts {
    const val TRIAL_DAYS = 3
    const val DAY_SECONDS = 86_400L
    const val GIB = 1L shl 30
    const val TRIAL_LIMIT_BYTES = 5 * GIB
    val gatewayHosts = listOf("gateway.example", "mirror-one.example", "mirror-two.example", "cdn.gateway.example")

    /** An account; a test may change its fields, say to let it expire or use up its traffic. */
    class User(val login: String, val password: String, val email: String?) {
        @Volatile var status = "ACTIVE"
        @Volatile var expireAt = now() + TRIAL_DAYS * DAY_SECONDS
        @Volatile var trafficUsedBytes = 0L
        @Volatile var trafficLimitBytes = 10 * GIB
        @Volatile var planId: Int? = null
        @Volatile var subscriptionType: String? = null
    }

    class Order(val ref: String, val login: String, val planId: Int, val tariff: String, val amountRub: Long, val key: String) {
        val expiresAt = now() + 1_800L
        @Volatile var status = "pending"
        @Volatile var fulfillmentStatus = "pending"
        @Volatile var subscriptionExpiresAt: Long? = null
        val paymentUrl get() = "https://vpn-service.example/pay/$ref"
    }

    private class Plan(val id: Int, val name: String, val durationDays: Int)
    private class Tariff(val code: String, val label: String, val deviceLimit: Int, val trafficLimitGb: Long, val monthlyRub: Long)

    private val plans = listOf(Plan(1, "1 month", 30), Plan(2, "3 months", 90), Plan(3, "12 months", 365))
    private val tariffs = listOf(Tariff("standard", "Standard", 3, 100, 199), Tariff("family", "Family", 5, 500, 349))
    private val paymentMethods = mapOf("sbp" to "SBP", "card" to "Bank card")

    private val gson = Gson()
    private val random = SecureRandom()
    private val emailPattern = Regex("^[^@\\s]{1,64}@[^@\\s.][^@\\s]*\\.[^@\\s.]+$")
    private val userTable = ConcurrentHashMap<String, User>()
    private val registrations = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val orderList = CopyOnWriteArrayList<Order>()

    val users: Collection<User> get() = userTable.values
    /** Access tokens not revoked. */
    val activeTokens: Set<String> get() = sessions.keys.toSet()
    /** Orders in the order they were made. */
    val orders: List<Order> get() = orderList.toList()

    /** The anonymous trial's allowance, sent in its Subscription-Userinfo header. */
    @Volatile var trialUsedBytes = 0L
    @Volatile var trialExpireAt = 0L

    init {
        reset()
    }

    fun reset() {
        userTable.clear()
        registrations.clear()
        sessions.clear()
        orderList.clear()
        trialUsedBytes = 0L
        trialExpireAt = now() + TRIAL_DAYS * DAY_SECONDS
    }

    fun addUser(login: String, password: String, email: String? = null): User =
        User(login, password, email).also { userTable[login] = it }

    fun user(login: String): User? = userTable[login]

    fun order(ref: String): Order? = orderList.firstOrNull { it.ref == ref }

    /** The payment arrived; the order still waits for fulfilment. */
    fun markOrderPaid(ref: String) {
        val order = requireNotNull(order(ref)) { "no order $ref" }
        if (order.status == "pending") order.status = "paid"
    }

    /** Pays (if need be) and fulfils the order: the account gets the plan's days on top of what it has. */
    @Synchronized
    fun markOrderFulfilled(ref: String) {
        markOrderPaid(ref)
        val order = order(ref)!!
        if (order.status != "paid" || order.fulfillmentStatus == "fulfilled") return
        val user = userTable.getValue(order.login)
        val plan = plans.first { it.id == order.planId }
        user.expireAt = maxOf(user.expireAt, now()) + plan.durationDays * DAY_SECONDS
        user.trafficLimitBytes = tariffs.first { it.code == order.tariff }.trafficLimitGb * GIB
        user.status = "ACTIVE"
        user.planId = plan.id
        user.subscriptionType = order.tariff
        order.subscriptionExpiresAt = user.expireAt
        order.fulfillmentStatus = "fulfilled"
    }

    /** The share links for the open relays: vless to 127.0.0.1 on each relay's port, named by its remarks. */
    fun shareLinks(owner: String): String = StandInServer.relays.joinToString("\n") { relay ->
        val id = UUID.nameUUIDFromBytes("$owner:${relay.port}".toByteArray())
        val name = URLEncoder.encode(relay.remarks, "UTF-8").replace("+", "%20")
        "vless://$id@127.0.0.1:${relay.port}?encryption=none&security=none&type=tcp#$name"
    }

    internal fun install() {
        for (host in gatewayHosts) {
            StandInServer.route(host, "/api/v1/account/register") { post(it) { register(it) } }
            StandInServer.route(host, "/api/v1/account/login") { post(it) { login(it) } }
            StandInServer.route(host, "/api/v1/account/session") { revokeSession(it) }
            StandInServer.route(host, "/api/v1/account/subscription") { exchange ->
                val user = bearerUser(exchange) ?: return@route
                // An account held inactive gets none; a 403 leaves its session as it is. An expired one gets its
                // subscription, with its past expiry in the header.
                if (user.status != "ACTIVE") {
                    return@route json(exchange, 403, mapOf("ok" to false, "error" to "subscription_inactive"))
                }
                val userInfo = "upload=0; download=${user.trafficUsedBytes}; total=${user.trafficLimitBytes}; expire=${user.expireAt}"
                subscription(exchange, shareLinks(user.login), base64 = true, userInfo)
            }
            StandInServer.route(host, "/") { exchange ->
                val device = exchange.requestHeaders.getFirst("X-Hwid") ?: exchange.requestHeaders.getFirst("X-Fluffy-Device")
                val userInfo = "upload=0; download=$trialUsedBytes; total=$TRIAL_LIMIT_BYTES; expire=$trialExpireAt"
                subscription(exchange, shareLinks("trial:$device"), base64 = true, userInfo)
            }
        }
        StandInServer.route("*", "/sub/plain") { exchange -> subscription(exchange, shareLinks("user"), base64 = false, null) }
        val billing = "/api/v1/account/billing"
        StandInServer.route("account.example", "$billing/catalog") { exchange -> bearerUser(exchange)?.let { catalog(exchange, it) } }
        StandInServer.route("account.example", "$billing/checkout") { exchange ->
            post(exchange) { bearerUser(exchange)?.let { checkout(exchange, it) } }
        }
        StandInServer.route("account.example", "$billing/orders/*") { exchange ->
            val user = bearerUser(exchange) ?: return@route
            val parts = exchange.requestURI.path.removePrefix("$billing/orders/").split('/')
            val order = order(parts[0])?.takeIf { it.login == user.login }
            when {
                order == null -> json(exchange, 404, mapOf("ok" to false, "error" to "order_not_found"))
                parts.size == 1 && exchange.requestMethod == "GET" -> json(exchange, 200, orderJson(order))
                parts.getOrNull(1) == "cancel" && exchange.requestMethod == "DELETE" -> {
                    // A paid order is answered as it is; only an unpaid one can still be cancelled.
                    if (order.status == "pending") order.status = "cancelled"
                    json(exchange, 200, orderJson(order))
                }
                else -> StandInServer.respond(exchange, 405, ByteArray(0))
            }
        }
    }

    /** Register is idempotent by requestId: a repeated one gets the first answer again. */
    private fun register(exchange: HttpExchange): Unit = synchronized(this) {
        val body = jsonBody(exchange)
        val requestId = body?.text("requestId")?.trim().orEmpty()
        registrations[requestId]?.let { return json(exchange, 200, it) }
        val email = body?.text("email")?.trim()?.lowercase().orEmpty()
        when {
            requestId.isEmpty() || !emailPattern.matches(email) -> json(exchange, 422, mapOf("ok" to false, "error" to "invalid_email"))
            userTable.values.any { it.email == email } -> json(exchange, 409, mapOf("ok" to false, "error" to "email_exists"))
            else -> {
                var login: String
                do login = "user" + (100_000 + random.nextInt(900_000)) while (userTable.containsKey(login))
                val user = addUser(login, token(9), email)
                val answer = gson.toJson(
                    sessionJson(user) + mapOf(
                        "generatedLogin" to user.login,
                        "generatedPassword" to user.password,
                        "emailVerificationSent" to true,
                        "trialActivated" to true,
                        "trialDays" to TRIAL_DAYS
                    )
                )
                registrations[requestId] = answer
                json(exchange, 200, answer)
            }
        }
    }

    /** The login is the generated one or the e-mail address; a wrong pair is a 401. */
    private fun login(exchange: HttpExchange) {
        val body = jsonBody(exchange)
        val login = body?.text("login")?.trim().orEmpty()
        val user = userTable[login] ?: userTable.values.firstOrNull { it.email != null && it.email == login.lowercase() }
        if (user == null || user.password != body?.text("password")) {
            return json(exchange, 401, mapOf("ok" to false, "error" to "invalid_credentials"))
        }
        json(exchange, 200, sessionJson(user))
    }

    private fun revokeSession(exchange: HttpExchange) {
        if (exchange.requestMethod != "DELETE") return StandInServer.respond(exchange, 405, ByteArray(0))
        val token = bearerToken(exchange)
        if (token == null || sessions.remove(token) == null) return StandInServer.respond(exchange, 401, ByteArray(0))
        StandInServer.respond(exchange, 204, ByteArray(0))
    }

    private fun catalog(exchange: HttpExchange, user: User) {
        val current = user.planId?.let { id ->
            val tariff = tariffs.firstOrNull { it.code == user.subscriptionType }
            mapOf(
                "planId" to id,
                "planName" to plans.first { it.id == id }.name,
                "subscriptionType" to tariff?.code,
                "subscriptionTypeLabel" to tariff?.label,
                "expiresAt" to user.expireAt
            )
        }
        json(
            exchange, 200, mapOf(
                "ok" to true,
                "paymentsEnabled" to true,
                "currency" to "RUB",
                "plans" to plans.map { plan ->
                    mapOf(
                        "id" to plan.id,
                        "name" to plan.name,
                        "durationDays" to plan.durationDays,
                        "kind" to "subscription",
                        "tariffs" to tariffs.map {
                            mapOf(
                                "code" to it.code,
                                "label" to it.label,
                                "description" to "${it.deviceLimit} devices, ${it.trafficLimitGb} GB",
                                "priceRub" to price(plan, it),
                                "deviceLimit" to it.deviceLimit,
                                "trafficLimitGb" to it.trafficLimitGb
                            )
                        }
                    )
                },
                "paymentMethods" to paymentMethods.map { (code, label) -> mapOf("code" to code, "label" to label) },
                "currentSubscription" to current
            )
        )
    }

    /** A repeated idempotency key gets the order it first made. */
    private fun checkout(exchange: HttpExchange, user: User): Unit = synchronized(this) {
        val body = jsonBody(exchange)
        val key = body?.text("idempotencyKey")?.trim().orEmpty()
        orderList.firstOrNull { it.login == user.login && it.key == key }?.let { return json(exchange, 200, orderJson(it)) }
        val planId = runCatching { body?.get("planId")?.asInt }.getOrNull()
        val plan = plans.firstOrNull { it.id == planId }
        val tariff = tariffs.firstOrNull { it.code == body?.text("subscriptionType") }
        if (plan == null || tariff == null || body?.text("paymentMethod") !in paymentMethods || key.isEmpty()) {
            return json(exchange, 422, mapOf("ok" to false, "error" to "invalid_checkout"))
        }
        val order = Order(token(12), user.login, plan.id, tariff.code, price(plan, tariff), key)
        orderList += order
        json(exchange, 200, orderJson(order))
    }

    private fun orderJson(order: Order): Map<String, Any?> = mapOf(
        "ok" to true,
        "orderId" to order.ref,
        "status" to order.status,
        "fulfillmentStatus" to order.fulfillmentStatus,
        "amountRub" to order.amountRub,
        "paymentUrl" to order.paymentUrl,
        "expiresAt" to order.expiresAt,
        "subscriptionExpiresAt" to order.subscriptionExpiresAt,
        "refreshSubscription" to (order.fulfillmentStatus == "fulfilled")
    )

    /** Opens a session for [user] and describes it as login and registration answer. */
    private fun sessionJson(user: User): Map<String, Any> {
        val token = token(24)
        sessions[token] = user.login
        return mapOf(
            "accessToken" to token,
            "username" to user.login,
            "status" to if (user.expireAt <= now()) "EXPIRED" else user.status,
            "expireAt" to user.expireAt,
            "trafficUsedBytes" to user.trafficUsedBytes,
            "trafficLimitBytes" to user.trafficLimitBytes
        )
    }

    /** The share links one per line, or base64 of them as the gateway sends them. */
    private fun subscription(exchange: HttpExchange, links: String, base64: Boolean, userInfo: String?) {
        if (exchange.requestMethod != "GET") return StandInServer.respond(exchange, 405, ByteArray(0))
        val body = if (base64) Base64.getEncoder().encodeToString(links.toByteArray()) else links
        userInfo?.let { exchange.responseHeaders["Subscription-Userinfo"] = it }
        StandInServer.respond(exchange, 200, body.toByteArray(), "text/plain; charset=utf-8")
    }

    private fun post(exchange: HttpExchange, handler: () -> Unit) =
        if (exchange.requestMethod == "POST") handler() else StandInServer.respond(exchange, 405, ByteArray(0))

    private fun bearerToken(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    /** The signed-in user, or null after answering 401 for a missing, unknown or revoked token. */
    private fun bearerUser(exchange: HttpExchange): User? {
        val user = bearerToken(exchange)?.let { sessions[it] }?.let { userTable[it] }
        if (user == null) json(exchange, 401, mapOf("ok" to false, "error" to "unauthorized"))
        return user
    }

    private fun price(plan: Plan, tariff: Tariff): Long = tariff.monthlyRub * plan.durationDays / 30

    private fun token(bytes: Int): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun now(): Long = System.currentTimeMillis() / 1000L

    private fun jsonBody(exchange: HttpExchange): JsonObject? =
        runCatching { JsonParser.parseString(StandInServer.bodyText(exchange)).asJsonObject }.getOrNull()

    private fun JsonObject.text(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    private fun json(exchange: HttpExchange, status: Int, value: Any) =
        StandInServer.respond(exchange, status, (value as? String ?: gson.toJson(value)).toByteArray(), "application/json; charset=utf-8")
}
