/*
 * Starts the Google Doc export by authorizing Drive access, then either launches the consent
 * screen or uploads straight away. exporting holds the running export's label and is set before
 * authorization. Here it is cleared only when something throws. The consent branch returns with it
 * still set, for the continuation after the consent screen. uploadDoc reuses runExport with the
 * Word extension and sends photos only under the ALWAYS policy.
 */
package com.garrinia.arbitragepro.ui.item

import android.app.Activity
import android.content.Context
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.data.ExportFormat
import com.garrinia.arbitragepro.data.PhotoPolicy
import com.garrinia.arbitragepro.export.ExportResult
import com.garrinia.arbitragepro.export.GoogleDocs

/**
 * Asks Google for Drive access; with consent needed, [consent] shows Google's screen and its
 * result goes on through exportAfterConsent, otherwise the doc is uploaded at once.
 */
internal suspend fun startGoogleDoc(
    activity: Activity,
    consent: ActivityResultLauncher<IntentSenderRequest>,
    app: ArbitrageProApp,
    itemId: String,
    snackbar: SnackbarHostState,
    exporting: MutableState<String?>,
) {
    // The label is set first so the screen shows the export as busy while authorization runs.
    exporting.value = ExportFormat.GDOC.label
    try {
        // The when covers both Auth results with no else, so a new result type must be handled
        // here.
        when (val auth = GoogleDocs.authorize(activity)) {
            is GoogleDocs.Auth.NeedsConsent -> consent.launch(IntentSenderRequest.Builder(auth.pendingIntent).build())
            is GoogleDocs.Auth.Token -> uploadDoc(app, itemId, snackbar, exporting, activity, auth.accessToken)
        }
    } catch (e: Exception) {
        // The try also wraps uploadDoc, so an upload failure lands here too and clears the busy
        // label.
        exporting.value = null
        // An exception without a message falls back to the access text.
        snackbar.showSnackbar(e.message ?: "Google didn't grant access to Drive.")
    }
}

/**
 * Exports the report as Word and uploads it to Drive as a Google Doc, then opens it. The photo
 * question isn't asked on this path (the consent screen comes between), so only ALWAYS sends them.
 */
internal suspend fun uploadDoc(
    app: ArbitrageProApp,
    itemId: String,
    snackbar: SnackbarHostState,
    exporting: MutableState<String?>,
    context: Context,
    token: String,
) = runExport(
    app, itemId, ExportFormat.GDOC.label, ExportFormat.DOCX.ext,
    app.settings.current().photosInReports == PhotoPolicy.ALWAYS, snackbar, exporting, context,
) { item, bytes -> ExportResult.GoogleDoc(GoogleDocs.upload(token, item.title, bytes)) }
