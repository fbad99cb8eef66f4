/*
 * Seven serializable item statuses; kotlinx.serialization encodes each by its constant name.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
enum class ItemStatus {
    DRAFT,
    SCANNED,
    REJECTED,
    PASSED,
    BOUGHT,
    LISTED,
    SOLD,
}
