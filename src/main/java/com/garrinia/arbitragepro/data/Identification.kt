package com.garrinia.arbitragepro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Structured identification of an item, serialized with snake_case field names.
 */
@Serializable
data class Identification(
    val name: String = "Unidentified item",
    val category: String = "general",
    @SerialName("brand_maker") val brandMaker: String? = null,
    @SerialName("model_pattern") val modelPattern: String? = null,
    val summary: String = "",
    val confidence: String = "low",
    @SerialName("confidence_notes") val confidenceNotes: String = "",
    @SerialName("authenticity_notes") val authenticityNotes: String? = null,
)
