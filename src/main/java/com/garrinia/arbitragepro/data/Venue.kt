/*
 * Holds one selling venue's sale estimate, fees, costs, labor and totals, decoded from JSON
 * through kotlinx.serialization, where snake_case keys map to these fields and any absent key
 * falls back to its empty or zero default.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field is derived or checked here, so totalFeesUsd need not equal the summed fees, and
 * netProceedsUsd is taken as sent rather than computed from expectedSaleUsd minus
 * totalExpensesUsd.
 */
@Serializable
data class Venue(
    val name: String = "",
    val why: String = "",
    @SerialName("expected_sale_usd") val expectedSaleUsd: Double = 0.0,
    val fees: List<Fee> = emptyList(),
    @SerialName("shipping_usd") val shippingUsd: Double = 0.0,
    @SerialName("packing_usd") val packingUsd: Double = 0.0,
    @SerialName("marketing_usd") val marketingUsd: Double = 0.0,
    @SerialName("other_costs_usd") val otherCostsUsd: Double = 0.0,
    @SerialName("labor_hours") val laborHours: Double = 0.0,
    @SerialName("labor_breakdown") val laborBreakdown: String = "",
    @SerialName("days_to_sell") val daysToSell: String = "",
    val caveats: List<String> = emptyList(),
    @SerialName("total_fees_usd") val totalFeesUsd: Double = 0.0,
    @SerialName("total_expenses_usd") val totalExpensesUsd: Double = 0.0,
    @SerialName("net_proceeds_usd") val netProceedsUsd: Double = 0.0,
)
