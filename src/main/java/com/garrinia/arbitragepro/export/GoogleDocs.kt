/*
 * Gets a Drive access token through Play services authorization, then sends the .docx to Drive in
 * one multipart request and returns a link to the converted document. A caller first awaits
 * authorize. If that returns NeedsConsent, the caller launches the pending intent and passes the
 * returned Intent to tokenFromConsent. The token from either path then goes to upload. The object
 * shares one AuthorizationRequest and one OkHttpClient across calls. Failures in every step reach
 * the caller as ApiException.
 */
package com.garrinia.arbitragepro.export

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.garrinia.arbitragepro.data.ApiException
import com.garrinia.arbitragepro.data.appJson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Google authorization + Drive upload with Docs auto-conversion: the .docx is uploaded with the
 * target mimeType (`application/vnd.google-apps.document`) and Drive converts it to a native
 * Google Doc.
 *
 * Scope: `drive.file`.
 */
object GoogleDocs {
    private const val DRIVE_FILE = "https://www.googleapis.com/auth/drive.file"
    private const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

    private val request: AuthorizationRequest = AuthorizationRequest.builder()
        .setRequestedScopes(listOf(Scope(DRIVE_FILE)))
        .build()

    /** Either:
     *   - an in-app [PendingIntent] needing user consent (show via ActivityResult), or
     *   - an access token to use immediately. */
    sealed class Auth { data class NeedsConsent(val pendingIntent: PendingIntent) : Auth(); data class Token(val accessToken: String) : Auth() }

    /**
     * Bridges the Play services Task callbacks into a suspend call, so each listener resumes the
     * coroutine once.
     */
    suspend fun authorize(activity: Activity): Auth = suspendCancellableCoroutine { cont ->
        Identity.getAuthorizationClient(activity).authorize(request)
            .addOnSuccessListener { result ->
                val pi = result.pendingIntent
                // A result with a resolution is treated as needing consent, even before the access
                // token is checked.
                if (result.hasResolution() && pi != null) cont.resume(Auth.NeedsConsent(pi))
                else {
                    val token = result.accessToken
                    when {
                        token != null -> cont.resume(Auth.Token(token))
                        else -> cont.resumeWithException(ApiException("Google didn't grant access to Drive."))
                    }
                }
            }
            .addOnFailureListener { e -> cont.resumeWithException(ApiException("Google sign-in isn't set up for this version of the app yet. Use PDF or Word for now. (${e.message ?: "authorization failed"})")) }
    }

    /**
     * Reads the authorization result from the Intent the consent screen returns, and throws if no
     * token was granted.
     */
    fun tokenFromConsent(activity: Activity, data: Intent?): String {
        val result = Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data)
        return result.accessToken ?: throw ApiException("Google didn't grant access to Drive.")
    }

    /**
     * Built once and reused for every upload, with 60-second read and write timeouts.
     */
    private val http = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build()

    /** Upload [docx] converted to a Google Doc; returns its viewer URL. */
    suspend fun upload(accessToken: String, title: String, docx: ByteArray): String = withContext(Dispatchers.IO) {
        // JsonPrimitive(title) renders as a quoted, escaped JSON string, so a title containing
        // quotes stays valid JSON. For example, a title of a"b is written as "a\"b". The target
        // mimeType is what asks Drive to convert the file.
        val metadata = """{"name":${JsonPrimitive(title)},"mimeType":"application/vnd.google-apps.document"}"""
        // The metadata part must come before the file bytes in a multipart/related upload.
        val body = MultipartBody.Builder().setType("multipart/related".toMediaType())
            .addPart(metadata.toRequestBody("application/json; charset=UTF-8".toMediaType()))
            .addPart(docx.toRequestBody(DOCX.toMediaType()))
            .build()
        val req = Request.Builder()
            .url("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id,webViewLink")
            .header("Authorization", "Bearer $accessToken")
            .post(body).build()
        // execute blocks the thread, which is why the body runs on Dispatchers.IO, and use closes
        // the response.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Only the HTTP status code goes into the error message, and the response text is
            // dropped.
            if (!resp.isSuccessful) throw ApiException("Google Drive upload failed (${resp.code}).")
            val obj = appJson.parseToJsonElement(text).jsonObject
            // If webViewLink is absent, an edit URL is built from the returned id.
            obj["webViewLink"]?.jsonPrimitive?.content
                ?: "https://docs.google.com/document/d/${obj["id"]?.jsonPrimitive?.content}/edit"
        }
    }
}
