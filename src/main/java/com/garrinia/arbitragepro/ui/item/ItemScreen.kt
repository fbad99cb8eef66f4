package com.garrinia.arbitragepro.ui.item

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.data.ExportFormat
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.PhotoPolicy
import com.garrinia.arbitragepro.domain.Pricing
import com.garrinia.arbitragepro.ui.components.Notice
import com.garrinia.arbitragepro.ui.components.rememberApp
import kotlinx.coroutines.launch

/**
 * One item: its photos, the price check, the full report (or the button that runs it), the
 * user's own fields, and the report download. With [autoDownload] (arriving from a scan) the
 * download is offered once the report is there. A deleted item shows nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemScreen(id: String, autoDownload: Boolean, onBack: () -> Unit) {
    val app = rememberApp()
    val context = LocalContext.current
    val activity = context as Activity
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The label of the format being made, or null when no export runs.
    val exporting = remember { mutableStateOf<String?>(null) }
    val items by app.items.items.collectAsState()
    val settings by app.settings.flow.collectAsState(initial = null)
    val progress by app.engine.progress.collectAsState()
    var menu by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var offerDownload by rememberSaveable { mutableStateOf(autoDownload) }
    var askFormat by remember { mutableStateOf(false) }
    var askPhotos by remember { mutableStateOf<ExportFormat?>(null) }
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
        scope.launch { exportAfterConsent(activity, res, snackbar, app, id, exporting, context) }
    }
    val item = items.find { it.id == id }
    val s = settings
    if (item == null || s == null) return

    // Applied to the stored item, not this snapshot, so a report landing meanwhile isn't undone.
    fun save(change: (Item) -> Item) {
        scope.launch { app.items.get(id)?.let { saveItem(app, change(it)) } }
    }
    fun export(format: ExportFormat, withPhotos: Boolean) {
        scope.launch { exportFile(app, id, format, withPhotos, snackbar, exporting, context) }
    }
    fun exportAs(format: ExportFormat) {
        when {
            format == ExportFormat.GDOC -> scope.launch { startGoogleDoc(activity, consent, app, id, snackbar, exporting) }
            s.photosInReports == PhotoPolicy.ASK -> askPhotos = format
            else -> export(format, s.photosInReports == PhotoPolicy.ALWAYS)
        }
    }
    fun download() {
        if (s.exportFormat == ExportFormat.ASK) askFormat = true else exportAs(s.exportFormat)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = {
                    if (exporting.value != null) CircularProgressIndicator(Modifier.size(24.dp))
                    else if (item.report != null) IconButton(onClick = ::download, content = downloadIcon)
                    Box {
                        IconButton(onClick = { menu = true }, content = moreIcon)
                        DropdownMenu(menu, { menu = false }) {
                            if (item.report != null) DropdownMenuItem(downloadReportLabel, { menu = false; download() },
                                enabled = exporting.value == null)
                            DropdownMenuItem(deleteItemLabel, { menu = false; confirmDelete = true }, leadingIcon = deleteIcon)
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (item.photos.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(item.photos.size, key = ItemsKeyAt({ it }, item.photos),
                    contentType = ItemsContentTypeAt(ItemsDefaultContentType, item.photos)) {
                    ItemsThumbnailContent(item.photos, app, id)(this, it)
                }
            }
            exporting.value?.let { Notice("Making the $it…", "neutral") }
            Pricing.forItem(item, s)?.let { PriceCheckCard(it) }
            val p = progress[id]
            if (p?.running == true) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                p.messages.lastOrNull()?.let { Text(it) }
            } else if (item.report == null && item.quick != null) {
                Button(onClick = { app.engine.startFull(item) }, Modifier.fillMaxWidth(), content = runFullReportLabel)
            }
            p?.error?.let { Notice(it, "bad") }
            item.report?.let { ReportViews(it) }
            ItemEdits(item, s, ::save)
        }
    }

    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = {
            TextButton(onClick = { confirmDelete = false; scope.launch { deleteItemAndBack(app, id, onBack) } },
                content = deleteButtonLabel)
        },
        dismissButton = { TextButton(onClick = { confirmDelete = false }, content = cancelButtonLabel) },
        title = deleteDialogTitle,
        text = deleteDialogText,
    )
    if (offerDownload && item.report != null) AlertDialog(
        onDismissRequest = { offerDownload = false },
        confirmButton = { TextButton(onClick = { offerDownload = false; download() }, content = downloadButtonLabel) },
        dismissButton = { TextButton(onClick = { offerDownload = false }, content = notNowButtonLabel) },
        title = downloadDialogTitle,
        text = downloadDialogText,
    )
    if (askFormat) {
        var pick by remember { mutableStateOf(ExportFormat.PDF) }
        AlertDialog(
            onDismissRequest = { askFormat = false },
            confirmButton = { TextButton(onClick = { askFormat = false; exportAs(pick) }, content = downloadConfirmButtonLabel) },
            dismissButton = { TextButton(onClick = { askFormat = false }, content = cancelReportButtonLabel) },
            title = downloadReportLabel,
            text = {
                Column {
                    ExportFormat.entries.filter { it != ExportFormat.ASK }.forEach { f ->
                        Row(Modifier.fillMaxWidth().selectable(pick == f) { pick = f }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(pick == f, null)
                            Text(f.label)
                        }
                    }
                }
            },
        )
    }
    askPhotos?.let { f ->
        AlertDialog(
            onDismissRequest = { askPhotos = null },
            confirmButton = { TextButton(onClick = { askPhotos = null; export(f, true) }) { Text("Yes") } },
            dismissButton = { TextButton(onClick = { askPhotos = null; export(f, false) }) { Text("No") } },
            title = { Text("Include photos?") },
        )
    }
}
