package com.garrinia.arbitragepro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One fee line, amount in USD. */
@Serializable
data class Fee(
    val label: String = "",
    @SerialName("amount_usd") val amountUsd: Double = 0.0,
)
