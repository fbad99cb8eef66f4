/*
 * Serializable usage row with a required kind; scans and costs default to zero.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class UsageRow(
    val kind: String,
    val scans: Int = 0,
    val avgCostUsd: Double = 0.0,
    val totalCostUsd: Double = 0.0,
)
