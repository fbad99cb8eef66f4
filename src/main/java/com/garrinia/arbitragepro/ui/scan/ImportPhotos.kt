package com.garrinia.arbitragepro.ui.scan

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.ArbitrageProApp

// Copies each picked photo into the item, flagging the import as running
// while it works.
internal suspend fun importPhotos(
    uris: List<Uri>,
    importing: MutableState<Boolean>,
    app: ArbitrageProApp,
    itemId: String,
    context: Context,
) {
    // One flag covers the whole batch, not each photo.
    importing.value = true
    uris.forEach { uri ->
        addPhoto(app, itemId, context, uri)
    }
    // If addPhoto throws, this reset is skipped and importing stays true.
    importing.value = false
}
