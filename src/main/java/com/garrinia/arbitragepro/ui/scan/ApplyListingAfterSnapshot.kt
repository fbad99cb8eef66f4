package com.garrinia.arbitragepro.ui.scan

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.ArbitrageProApp

/** Applies the scanned listing to the item being edited. */
internal suspend fun applyListingAfterSnapshot(
    result: ListingResult,
    app: ArbitrageProApp,
    itemId: String,
    context: Context,
    importing: MutableState<Boolean>,
    notes: MutableState<String>,
    asking: MutableState<String>,
    listingInfo: MutableState<String>,
) = applyListing(app, itemId, context, importing, notes, asking, listingInfo, result)
