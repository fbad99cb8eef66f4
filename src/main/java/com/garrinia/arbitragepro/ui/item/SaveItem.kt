/*
 * Delegates directly to app.items.save with no other logic.
 */
package com.garrinia.arbitragepro.ui.item

import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.data.Item

/** Persists the updated item. */
internal suspend fun saveItem(app: ArbitrageProApp, updated: Item) {
    app.items.save(updated)
}
