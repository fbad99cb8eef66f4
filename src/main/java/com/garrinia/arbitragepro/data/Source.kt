/*
 * Serializable title-and-URL pair; either key missing from input decodes as an empty string.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

@Serializable
data class Source(
    val title: String = "",
    val url: String = "",
)
