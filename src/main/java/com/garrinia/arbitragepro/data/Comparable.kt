/*
 * Models one comparable listing for kotlinx.serialization, reading its price from the price_usd
 * key.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults shown, so sold is true unless stated.
 */
@Serializable
data class Comparable(
    val title: String = "",
    @SerialName("price_usd") val priceUsd: Double = 0.0,
    val date: String? = null,
    val venue: String = "",
    val condition: String? = null,
    val url: String? = null,
    val sold: Boolean = true,
)
