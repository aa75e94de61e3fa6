// Stand-in for a DNS-over-HTTPS resolver with the JSON API (application/dns-json) that
// SecureDnsBootstrapResolver queries: GET /dns-query?name=...&type=A|AAAA|1|28 on dns.example, once a
// setting points the resolver at it. Answers come from a table a test sets; a name not in it is no such
// name (NXDOMAIN).
package standin

import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

object StandInDns {
    private val table = ConcurrentHashMap<String, List<String>>()

    /** [name] resolves to [addresses] (IPv4 for A, IPv6 for AAAA); none makes it NXDOMAIN. */
    fun answer(name: String, vararg addresses: String) {
        table[name.trimEnd('.').lowercase()] = addresses.toList()
    }

    fun reset() = table.clear()

    internal fun install() {
        StandInServer.route("dns.example", "/dns-query") { exchange ->
            val query = StandInServer.queryParameters(exchange)
            val name = query["name"]?.trimEnd('.')?.lowercase()
            // Only A and AAAA get answers (others get 400), each with a fixed TTL of 300, where a
            // real DNS-over-HTTPS JSON resolver answers other types and counts TTLs down.
            val type = when (query["type"]?.uppercase() ?: "A") {
                "A", "1" -> 1
                "AAAA", "28" -> 28
                else -> null
            }
            if (name.isNullOrEmpty() || type == null) return@route StandInServer.respond(exchange, 400, ByteArray(0))
            val addresses = table[name].orEmpty()
            val answers = addresses.filter { (':' in it) == (type == 28) }
                .map { mapOf("name" to "$name.", "type" to type, "TTL" to 300, "data" to it) }
            val response = mapOf(
                "Status" to if (addresses.isEmpty()) 3 else 0,
                "TC" to false, "RD" to true, "RA" to true, "AD" to false, "CD" to false,
                "Question" to listOf(mapOf("name" to "$name.", "type" to type)),
                "Answer" to answers.ifEmpty { null }
            )
            StandInServer.respond(exchange, 200, Gson().toJson(response).toByteArray(), "application/dns-json")
        }
    }
}
