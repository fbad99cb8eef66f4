/*
 * Holds the serializable result of previewing a link, with optional price and currency, images and
 * warnings.
 */
package com.garrinia.arbitragepro.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys; price and currency stay null
 * when absent.
 */
@Serializable
data class LinkPreview(
    val url: String = "",
    val finalUrl: String = "",
    val site: String = "",
    val title: String = "",
    val description: String = "",
    val price: Double? = null,
    val currency: String? = null,
    val images: List<LinkImage> = emptyList(),
    val warnings: List<String> = emptyList(),
)
