/*
 * Serializable venue listing with three text fields, each defaulting to an empty string when
 * absent.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class VenueListing(
    val venue: String = "",
    val title: String = "",
    val description: String = "",
)
