package com.garrinia.arbitragepro.ui.scan

import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.ItemStatus

// Mirrors rejectItemAndClose for PASS: flips the item to PASSED, saves, and
// closes the screen.
internal suspend fun passItemAndClose(
    app: ArbitrageProApp,
    item: Item,
    onClose: () -> Unit,
) {
    app.items.save(item.copy(status = ItemStatus.PASSED))
    // Reached only after save returns, so closing never outruns the saved status.
    onClose()
}
