// Stand-in for the Arbitrage Pro backend, for tests and local runs. Accounts and scan jobs live in
// memory; the appraisal AI (Appraiser.kt) and document renderer (Documents.kt) are plain stand-ins.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.serialization.json.*

/** A failed call, answered with [status] and {"error": message}. */
internal class HttpError(val status: Int, message: String) : Exception(message)

/**
 * A JSON object from pairs whose values are strings, numbers, booleans, lists or JSON. Null values
 * are left out, so the app's decoder falls back to its defaults instead of failing on a null.
 */
internal fun jsonOf(vararg pairs: Pair<String, Any?>) =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to toJson(it.second) })

private fun toJson(v: Any?): JsonElement = when (v) {
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::toJson))
    else -> JsonPrimitive(v?.toString())
}

internal fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.obj(key: String) = this[key] as? JsonObject
internal fun Double.r2() = Math.round(this * 100) / 100.0
internal fun Double.r4() = Math.round(this * 10000) / 10000.0

/** The in-memory backend. Handlers run on a thread pool, so all state sits behind [lock]. */
class StubServer(adminInviteCode: String, private val publicUrl: String = "https://arbitragepro.test") {
    /** Every request as ("METHOD /path", body text), in arrival order. */
    val requests: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())

    private class Account(val id: Int, val name: String, val role: String, var limit: Int, val code: String) {
        var disabled = false
        var devices = 0
        var lastSeen: String? = null
    }

    // A job is done 800 ms after it starts, polled or not. Credits, scans and costs are read off
    // the job list, so a refund or a cost shows up at that moment without any bookkeeping.
    private class Job(val id: String, val kind: String, val owner: Account, val credits: Int, val costUsd: Double,
                      val result: JsonElement?, val error: String?) {
        val start = System.currentTimeMillis()
        val stage get() = ((System.currentTimeMillis() - start) / 400).toInt()
        val done get() = stage >= 2
    }

    private val lock = Any()
    private val accounts = mutableListOf(Account(1, "Admin", "admin", 1000, adminInviteCode))
    private val tokens = HashMap<String, Account>()
    private val jobs = LinkedHashMap<String, Job>()
    private var server: HttpServer? = null
    private var port = 0

    /** "http://127.0.0.1:PORT", once [start] has run. */
    val url: String get() = "http://127.0.0.1:" + port.also { check(it != 0) { "StubServer isn't started" } }

    /** Binds [port] on 127.0.0.1 (0: any free one) and starts serving; returns this for chaining. */
    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // Daemon workers, so a forgotten stop() can't keep a test JVM alive.
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.createContext("/", ::handle)
        s.start()
        server = s; this.port = s.address.port
        return this
    }

    /** Stops serving at once and frees the port. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val call = ex.requestMethod.uppercase() + " " + ex.requestURI.path.trimEnd('/')
        val body = ex.requestBody.readBytes().decodeToString()
        requests.add(call to body)
        val (status, reply) = try {
            200 to route(ex, call, body)
        } catch (e: Exception) {
            (if (e is HttpError) e.status else 500) to (JSON to jsonOf("error" to (e.message ?: "$e")).bytes())
        }
        ex.responseHeaders.set("Content-Type", reply.first)
        ex.sendResponseHeaders(status, reply.second.size.toLong())
        ex.responseBody.use { it.write(reply.second) }
    }

    private fun JsonElement.bytes() = toString().toByteArray()

    /** Serves exactly the calls the app's Api makes. */
    private fun route(ex: HttpExchange, call: String, body: String): Pair<String, ByteArray> {
        fun admin(block: () -> JsonObject): JsonObject {
            if (auth(ex).role != "admin") throw HttpError(403, "Only an admin can manage testers.")
            return synchronized(lock, block)
        }
        if (call == "POST /v1/export") return auth(ex).let { Documents.render(parse(body)) }
        val json = when {
            call == "GET /v1/config" -> jsonOf("version" to "stub", "publicUrl" to publicUrl)
            call == "POST /v1/register" -> register(parse(body).str("inviteCode").orEmpty().trim())
            call == "GET /v1/me" -> me(auth(ex))
            call == "POST /v1/scans/quick" || call == "POST /v1/scans/full" ->
                scan(auth(ex), call.substringAfterLast('/'), parse(body))
            call.startsWith("GET /v1/jobs/") -> job(auth(ex), call.substringAfterLast('/'))
            call == "POST /v1/links/preview" -> auth(ex).let { preview(parse(body).str("url").orEmpty().trim()) }
            call == "GET /v1/admin/accounts" -> admin { jsonOf("accounts" to accounts.map { it.json() }) }
            call == "POST /v1/admin/accounts" -> admin { addTester(parse(body)) }
            call.startsWith("PATCH /v1/admin/accounts/") -> admin { update(call.substringAfterLast('/'), parse(body)) }
            call == "GET /v1/admin/usage" -> admin { usage() }
            else -> throw HttpError(404, "There's nothing at $call.")
        }
        return JSON to json.bytes()
    }

    private fun parse(body: String) = if (body.isBlank()) JsonObject(emptyMap()) else
        runCatching { Json.parseToJsonElement(body) as JsonObject }.getOrElse { throw HttpError(400, "That isn't valid JSON.") }

    private fun auth(ex: HttpExchange): Account = synchronized(lock) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        tokens[token]?.apply { lastSeen = Instant.now().toString() } ?: throw HttpError(401, "Please sign in again.")
    }

    private fun Account.scans() = jobs.values.filter { it.owner === this }
    private fun Account.costUsd() = scans().filter { it.done && it.error == null }.sumOf { it.costUsd }.r4()
    // A failed job's credits come back once it has finished.
    private fun Account.used() = scans().filter { !(it.done && it.error != null) }.sumOf { it.credits }
    private fun Account.remaining() = (limit - used()).coerceAtLeast(0)

    private fun Account.json() = jsonOf(
        "id" to id, "name" to name, "role" to role, "creditsLimit" to limit, "creditsUsed" to used(),
        "creditsRemaining" to remaining(), "disabled" to disabled, "inviteCode" to code, "scans" to scans().size,
        "aiCostUsd" to costUsd(), "devices" to devices, "lastSeen" to lastSeen,
    )

    private fun register(code: String) = synchronized(lock) {
        val account = accounts.firstOrNull { code.isNotEmpty() && it.code.trim().equals(code, ignoreCase = true) }
            ?: throw HttpError(404, "That invite code isn't valid.")
        if (account.disabled) throw HttpError(403, "This account is switched off.")
        val token = UUID.randomUUID().toString() + UUID.randomUUID()
        tokens[token] = account
        account.devices++
        jsonOf("token" to token, "account" to account.json())
    }

    private fun me(account: Account) = synchronized(lock) {
        jsonOf("account" to account.json(), "creditCosts" to JsonObject(COSTS.mapValues { JsonPrimitive(it.value) }),
            "usage" to jsonOf("scans" to account.scans().size, "aiCostUsd" to account.costUsd()))
    }

    private fun scan(account: Account, kind: String, body: JsonObject): JsonObject {
        // The stand-in answer is worked out up front; polling only reveals it.
        val req = ScanRequest(body)
        val error = "Add a photo or a few notes first.".takeIf { req.photos == 0 && req.notes.isEmpty() }
        val result = if (error != null) null else if (kind == "quick") Appraiser.quick(req) else Appraiser.report(req)
        // Priced like a model call: a fixed part plus a share per photo.
        val costUsd = if (kind == "quick") 0.01 + 0.002 * req.photos else 0.20 + 0.01 * req.photos
        val cost = COSTS.getValue(kind)
        return synchronized(lock) {
            if (account.disabled) throw HttpError(403, "This account is switched off.")
            if (account.remaining() < cost) throw HttpError(402, "You're out of credits. Ask your admin for more.")
            val job = Job(UUID.randomUUID().toString(), kind, account, cost, costUsd.r4(), result, error)
            jobs[job.id] = job
            jsonOf("jobId" to job.id, "creditsRemaining" to account.remaining())
        }
    }

    private fun job(account: Account, id: String) = synchronized(lock) {
        val job = jobs[id]?.takeIf { it.owner === account } ?: throw HttpError(404, "That scan job doesn't exist.")
        val failed = job.done && job.error != null
        jsonOf(
            "id" to job.id, "kind" to job.kind,
            "status" to if (!job.done) "running" else if (failed) "failed" else "done",
            "progress" to if (job.done) "Done" else PROGRESS.getValue(job.kind)[job.stage],
            "result" to job.result?.takeIf { job.done }, "error" to job.error?.takeIf { job.done },
            "credits" to if (failed) 0 else job.credits, "costUsd" to if (job.done && !failed) job.costUsd else 0.0,
        )
    }

    private fun addTester(body: JsonObject): JsonObject {
        val name = body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw HttpError(400, "Give the tester a name.")
        val chars = ('A'..'Z') + ('0'..'9')
        var code: String
        do code = "AP-" + List(8) { chars.random(Random.Default) }.chunked(4).joinToString("-") { it.joinToString("") }
        while (accounts.any { it.code.equals(code, ignoreCase = true) })
        val account = Account(accounts.maxOf { it.id } + 1, name, "tester", credits(body) ?: 0, code)
        accounts.add(account)
        return jsonOf("account" to account.json())
    }

    private fun credits(body: JsonObject) =
        body.num("creditsLimit")?.toInt()?.also { if (it < 0) throw HttpError(400, "Credits can't be negative.") }

    private fun update(id: String, body: JsonObject): JsonObject {
        val account = accounts.firstOrNull { it.id.toString() == id } ?: throw HttpError(404, "There's no account $id.")
        credits(body)?.let { account.limit = it }
        (body["disabled"] as? JsonPrimitive)?.booleanOrNull?.let { account.disabled = it }
        return jsonOf("account" to account.json())
    }

    private fun usage(): JsonObject {
        val since = System.currentTimeMillis() - 30L * 24 * 3600 * 1000
        val finished = jobs.values.filter { it.done && it.error == null && it.start >= since }
        val rows = finished.groupBy { it.kind }.toSortedMap().map { (kind, list) ->
            val total = list.sumOf { it.costUsd }
            jsonOf("kind" to kind, "scans" to list.size, "avgCostUsd" to (total / list.size).r4(), "totalCostUsd" to total.r4())
        }
        return jsonOf("last30Days" to rows)
    }

    // --- Link preview: a listing page's title, description, price and photos ---

    private val web by lazy {
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).connectTimeout(Duration.ofSeconds(10)).build()
    }

    private fun get(uri: URI) =
        HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).header("User-Agent", "Mozilla/5.0").build()

    private fun preview(link: String): JsonObject {
        fun fail(why: String): Nothing = throw HttpError(422, "Couldn't read that listing ($why).")
        val uri = runCatching { URI(link) }.getOrNull()?.takeIf { it.scheme in WEB && it.host != null }
            ?: fail("not a web address")
        val page = runCatching { web.send(get(uri), BodyHandlers.ofString()) }.getOrElse { fail("the site didn't answer") }
        if (page.statusCode() !in 200..299) fail("the site answered ${page.statusCode()}")
        val html = page.body()
        val metas = Regex("<meta\\b[^>]*>", I).findAll(html).map { tag ->
            val attrs = ATTR.findAll(tag.value).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
            (attrs["property"] ?: attrs["name"]).orEmpty().lowercase() to unescape(attrs["content"].orEmpty())
        }.filter { it.second.isNotEmpty() }.toList()
        fun meta(key: String) = metas.firstOrNull { it.first == key }?.second
        val text = unescape(html.replace(Regex("<(script|style)\\b.*?</\\1>", ALL), " ").replace(Regex("<[^>]+>"), " "))
        // Price metadata first, else the first dollar amount a reader would see.
        val metaPrice = (meta("product:price:amount") ?: meta("og:price:amount"))?.replace(",", "")?.toDoubleOrNull()
        val price = metaPrice ?: DOLLARS.find(text)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
        val images = (metas.filter { it.first == "og:image" }.map { it.second } +
            Regex("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)", I).findAll(html).map { unescape(it.groupValues[1]) })
            .mapNotNull { runCatching { page.uri().resolve(it) }.getOrNull()?.takeIf { u -> u.scheme in WEB } }
            .distinct().take(12)
            .map { web.sendAsync(get(it), BodyHandlers.ofByteArray()) }
            // Small bodies are icons and tracking pixels, not photos of the item.
            .mapNotNull { f -> runCatching { f.join() }.getOrNull()?.takeIf { it.statusCode() in 200..299 && it.body().size > 1000 } }
            .take(6).map {
                jsonOf("data" to Base64.getEncoder().encodeToString(it.body()),
                    "mediaType" to it.headers().firstValue("Content-Type").orElse("image/jpeg").substringBefore(';').trim())
            }
        return jsonOf(
            "url" to link, "finalUrl" to page.uri(), "site" to page.uri().host.removePrefix("www."),
            "title" to (meta("og:title") ?: TITLE.find(html)?.let { unescape(it.groupValues[1]) }.orEmpty()),
            "description" to (meta("og:description") ?: meta("description").orEmpty()), "price" to price,
            "currency" to if (metaPrice == null) "USD".takeIf { price != null }
                else meta("product:price:currency") ?: meta("og:price:currency"),
            "images" to images,
        )
    }

    private fun unescape(s: String) = ENTITIES.fold(s) { acc, (k, v) -> acc.replace(k, v) }.replace(Regex("\\s+"), " ").trim()

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        val COSTS = mapOf("quick" to 1, "full" to 4)
        val PROGRESS = mapOf("quick" to listOf("Looking at your photos", "Checking recent sales"),
            "full" to listOf("Identifying the item", "Comparing recent sales and fees"))
        val WEB = setOf("http", "https")
        val I = RegexOption.IGNORE_CASE
        val ALL = setOf(I, RegexOption.DOT_MATCHES_ALL)
        val ATTR = Regex("([\\w:-]+)\\s*=\\s*[\"']([^\"']*)")
        val DOLLARS = Regex("\\$\\s?(\\d[\\d,]*(\\.\\d\\d)?)")
        val TITLE = Regex("<title[^>]*>(.*?)</title>", ALL)
        // &amp; goes last so "&amp;lt;" stays the literal text "&lt;".
        val ENTITIES = listOf("&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&#39;" to "'", "&nbsp;" to " ", "&amp;" to "&")
    }
}
