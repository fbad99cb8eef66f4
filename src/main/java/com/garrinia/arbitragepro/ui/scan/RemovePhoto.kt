package com.garrinia.arbitragepro.ui.scan

import com.garrinia.arbitragepro.ArbitrageProApp

// Deletes the copied photo file and drops it from the item's photo list.
internal suspend fun removePhoto(
    app: ArbitrageProApp,
    itemId: String,
    idx: Int,
) {
    // An unknown item or out-of-range idx returns quietly, deleting nothing.
    val item = app.items.get(itemId) ?: return
    val name = item.photos.getOrNull(idx) ?: return
    app.items.photoFile(itemId, name).delete()
    app.items.save(item.copy(photos = item.photos - name))
}
