package com.garrinia.arbitragepro.ui.scan

import android.content.Context
import com.garrinia.arbitragepro.ArbitrageProApp

/** Adds a page snapshot to the item as a photo. */
internal suspend fun addSnapshotAfterCapture(
    bytes: ByteArray,
    app: ArbitrageProApp,
    itemId: String,
    context: Context,
) = addSnapshot(app, itemId, context, bytes)
