/*
 * Serializable value pairing an image's data string with its media type.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

/**
 * Both properties have defaults, so decoding tolerates missing fields.
 */
@Serializable
data class LinkImage(
    val data:      String = "",
    val mediaType: String = "image/jpeg"
)
