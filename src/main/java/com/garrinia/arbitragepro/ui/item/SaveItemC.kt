package com.garrinia.arbitragepro.ui.item

import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.data.Item

/**
 * Same body as saveItem: persists the updated item without changes.
 */
internal suspend fun saveItemC(app: ArbitrageProApp, updated: Item) {
    app.items.save(updated)
}
