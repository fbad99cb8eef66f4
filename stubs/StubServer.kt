// Stand-in for the Arbitrage Pro backend, for tests and local runs. It keeps accounts, credits and
// scan jobs in memory; the appraisal AI (Appraiser.kt) and the document renderer (Documents.kt)
// are plain stand-ins that work their answers out from each request.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A call that fails: answered with [status] and {"error": message}. */
internal class HttpError(val status: Int, message: String) : Exception(message)

/** The in-memory backend. All state sits behind one lock, since handlers run on a thread pool. */
class StubServer(adminInviteCode: String, private val publicUrl: String = "https://arbitragepro.test") {
    /** Every request as ("METHOD /path", body text), in arrival order. */
    val requests: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())

    private class Account(val id: Int, val name: String, val role: String, var creditsLimit: Int, val inviteCode: String) {
        var creditsUsed = 0
        var disabled = false
        var scans = 0
        var aiCostUsd = 0.0
        var devices = 0
        var lastSeen: String? = null
        val remaining get() = (creditsLimit - creditsUsed).coerceAtLeast(0)
    }

    private class Job(val id: String, val kind: String, val owner: Account, val credits: Int,
                      val costUsd: Double, val result: JsonElement?, val error: String?) {
        val startedAt = System.currentTimeMillis()
        var polls = 0
        var settled = false
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val accounts = mutableListOf(Account(1, "Admin", "admin", 1000, adminInviteCode))
    private val tokens = HashMap<String, Account>()
    private val jobs = LinkedHashMap<String, Job>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var port = 0

    /** "http://127.0.0.1:PORT"; valid once [start] has run. */
    val url: String
        get() = "http://127.0.0.1:" + port.also { check(it != 0) { "StubServer isn't started" } }

    /** Binds a free port on 127.0.0.1 and starts serving; returns this for chaining. */
    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Daemon workers, so a forgotten stop() can't keep a test JVM alive.
        val p = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        server = s; pool = p; port = s.address.port
        return this
    }

    /** Stops serving at once and frees the port. */
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null; pool = null
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.trimEnd('/')
        val body = ex.requestBody.readBytes().decodeToString()
        requests.add("$method $path" to body)
        val (status, type, bytes) = try {
            route(ex, "$method $path", body).let { Triple(200, it.first, it.second) }
        } catch (e: HttpError) {
            Triple(e.status, JSON, error(e.message))
        } catch (e: Exception) {
            Triple(500, JSON, error("The stand-in server failed: $e"))
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String?) = buildJsonObject { put("error", message) }.toString().toByteArray()

    private fun ok(json: JsonElement) = JSON to json.toString().toByteArray()

    /** Serves exactly the calls the app's Api makes; anything else is a 404. */
    private fun route(ex: HttpExchange, call: String, body: String): Pair<String, ByteArray> = when {
        call == "GET /v1/config" -> ok(buildJsonObject { put("version", "stub"); put("publicUrl", publicUrl) })
        call == "POST /v1/register" -> ok(register(parse(body)))
        call == "GET /v1/me" -> ok(me(auth(ex)))
        call == "POST /v1/scans/quick" -> ok(startScan(auth(ex), "quick", parse(body)))
        call == "POST /v1/scans/full" -> ok(startScan(auth(ex), "full", parse(body)))
        call.startsWith("GET /v1/jobs/") -> ok(job(auth(ex), call.substringAfterLast('/')))
        call == "POST /v1/links/preview" -> auth(ex).let { ok(preview(parse(body).str("url").orEmpty())) }
        call == "POST /v1/export" -> auth(ex).let { Documents.render(parse(body)) }
        call == "GET /v1/admin/accounts" -> ok(admin(ex) { buildJsonObject { put("accounts", JsonArray(accounts.map { it.json() })) } })
        call == "POST /v1/admin/accounts" -> ok(admin(ex) { createTester(parse(body)) })
        call.startsWith("PATCH /v1/admin/accounts/") -> ok(admin(ex) { update(call.substringAfterLast('/'), parse(body)) })
        call == "GET /v1/admin/usage" -> ok(admin(ex) { usage() })
        else -> throw HttpError(404, "There's nothing at $call.")
    }

    private fun parse(body: String): JsonObject = if (body.isBlank()) JsonObject(emptyMap()) else
        runCatching { kotlinx.serialization.json.Json.parseToJsonElement(body) as JsonObject }
            .getOrElse { throw HttpError(400, "That request wasn't valid JSON.") }

    private fun auth(ex: HttpExchange): Account = synchronized(lock) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val account = tokens[token] ?: throw HttpError(401, "Please sign in again with your invite code.")
        account.lastSeen = Instant.now().toString()
        account
    }

    private fun <T> admin(ex: HttpExchange, block: () -> T): T {
        val account = auth(ex)
        if (account.role != "admin") throw HttpError(403, "Only an admin can manage testers.")
        return synchronized(lock) { settleDue(); block() }
    }

    private fun Account.json() = buildJsonObject {
        put("id", id); put("name", name); put("role", role)
        put("creditsLimit", creditsLimit); put("creditsUsed", creditsUsed); put("creditsRemaining", remaining)
        put("disabled", disabled); put("inviteCode", inviteCode); put("scans", scans)
        put("aiCostUsd", aiCostUsd.r4()); put("devices", devices); put("lastSeen", lastSeen)
    }

    private fun register(body: JsonObject) = synchronized(lock) {
        val code = body.str("inviteCode").orEmpty().trim()
        val account = accounts.firstOrNull { code.isNotEmpty() && it.inviteCode.trim().equals(code, ignoreCase = true) }
            ?: throw HttpError(404, "That invite code isn't valid.")
        if (account.disabled) throw HttpError(403, "This account is switched off.")
        val token = randomHex(32)
        tokens[token] = account
        account.devices++
        account.lastSeen = Instant.now().toString()
        buildJsonObject { put("token", token); put("account", account.json()) }
    }

    private fun me(account: Account) = synchronized(lock) {
        settleDue()
        buildJsonObject {
            put("account", account.json())
            put("creditCosts", buildJsonObject { COSTS.forEach { (k, v) -> put(k, v) } })
            put("usage", buildJsonObject { put("scans", account.scans); put("aiCostUsd", account.aiCostUsd.r4()) })
        }
    }

    private fun startScan(account: Account, kind: String, body: JsonObject): JsonObject {
        // The stand-in answer is worked out up front, outside the lock; polling only reveals it.
        val req = ScanRequest(body)
        val failure = if (req.photos == 0 && req.notes.isEmpty()) "There's nothing to look at: add a photo or some notes." else null
        val result = when {
            failure != null -> null
            kind == "quick" -> Appraiser.quick(req)
            else -> Appraiser.report(req)
        }
        // Priced like a model call: a fixed part plus a share per uploaded photo.
        val costUsd = if (kind == "quick") 0.01 + 0.002 * req.photos else 0.20 + 0.01 * req.photos
        val cost = COSTS.getValue(kind)
        return synchronized(lock) {
            if (account.disabled) throw HttpError(403, "This account is switched off.")
            if (account.remaining < cost) throw HttpError(402, "You're out of credits. Ask your admin for more.")
            account.creditsUsed += cost
            account.scans++
            val job = Job(UUID.randomUUID().toString(), kind, account, cost, costUsd.r4(), result, failure)
            jobs[job.id] = job
            buildJsonObject { put("jobId", job.id); put("creditsRemaining", account.remaining) }
        }
    }

    /** Progress step: moves on with each poll or every 400 ms, whichever is sooner; 2 means finished. */
    private fun Job.stage() = maxOf(polls, ((System.currentTimeMillis() - startedAt) / 400).toInt())

    private fun job(account: Account, id: String) = synchronized(lock) {
        val job = jobs[id]?.takeIf { it.owner === account } ?: throw HttpError(404, "That scan job doesn't exist.")
        val stage = job.stage()
        job.polls++
        if (stage >= 2) settle(job)
        buildJsonObject {
            put("id", job.id); put("kind", job.kind)
            when {
                stage < 2 -> { put("status", "running"); put("progress", PROGRESS.getValue(job.kind)[stage]) }
                job.error != null -> { put("status", "failed"); put("progress", "Failed"); put("error", job.error) }
                else -> { put("status", "done"); put("progress", "Done"); put("result", job.result!!) }
            }
            put("credits", if (job.error == null) job.credits else 0)
            put("costUsd", if (stage >= 2 && job.error == null) job.costUsd else 0.0)
        }
    }

    /** Books a finished job once: its cost for a result, a refund for a failure. Call under the lock. */
    private fun settle(job: Job) {
        if (job.settled) return
        job.settled = true
        if (job.error != null) job.owner.creditsUsed = (job.owner.creditsUsed - job.credits).coerceAtLeast(0)
        else job.owner.aiCostUsd += job.costUsd
    }

    // Jobs finish by time even if nobody polls, so totals must not wait for a poll.
    private fun settleDue() = jobs.values.filter { !it.settled && it.stage() >= 2 }.forEach(::settle)

    private fun createTester(body: JsonObject): JsonObject {
        val name = body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw HttpError(400, "Give the tester a name.")
        val limit = body.num("creditsLimit")?.toInt() ?: 0
        if (limit < 0) throw HttpError(400, "Credits can't be negative.")
        var code: String
        do {
            code = "AP-" + (1..8).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("").chunked(4).joinToString("-")
        } while (accounts.any { it.inviteCode.equals(code, ignoreCase = true) })
        val account = Account(accounts.maxOf { it.id } + 1, name, "tester", limit, code)
        accounts.add(account)
        return buildJsonObject { put("account", account.json()) }
    }

    private fun update(id: String, body: JsonObject): JsonObject {
        val account = accounts.firstOrNull { it.id.toString() == id } ?: throw HttpError(404, "There's no account $id.")
        body.num("creditsLimit")?.toInt()?.let {
            if (it < 0) throw HttpError(400, "Credits can't be negative.")
            account.creditsLimit = it
        }
        body.bool("disabled")?.let { account.disabled = it }
        return buildJsonObject { put("account", account.json()) }
    }

    private fun usage(): JsonObject {
        val since = System.currentTimeMillis() - 30L * 24 * 3600 * 1000
        val rows = jobs.values.filter { it.settled && it.error == null && it.startedAt >= since }
            .groupBy { it.kind }.toSortedMap().map { (kind, list) ->
                val total = list.sumOf { it.costUsd }
                buildJsonObject {
                    put("kind", kind); put("scans", list.size)
                    put("avgCostUsd", (total / list.size).r4()); put("totalCostUsd", total.r4())
                }
            }
        return buildJsonObject { put("last30Days", JsonArray(rows)) }
    }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // --- Link preview: reads a listing page's title, description, price and photos ---

    private val web by lazy {
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).connectTimeout(Duration.ofSeconds(10)).build()
    }

    private fun get(uri: URI) = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10))
        .header("User-Agent", "Mozilla/5.0 (ArbitragePro stand-in)").GET().build()

    private fun preview(link: String): JsonObject {
        val uri = runCatching { URI(link.trim()) }.getOrNull()?.takeIf { it.scheme in WEB && it.host != null }
            ?: throw HttpError(422, "Couldn't read that listing (that isn't a web address).")
        val page = try {
            web.send(get(uri), BodyHandlers.ofByteArray())
        } catch (e: Exception) {
            throw HttpError(422, "Couldn't read that listing (the site didn't answer).")
        }
        if (page.statusCode() !in 200..299) throw HttpError(422, "Couldn't read that listing (the site answered ${page.statusCode()}).")
        val html = page.body().decodeToString()
        val base = page.uri()
        val metas = META.findAll(html).map { tag ->
            val attrs = ATTR.findAll(tag.value).associate { it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] } }
            (attrs["property"] ?: attrs["name"] ?: attrs["itemprop"]).orEmpty().lowercase() to unescape(attrs["content"].orEmpty()).trim()
        }.filter { it.second.isNotEmpty() }.toList()
        fun meta(key: String) = metas.firstOrNull { it.first == key }?.second
        val title = meta("og:title") ?: TITLE.find(html)?.let { unescape(it.groupValues[1]).replace(SPACES, " ").trim() }.orEmpty()
        val description = meta("og:description") ?: meta("description").orEmpty()
        var price = (meta("product:price:amount") ?: meta("og:price:amount"))?.replace(",", "")?.toDoubleOrNull()
        var currency = meta("product:price:currency") ?: meta("og:price:currency")
        if (price == null) {
            // No price metadata: take the first dollar amount a reader would see on the page.
            val text = unescape(html.replace(SCRIPTS, " ").replace(TAGS, " "))
            price = DOLLARS.find(text)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
            if (price != null) currency = "USD"
        }
        val candidates = (metas.filter { it.first == "og:image" }.map { it.second } + IMG.findAll(html).map { unescape(it.groupValues[1]) })
            .mapNotNull { runCatching { base.resolve(it.trim()) }.getOrNull()?.takeIf { u -> u.scheme in WEB } }.distinct().take(12)
        // Fetched together; tiny bodies are icons and tracking pixels, not photos of the item.
        val images = candidates.map { web.sendAsync(get(it), BodyHandlers.ofByteArray()) }
            .mapNotNull { f -> runCatching { f.join() }.getOrNull()?.takeIf { it.statusCode() in 200..299 && it.body().size > 1000 } }
            .take(6).map {
                buildJsonObject {
                    put("data", Base64.getEncoder().encodeToString(it.body()))
                    put("mediaType", it.headers().firstValue("Content-Type").orElse("image/jpeg").substringBefore(';').trim())
                }
            }
        val warnings = listOfNotNull(
            "No title found on the page.".takeIf { title.isEmpty() },
            "No price found on the page.".takeIf { price == null },
            "No photos could be loaded from the page.".takeIf { images.isEmpty() },
        )
        return buildJsonObject {
            put("url", link.trim()); put("finalUrl", base.toString()); put("site", base.host.removePrefix("www."))
            put("title", title); put("description", description); put("price", price); put("currency", currency)
            put("images", JsonArray(images)); put("warnings", JsonArray(warnings.map { kotlinx.serialization.json.JsonPrimitive(it) }))
        }
    }

    private fun unescape(s: String) = ENTITY.replace(s) { m ->
        val e = m.groupValues[1]
        when {
            e.startsWith("#x", true) -> e.drop(2).toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: m.value
            e.startsWith("#") -> e.drop(1).toIntOrNull()?.let { String(Character.toChars(it)) } ?: m.value
            else -> NAMED[e.lowercase()] ?: m.value
        }
    }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val COSTS = mapOf("quick" to 1, "full" to 4)
        val PROGRESS = mapOf(
            "quick" to listOf("Looking at your photos", "Checking recent sales"),
            "full" to listOf("Identifying the item", "Comparing recent sales and fees"),
        )
        val WEB = setOf("http", "https")
        val NAMED = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ")
        val I = RegexOption.IGNORE_CASE
        val META = Regex("<meta\\b[^>]*>", I)
        val ATTR = Regex("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')")
        val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(I, RegexOption.DOT_MATCHES_ALL))
        val IMG = Regex("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", I)
        val SCRIPTS = Regex("<(script|style)\\b.*?</\\1>", setOf(I, RegexOption.DOT_MATCHES_ALL))
        val TAGS = Regex("<[^>]+>")
        val SPACES = Regex("\\s+")
        val DOLLARS = Regex("\\$\\s?(\\d[\\d,]*(?:\\.\\d{1,2})?)")
        val ENTITY = Regex("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);")
    }
}
