package com.garrinia.arbitragepro.ui.scan

import android.content.Context
import android.net.Uri
import com.garrinia.arbitragepro.ArbitrageProApp
import java.io.File
import androidx.compose.runtime.MutableState

// Camera hand-off: the captured file is added to the item and then deleted
// from cache.
internal suspend fun importCapturedPhoto(
    file: File,
    importing: MutableState<Boolean>,
    app: ArbitrageProApp,
    itemId: String,
    context: Context,
) {
    importing.value = true
    val uri = Uri.fromFile(file)
    addPhoto(app, itemId, context, uri)
    // Runs after addPhoto returns; if it throws, the cache file and importing flag both remain.
    file.delete()
    importing.value = false
}
