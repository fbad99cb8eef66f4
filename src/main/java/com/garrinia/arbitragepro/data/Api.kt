/*
 * Exposes the backend's JSON endpoints as suspend functions that share one OkHttp client. Every
 * public method builds a JSON body and hands it to call, which passes it to execute and decodes
 * the reply into the requested type with appJson. execute resolves the base URL and optional token
 * at send time and runs the blocking request on the IO dispatcher. It turns non-success replies
 * and network failures into ApiException. export uses execute directly to get raw bytes.
 */
package com.garrinia.arbitragepro.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin client for the Arbitrage Pro backend.
 * `baseUrlProvider` is re-read on every call.
 * `authed = false` calls (register, config) go out without the bearer token.
 */
class Api(
    private val baseUrlProvider: suspend () -> String,
    private val tokenProvider: suspend () -> String?,
) {

    /**
     * One client serves every call, so connections are pooled. A read or write may stall for up to
     * 120 s before failing with an IOException, which execute reports as unreachable.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Trailing slashes are stripped, so a base of "host//" with "/v1/me" yields "host/v1/me"
     * rather than a doubled slash.
     */
    private suspend fun url(path: String) = baseUrlProvider().trimEnd('/') + path

    private suspend fun execute(
        method: String,
        path: String,
        body: JsonElement? = null,
        authed: Boolean = true,
    ): ByteArray = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url(path))
        // A null token sends the request without Authorization, even when authed is true.
        if (authed) tokenProvider()?.let { builder.header("Authorization", "Bearer $it") }

        // OkHttp refuses POST and PATCH without a body, so these get an empty JSON-typed body when
        // none is given. Other methods get null.
        val requestBody = body?.let { appJson.encodeToString(JsonElement.serializer(), it).toRequestBody(jsonType) }
            ?: if (method == "POST" || method == "PATCH") ByteArray(0).toRequestBody(jsonType) else null
        builder.method(method, requestBody)

        try {
            http.newCall(builder.build()).execute().use {
                // The bytes are read inside use, before the response is closed. An absent body
                // counts as zero bytes.
                val bytes = it.body?.bytes() ?: ByteArray(0)
                if (!it.isSuccessful) {
                    // The message comes from a top-level "error" string in the reply. If parsing
                    // fails or the field is absent, it falls back to the status code, so a 503
                    // gives "Server error (503).".
                    val serverError = runCatching {
                        appJson.parseToJsonElement(bytes.decodeToString()).jsonObject["error"]
                            ?.jsonPrimitive?.content
                    }.getOrNull()
                    throw ApiException(serverError ?: "Server error (${it.code}).", it.code)
                }
                bytes
            }
        } catch (e: IOException) {
            // Connect, timeout and read failures all collapse into this one message-only
            // ApiException.
            throw ApiException("Can't reach the Arbitrage Pro server. Check your connection and try again.")
        }
    }

    /**
     * Reified T lets each call site pick its serializer. Errors from execute pass through
     * unchanged, and malformed replies fail inside decodeFromString.
     */
    private suspend inline fun <reified T> call(
        method: String,
        path: String,
        body: JsonElement? = null,
        authed: Boolean = true,
    ): T = appJson.decodeFromString(execute(method, path, body, authed).decodeToString())

    // --- Account and config ---

    suspend fun register(inviteCode: String, deviceName: String): RegisterResponse =
        call("POST", "/v1/register", buildJsonObject {
            put("inviteCode", inviteCode)
            put("deviceName", deviceName)
        }, authed = false)

    suspend fun me(): MeResponse = call("GET", "/v1/me")

    suspend fun config(): ServerConfig = call("GET", "/v1/config", authed = false)

    // --- Scans (async: each POST returns a job id to poll) ---

    private fun photosJson(photos: List<String>) = buildJsonArray {
        // Each photo string is wrapped as {"data": p}, keeping list order.
        photos.forEach { p -> add(buildJsonObject { put("data", p) }) }
    }

    private fun locationJson(loc: Location?) = loc?.let {
        buildJsonObject {
            put("zip", it.zip); put("city", it.city); put("region", it.region); put("timezone", it.timezone)
        }
    }

    suspend fun startQuick(
        photosB64: List<String>,
        notes: String,
        askingPrice: Double?,
        location: Location?,
        round: Int,
        previous: QuickResult?,
    ): StartJobResponse = call("POST", "/v1/scans/quick", buildJsonObject {
        put("photos", photosJson(photosB64))
        put("notes", notes)
        // Null optional arguments omit their key entirely rather than sending JSON null. The same
        // holds for location and previous.
        askingPrice?.let { put("askingPrice", it) }
        locationJson(location)?.let { put("location", it) }
        put("round", round)
        // The prior round's QuickResult is sent back whole, serialized with its own serializer.
        previous?.let { put("previous", appJson.encodeToJsonElement(QuickResult.serializer(), it)) }
    })

    suspend fun startFull(
        photosB64: List<String>,
        notes: String,
        askingPrice: Double?,
        location: Location?,
        quick: QuickResult?,
    ): StartJobResponse = call("POST", "/v1/scans/full", buildJsonObject {
        put("photos", photosJson(photosB64))
        put("notes", notes)
        askingPrice?.let { put("askingPrice", it) }
        locationJson(location)?.let { put("location", it) }
        quick?.let { put("quick", appJson.encodeToJsonElement(QuickResult.serializer(), it)) }
    })

    suspend fun job(id: String): JobStatus = call("GET", "/v1/jobs/$id")

    suspend fun previewLink(link: String): LinkPreview =
        call("POST", "/v1/links/preview", buildJsonObject { put("url", link) })

    // --- Export (binary) ---

    /** Returns the generated file bytes. */
    suspend fun export(
        format: String,
        report: Report,
        pricing: JsonObject,
        item: JsonObject,
        photosB64: List<String>,
    ): ByteArray = execute(
        "POST", "/v1/export",
        buildJsonObject {
            // Unlike the other endpoints, the reply is not decoded, but auth and error handling
            // are the same.
            put("format", format)
            put("report", appJson.encodeToJsonElement(Report.serializer(), report))
            put("pricing", pricing)
            put("item", item)
            put("photos", photosJson(photosB64))
        },
    )

    // --- Admin ---

    suspend fun accounts(): AccountsResponse = call("GET", "/v1/admin/accounts")

    suspend fun createTester(name: String, creditsLimit: Int): AccountResponse =
        call("POST", "/v1/admin/accounts", buildJsonObject {
            put("name", name)
            put("creditsLimit", creditsLimit)
        })

    suspend fun updateAccount(id: Int, creditsLimit: Int? = null, disabled: Boolean? = null): AccountResponse =
        call("PATCH", "/v1/admin/accounts/$id", buildJsonObject {
            // Only non-null arguments are sent, so passing neither produces an empty object {}.
            creditsLimit?.let { put("creditsLimit", it) }
            disabled?.let { put("disabled", it) }
        })

    suspend fun usage(): UsageResponse = call("GET", "/v1/admin/usage")
}
