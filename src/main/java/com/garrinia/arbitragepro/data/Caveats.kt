/*
 * Groups caveat strings by topic for kotlinx.serialization, mapping the multi-word properties to
 * snake_case keys.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The defaults let absent keys decode as empty lists instead of failing.
 */
@Serializable
data class Caveats(
    @SerialName("shipping_packing") val shippingPacking: List<String> = emptyList(),
    val fees: List<String> = emptyList(),
    val marketing: List<String> = emptyList(),
    @SerialName("legal_restrictions") val legalRestrictions: List<String> = emptyList(),
    @SerialName("authentication_grading") val authenticationGrading: List<String> = emptyList(),
)
