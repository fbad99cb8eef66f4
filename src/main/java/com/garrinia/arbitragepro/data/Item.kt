package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

/**
 * Fields absent from serialized data take their defaults, so a missing updatedAt becomes
 * createdAt. A field without a default makes any data lacking it fail to decode. Title prefers the
 * report's name over the quick result's.
 */
@Serializable
data class Item(
    val id: String,
    val createdAt: Long,
    val updatedAt: Long = createdAt,
    val status: ItemStatus = ItemStatus.DRAFT,
    val photos: List<String> = emptyList(),
    val notes: String = "",
    val askingPrice: Double? = null,
    val quick: QuickResult? = null,
    /** How many quick rounds have been run. */
    val quickRounds: Int = 0,
    val report: Report? = null,
    /** Optional per-item override of the multiplier. */
    val multiplierOverride: Double? = null,
    /** What the user paid. */
    val pricePaid: Double? = null,
    /** Realised sale price. */
    val salePrice: Double? = null,
    /** Where it sold (plain text, optional). */
    val soldVenue: String? = null,
    /** When it sold. */
    val soldAt: Long? = null,
    /** AI spend attributed to this item (USD). */
    val aiCostUsd: Double = 0.0,
    /** Credits spent on this item. */
    val creditsSpent: Int = 0,
) {
    /** Identified name from the report, else the quick result's name, else a placeholder. */
    val title: String
        get() = report?.identification?.name ?: quick?.itemName ?: "New item"
}
