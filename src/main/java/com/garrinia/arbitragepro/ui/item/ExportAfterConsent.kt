package com.garrinia.arbitragepro.ui.item

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.export.GoogleDocs

/** Turns the Drive consent result into a token and uploads the doc; on failure
 *  clears the export state and shows the error. */
internal suspend fun exportAfterConsent(
    activity: Activity,
    res: ActivityResult,
    snackbar: SnackbarHostState,
    app: ArbitrageProApp,
    itemId: String,
    exporting: MutableState<String?>,
    context: Context,
) {
    // Failures from either the token step or the upload end up in the one catch below.
    try {
        val token = GoogleDocs.tokenFromConsent(activity, res.data)
        uploadDoc(app, itemId, snackbar, exporting, context, token)
    } catch (e: Exception) {
        // Cleared before the snackbar because showSnackbar suspends until the message is
        // dismissed.
        exporting.value = null
        // Fallback text is used when the exception has no message.
        snackbar.showSnackbar(e.message ?: "Google didn't grant access to Drive.")
    }
}
