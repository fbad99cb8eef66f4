/*
 * Models a report as one serializable tree of nested sections, lists and a free-text history, read
 * and written through kotlinx.serialization.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any key and fills in empty
 * lists, an empty history or default-built sections, while the SerialName keys map snake_case
 * names onto these properties.
 */
@Serializable
data class Report(
    val identification: Identification = Identification(),
    val specifications: List<Spec> = emptyList(),
    val history: String = "",
    val manufacture: Manufacture = Manufacture(),
    val designer: Designer = Designer(),
    @SerialName("original_price") val originalPrice: OriginalPrice = OriginalPrice(),
    @SerialName("market_value") val marketValue: MarketValue = MarketValue(),
    @SerialName("comparable_sales") val comparableSales: List<Comparable> = emptyList(),
    val venues: List<Venue> = emptyList(),
    val caveats: Caveats = Caveats(),
    val listing: Listing = Listing(),
    val sources: List<Source> = emptyList(),
)
