/*
 * Serializable listing with a title, a description and per-venue entries read from the JSON key
 * per_venue; defaults let absent keys decode.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Listing(
    val title: String = "",
    val description: String = "",
    @SerialName("per_venue")
    val perVenue: List<VenueListing> = emptyList()
)
