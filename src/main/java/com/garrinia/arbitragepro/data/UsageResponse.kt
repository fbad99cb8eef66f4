/*
 * Serializable wrapper for the last 30 days of usage rows, empty when absent.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class UsageResponse(
    val last30Days: List<UsageRow> = emptyList(),
)
