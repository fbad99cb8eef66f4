/*
 * Holds a serializable USD price range, mapped from low_usd and high_usd keys, with basis text;
 * omitted fields take defaults.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoughValue(
    @SerialName("low_usd") val lowUsd: Double = 0.0,
    @SerialName("high_usd") val highUsd: Double = 0.0,
    val basis: String = "",
)
