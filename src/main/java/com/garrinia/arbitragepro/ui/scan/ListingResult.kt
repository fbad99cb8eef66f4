package com.garrinia.arbitragepro.ui.scan

import com.garrinia.arbitragepro.data.LinkPreview

/**
 * Output of a listing extract: the [LinkPreview] plus the [photos] as bytes.
 */
class ListingResult(
    val preview: LinkPreview,
    val photos: List<ByteArray>,
)
