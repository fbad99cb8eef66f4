/*
 * Holds a decoded price estimate: conservative, typical and high USD figures, with market depth,
 * trend, assumed condition and notes.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes; snake_case keys map through
 * SerialName.
 */
@Serializable
data class MarketValue(
    @SerialName("conservative_usd")   val conservativeUsd: Double = 0.0,
    @SerialName("typical_usd")        val typicalUsd: Double = 0.0,
    @SerialName("high_usd")           val highUsd: Double = 0.0,
    @SerialName("market_depth")       val marketDepth: String = "thin",
    val trend: String = "unknown",
    @SerialName("condition_assumed")  val conditionAssumed: String = "",
    val notes: String = "",
)
