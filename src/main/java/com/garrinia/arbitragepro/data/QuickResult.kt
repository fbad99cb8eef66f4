package com.garrinia.arbitragepro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ## QuickResult
 *
 * Slim result from a quick appraisal of an item. Every field has a default,
 * so a partial response still deserializes.
 */
@Serializable
data class QuickResult(
    @SerialName("item_name")
    val itemName: String = "Unidentified item",
    val category: String = "general",
    @SerialName("brand_maker")
    val brandMaker: String? = null,
    val summary: String = "",
    val confidence: String = "low",
    @SerialName("confidence_reason")
    val confidenceReason: String = "",
    val needs: List<String> = emptyList(),
    @SerialName("rough_value")
    val roughValue: RoughValue = RoughValue(),
    @SerialName("est_selling_cost_pct")
    val estSellingCostPct: Double = 20.0,
    @SerialName("est_labor_hours")
    val estLaborHours: Double = 1.5,
    @SerialName("likely_best_venue")
    val likelyBestVenue: String = "eBay",
    @SerialName("asking_price_seen_usd")
    val askingPriceSeenUsd: Double? = null,
    @SerialName("red_flags")
    val redFlags: List<String> = emptyList(),
    @SerialName("is_lot")
    val isLot: Boolean = false
)
