package com.garrinia.arbitragepro.ui.scan

import kotlinx.serialization.Serializable

/**
 * Snapshot of the page currently shown in the listing browser.
 */
@Serializable
internal data class PageScan(
    val url: String = "",
    val title: String = "",
    val description: String = "",
    val price: String = "",
    val text: String = "",
    val images: List<String> = emptyList(),
    val login: Boolean = false,
)
