package com.garrinia.arbitragepro.ui.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.R
import com.garrinia.arbitragepro.data.ApiException
import com.garrinia.arbitragepro.data.ExportFormat
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.appJson
import com.garrinia.arbitragepro.domain.Photos
import com.garrinia.arbitragepro.domain.Pricing
import com.garrinia.arbitragepro.export.ExportResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject

/**
 * Runs one export of the item's report: the server renders it as [ext] (with the photos when
 * [withPhotos]), [deliver] turns the bytes into a result, and the result is opened (share sheet
 * or browser). [exporting] holds [label] meanwhile; a failure clears it and shows in [snackbar].
 */
internal suspend fun runExport(
    app: ArbitrageProApp,
    itemId: String,
    label: String,
    ext: String,
    withPhotos: Boolean,
    snackbar: SnackbarHostState,
    exporting: MutableState<String?>,
    context: Context,
    deliver: suspend (Item, ByteArray) -> ExportResult,
) {
    exporting.value = label
    try {
        val s = app.settings.current()
        val item = app.items.get(itemId) ?: throw ApiException("This item is gone.")
        val report = item.report ?: throw ApiException("Run the full report first.")
        // With a report the check is never null.
        val check = Pricing.forItem(item, s)!!
        val photos = if (!withPhotos) emptyList() else withContext(Dispatchers.IO) {
            Photos.base64(item.photos.map { app.items.photoFile(itemId, it) })
        }
        val bytes = app.api.export(ext, report, Pricing.exportJson(check, s, item.multiplierOverride),
            appJson.encodeToJsonElement(Item.serializer(), item).jsonObject, photos)
        val open = when (val r = deliver(item, bytes)) {
            is ExportResult.File -> Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType(r.mime).putExtra(Intent.EXTRA_STREAM, r.uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                context.getString(R.string.share_label),
            )
            is ExportResult.GoogleDoc -> Intent(Intent.ACTION_VIEW, Uri.parse(r.url))
        }
        exporting.value = null
        context.startActivity(open)
    } catch (e: Exception) {
        // Cleared first: showSnackbar suspends until the message goes away.
        exporting.value = null
        snackbar.showSnackbar(e.message ?: "The download failed.")
    }
}

/** Saves [bytes] as cacheDir/exports/<title>.<ext>, where the FileProvider can share it. */
internal suspend fun saveExport(context: Context, title: String, format: ExportFormat, bytes: ByteArray) =
    withContext(Dispatchers.IO) {
        // Only plain characters in the name: the title comes from the AI and may hold slashes.
        val name = title.replace(Regex("[^A-Za-z0-9 ._-]+"), "_").trim().take(60).ifBlank { "report" } + "." + format.ext
        val file = File(context.cacheDir, "exports").apply { mkdirs() }.resolve(name)
        file.writeBytes(bytes)
        ExportResult.File(
            FileProvider.getUriForFile(context, "com.garrinia.arbitragepro.fileprovider", file), format.mime, name,
        )
    }

/** Exports the report as a PDF, Word or OpenDocument file and opens the share sheet. */
internal suspend fun exportFile(
    app: ArbitrageProApp,
    itemId: String,
    format: ExportFormat,
    withPhotos: Boolean,
    snackbar: SnackbarHostState,
    exporting: MutableState<String?>,
    context: Context,
) = runExport(app, itemId, format.label, format.ext, withPhotos, snackbar, exporting, context) { item, bytes ->
    saveExport(context, item.title, format, bytes)
}
