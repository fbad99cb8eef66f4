/*
 * Collects photos, notes, an asking price and listing details for one item, then starts a quick
 * check or a full report on it. One item id is kept for the screen's life, and the stored item, or
 * a fresh draft until the store holds one, is the source for photos and results, while notes and
 * price live in saveable text state. persist() merges the typed fields onto the latest stored copy
 * and runs before every import, listing merge and scan start, so nothing typed is lost. Effects
 * handle incoming shares, clearing stale errors, saving after a typing pause and opening the item
 * when a full report ends.
 */
package com.garrinia.arbitragepro.ui.scan

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.garrinia.arbitragepro.data.ApiException
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.ItemStatus
import com.garrinia.arbitragepro.domain.Listings
import com.garrinia.arbitragepro.ui.components.NumberField
import com.garrinia.arbitragepro.ui.components.Notice
import com.garrinia.arbitragepro.ui.components.SectionCard
import com.garrinia.arbitragepro.ui.components.rememberApp
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Photos, notes and an asking price for a new item, then a quick check or a full report on it.
 * The item starts as a fresh draft and is saved as it gains input; shared photos, text and
 * listing links waiting in the app are taken in on arrival.
 */
@Composable
fun ScanScreen(onBack: () -> Unit, onItem: (id: String, autoDownload: Boolean) -> Unit, onScanAnother: () -> Unit) {
    val app = rememberApp()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val c = ScanScreenSingletons
    // The draft's id and the typed fields outlive the activity being recreated (a turn).
    val id = rememberSaveable { app.items.newDraft().id }
    // Holds the saved id, so persist() and the fallback on the next line both use the same item id
    // even before the store holds it.
    val draft = remember { app.items.newDraft().copy(id = id) }
    val all by app.items.items.collectAsState()
    // Until the first save the stored list has no such id, and the in-memory draft stands in for
    // it.
    val item = all.find { it.id == id } ?: draft
    // Progress is a map keyed by item id; null means this item has no run on record.
    val progress = app.engine.progress.collectAsState().value[id]
    // Null until the settings flow emits; the outcome view waits for it.
    val settings by app.settings.flow.collectAsState(initial = null)
    val running = progress?.running == true
    // Plain remember, not saveable: an import in progress is not carried across recreation.
    val importing = remember { mutableStateOf(false) }
    val notes = rememberSaveable { mutableStateOf("") }
    val asking = rememberSaveable { mutableStateOf("") }
    val listingInfo = rememberSaveable { mutableStateOf("") }
    val linkText = rememberSaveable { mutableStateOf("") }
    var linkOpen by remember { mutableStateOf(false) }
    var linkError by remember { mutableStateOf<String?>(null) }
    var browserUrl by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    var cameraFile by remember { mutableStateOf<File?>(null) }
    // Photo count when the screen was first composed, remembered across recreation and handed to
    // PhotoStripItem with the strip.
    val highlightFrom = rememberSaveable { item.photos.size }

    // Listing info alone does not count as input, so it enables no scan and does not stop an empty
    // draft being deleted.
    val hasInput = item.photos.isNotEmpty() || notes.value.isNotBlank() || asking.value.isNotBlank()
    // Compares parsed values, so "12.50" against a stored 12.5 counts as saved; text that doesn't
    // parse reads as null and matches an unset price.
    val unsaved = notes.value != item.notes || asking.value.toDoubleOrNull() != item.askingPrice

    // Typed input goes onto the latest stored copy, so photos or a result saved meanwhile stay.
    suspend fun persist(): Item =
        app.items.save((app.items.get(id) ?: draft).copy(notes = notes.value, askingPrice = asking.value.toDoubleOrNull()))

    // Decides whether anything is worth keeping when the user leaves.
    fun leave() {
        // Read before the screen goes, so the launched job does not depend on this screen's state.
        val keep = hasInput
        // The app's scope, since this screen's ends as it leaves; an empty draft is not kept.
        app.appScope.launch {
            // Typed input is saved on leaving; otherwise a draft that is still empty is deleted,
            // while an item whose status has moved past DRAFT stays.
            if (keep) persist()
            else if (app.items.get(id)?.status == ItemStatus.DRAFT) app.items.delete(id)
        }
        // Navigation happens at once; the save or delete finishes later in the app's scope.
        onBack()
    }
    // leave() saves typed input, so only a running scan needs the dialog's word.
    val tryLeave = { if (running) leaving = true else leave() }

    // Turns pasted text into a listing in one of three ways: no link shows an error in the dialog;
    // a browser request, or a link that Listings.readOnPhone says must be read on the phone, opens
    // the in-app browser; anything else is fetched through the server's preview.
    fun getListing(text: String, inBrowser: Boolean) {
        val url = Listings.extractUrl(text)
        linkError = null
        when {
            // The dialog is kept open so the message shows beside the text the user pasted.
            url == null -> { linkError = "There's no link in that. Paste the listing's web address."; linkOpen = true }
            // Setting browserUrl makes the next composition show only the browser, which returns
            // early further down.
            inBrowser || Listings.readOnPhone(url) -> { linkOpen = false; browserUrl = url }
            else -> {
                linkOpen = true
                // Disables the scan buttons and shows the strip's placeholder until the fetch
                // ends.
                importing.value = true
                scope.launch {
                    try {
                        val p = app.api.previewLink(url)
                        // Typed input is stored before the listing's data is merged into the item.
                        persist()
                        applyListingAfterScan(ListingResult(p, Listings.decodeBase64(p.images.map { it.data })),
                            app, id, context, importing, notes, asking, listingInfo)
                        linkOpen = false
                    } catch (e: ApiException) {
                        linkError = e.message
                    } finally {
                        importing.value = false
                    }
                }
            }
        }
    }

    val share by app.pendingShare.collectAsState()
    // Runs whenever a shared photo or text is waiting in the app.
    LaunchedEffect(share) {
        val s = share ?: return@LaunchedEffect
        // Cleared at once, so the same share is not taken in twice.
        app.pendingShare.value = null
        // Clearing the share restarts this effect, so the work runs in the screen's scope.
        scope.launch {
            if (s.images.isNotEmpty()) {
                persist()
                // Photos are imported before the text is handled, and typed input is stored first.
                importPhotos(s.images, importing, app, id, context)
            }
            val text = s.text?.trim().orEmpty()
            // Text holding a link is treated as a listing; other text is added to the notes on a
            // new line, skipping blank parts: notes "chip" and text "blue vase" give "chip\nblue
            // vase".
            if (Listings.extractUrl(text) != null) {
                linkText.value = text
                getListing(text, false)
            } else if (text.isNotEmpty()) {
                notes.value = listOf(notes.value, text).filter { it.isNotBlank() }.joinToString("\n")
            }
        }
    }
    // rememberUpdatedState lets the snapshot flow below see the item's current photos rather than
    // those from the first composition.
    val itemPhotos by rememberUpdatedState(item.photos)
    LaunchedEffect(Unit) {
        // New input makes the last check's error stale; the first value is what is on screen now.
        snapshotFlow { Triple(notes.value, asking.value, itemPhotos) }.drop(1).collect {
            // Clears only when a run exists and has stopped; with no progress entry the comparison
            // is false and nothing is cleared.
            if (app.engine.progress.value[id]?.running == false) app.engine.clearError(id)
        }
    }
    LaunchedEffect(notes.value, asking.value) {
        // Saved once typing pauses; a restart on the next key cancels the wait.
        if (unsaved && hasInput) { delay(600); persist() }
    }
    // Runs each time this item's progress changes.
    LaunchedEffect(progress) {
        // A full report that ended without an error is saved by now: open the item, offering
        // the new report's download.
        if (progress?.kind == "full" && !progress.running && progress.error == null) onItem(id, true)
    }
    // System back goes through the same running check as the close button.
    BackHandler(onBack = tryLeave)

    // The picker allows at most MAX_PHOTOS; an empty selection changes nothing.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(MAX_PHOTOS)) { uris ->
        if (uris.isNotEmpty()) scope.launch { persist(); importPhotos(uris, importing, app, id, context) }
    }
    // The target file is set before the camera is launched below; a cancelled or failed capture
    // deletes that file.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile ?: return@rememberLauncherForActivityResult
        if (ok) scope.launch { persist(); importCapturedPhoto(f, importing, app, id, context) } else f.delete()
    }

    // While a listing is open in the browser it replaces the whole screen; onUse and onSnapshot
    // both store typed input before merging listing data.
    browserUrl?.let { url ->
        ListingBrowser(
            url, scope,
            onClose = { browserUrl = null },
            onUse = { r ->
                persist()
                applyListingAfterScan(r, app, id, context, importing, notes, asking, listingInfo)
            },
            onSnapshot = { bytes, r ->
                persist()
                addSnapshotAfterCapture(bytes, app, id, context)
                r?.let { applyListingAfterSnapshot(it, app, id, context, importing, notes, asking, listingInfo) }
            },
        )
        // The form and dialogs are skipped while the browser is shown.
        return
    }

    // Shown only when leaving was asked for during a running scan; confirming still calls leave(),
    // so typed input is saved.
    if (leaving) {
        AlertDialog(
            onDismissRequest = { leaving = false },
            title = c.leaveDialogTitle,
            text = c.leaveDialogText,
            confirmButton = { TextButton(onClick = { leaving = false; leave() }, content = c.leaveButtonLabel) },
            dismissButton = { TextButton(onClick = { leaving = false }, content = c.stayButtonLabel) },
        )
    }
    if (linkOpen) {
        // The last argument closes the dialog; the one before passes through whether the listing
        // should open in the browser.
        LinkDialog(linkText, linkError, importing.value, { getListing(linkText.value, it) }, { linkOpen = false })
    }

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = tryLeave, content = c.closeIcon)
            Text("Scan an item", style = MaterialTheme.typography.titleLarge)
        }
        // Copied to a local so the smart cast to non-null holds in the check below.
        val s = settings
        if (running) {
            // The card title depends on the progress kind; any kind other than "full" is shown as
            // a quick check.
            SectionCard(if (progress?.kind == "full") "Full report" else "Quick check") {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                progress?.messages?.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        }
        progress?.error?.let { Notice(it, "bad") }
        // The outcome replaces the form only when a quick result exists, no run is going, the user
        // is not editing and settings have loaded.
        if (!running && item.quick != null && !editing && s != null) {
            ScanOutcome(item, s, onMore = { editing = true }, onClose = onBack, onSaved = { onItem(id, false) }, onScanAnother = onScanAnother)
        } else if (!running) {
            // Stored photo names are mapped to their files for the strip.
            val photos = item.photos.map { app.items.photoFile(id, it) }
            SectionCard("Photos", headerActions = {
                TextButton(onClick = {
                    val f = File(File(context.cacheDir, "camera").apply { mkdirs() }, "c_${System.currentTimeMillis()}.jpg")
                    cameraFile = f
                    camera.launch(FileProvider.getUriForFile(context, "com.garrinia.arbitragepro.fileprovider", f))
                }) { Text("Camera") }
                TextButton(onClick = {
                    gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Text("Gallery") }
            }) {
                // Tips are shown only while the item has no photos.
                if (photos.isEmpty()) c.photoTips(this)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items are keyed by file name, so removing one photo keeps the others' state
                    // in place.
                    items(photos.size, key = PhotoStripKey({ _, f -> f.name }, photos), contentType = PhotoStripContentType(photos)) {
                        // Removal is by index in the current photo list and runs in the screen's
                        // scope.
                        PhotoStripItem(photos, highlightFrom) { i -> scope.launch { removePhoto(app, id, i) } }(this, it)
                    }
                    // The spinner is added after the last photo while an import or listing fetch
                    // is running.
                    if (importing.value) item(content = c.importingPlaceholder)
                }
            }
            OutlinedTextField(
                value = notes.value,
                onValueChange = { notes.value = it },
                label = c.notesLabel,
                placeholder = c.notesHint,
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
            NumberField(asking.value, { asking.value = it }, "Asking price ($)", Modifier.fillMaxWidth())
            if (listingInfo.value.isNotBlank()) Notice(listingInfo.value, "good")
            TextButton(onClick = { linkError = null; linkOpen = true }) { LinkFlowSingletons.addFromLinkLabel() }
            // Scans need some input and no import running, so photos still arriving are not left
            // out.
            val ready = hasInput && !importing.value
            if (item.quick != null) {
                Button(
                    onClick = { scope.launch { app.engine.startQuick(persist(), false); editing = false } },
                    enabled = ready, modifier = Modifier.fillMaxWidth(), content = c.checkAgainLabel,
                )
                // Returns to the stored outcome without running anything; typed changes stay in
                // the fields.
                TextButton(onClick = { editing = false }, modifier = Modifier.fillMaxWidth(), content = c.cancelEditLabel)
            } else {
                Button(
                    onClick = { scope.launch { app.engine.startQuick(persist(), false) } },
                    enabled = ready, modifier = Modifier.fillMaxWidth(), content = c.quickCheckLabel,
                )
                OutlinedButton(
                    onClick = { scope.launch { app.engine.startQuick(persist(), true) } },
                    enabled = ready, modifier = Modifier.fillMaxWidth(), content = c.fullReportLabel,
                )
            }
        }
    }
}
