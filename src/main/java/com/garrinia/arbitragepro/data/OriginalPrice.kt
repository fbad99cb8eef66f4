package com.garrinia.arbitragepro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ──────────────────────────────────────────────
// Original Price
// ──────────────────────────────────────────────

@Serializable
data class OriginalPrice(
    @SerialName("amount_usd") val amountUsd: Double? = null,
    val year: String? = null,
    @SerialName("inflation_adjusted_usd") val inflationAdjustedUsd: Double? = null,
    val notes: String = "",
)
