package com.garrinia.arbitragepro.ui.item

import com.garrinia.arbitragepro.ArbitrageProApp

/** Deletes the item and pops back to the list. */
internal suspend fun deleteItemAndBack(app: ArbitrageProApp, itemId: String, onBack: () -> Unit) {
    app.items.delete(itemId)
    // Runs only after delete returns; if delete throws, onBack is never called.
    onBack()
}
