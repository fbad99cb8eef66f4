/*
 * Each filter pairs a display label with the set of ItemStatus values it covers.
 */
package com.garrinia.arbitragepro.ui.home

import com.garrinia.arbitragepro.data.ItemStatus

/** Home-screen status filters. DRAFT items never show. */
enum class Filter(val label: String, val statuses: Set<ItemStatus>) {
    /**
     * Derived from every ItemStatus entry minus DRAFT, so new statuses join it automatically.
     */
    ALL("All", ItemStatus.entries.toSet() - ItemStatus.DRAFT),
    DECIDE("To decide", setOf(ItemStatus.SCANNED)),
    BOUGHT("Bought", setOf(ItemStatus.BOUGHT)),
    LISTED("Listed", setOf(ItemStatus.LISTED)),
    SOLD("Sold", setOf(ItemStatus.SOLD)),
    SKIPPED("Passed", setOf(ItemStatus.PASSED, ItemStatus.REJECTED)),
}
