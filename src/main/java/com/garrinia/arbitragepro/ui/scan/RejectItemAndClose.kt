package com.garrinia.arbitragepro.ui.scan

import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.ItemStatus

// Tapping REJECT flips the item to REJECTED, saves, and closes the screen.
internal suspend fun rejectItemAndClose(
    app: ArbitrageProApp,
    item: Item,
    onClose: () -> Unit,
) {
    app.items.save(item.copy(status = ItemStatus.REJECTED))
    // Runs only after save returns; if save throws, the screen stays open.
    onClose()
}
