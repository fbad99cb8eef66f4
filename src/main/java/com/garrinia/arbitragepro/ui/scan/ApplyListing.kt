/*
 * Merges an imported listing into an item being edited, updating both the screen's state holders
 * and the stored item. Notes and asking price change in state first, so the fields show them.
 * Photos are then saved into whatever room MAX_PHOTOS leaves, and one save writes photos, notes
 * and asking price together. importing stays true for the whole run and is reset in finally, even
 * on an exception or on the early return when the item is gone.
 */
package com.garrinia.arbitragepro.ui.scan

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.domain.Listings
import com.garrinia.arbitragepro.domain.Pricing

/**
 * Adds a listing to the item: its source, title and description to [notes], its price to [asking]
 * when none is set, and its photos while there is room. [listingInfo] tells what was added.
 */
internal suspend fun applyListing(
    app: ArbitrageProApp,
    itemId: String,
    context: Context,
    importing: MutableState<Boolean>,
    notes: MutableState<String>,
    asking: MutableState<String>,
    listingInfo: MutableState<String>,
    result: ListingResult,
) {
    importing.value = true
    try {
        val p = result.preview
        notes.value = Listings.notesFor(p, notes.value)
        // An asking price the user already typed is never overwritten.
        if (asking.value.isBlank()) p.price?.let { asking.value = Pricing.num(it) }
        // Room is the cap minus the photos already stored: 7 photos leave 3, and a missing item
        // counts as none, leaving 10.
        val room = MAX_PHOTOS - (app.items.get(itemId)?.photos?.size ?: 0)
        val names = Listings.savePhotos(context, app.items, itemId, result.photos, room)
        // Re-read after the photos are written, so nothing saved meanwhile is lost.
        val cur = app.items.get(itemId) ?: return
        // The asking text is parsed to a Double: "12.50" saves 12.5, while blank or non-numeric
        // text saves null.
        app.items.save(cur.copy(photos = cur.photos + names, notes = notes.value, askingPrice = asking.value.toDoubleOrNull()))
        // Title and price are listed only when present. The photo count is always listed and
        // pluralised, so 1 gives "1 photo" and 0 gives "0 photos".
        val parts = listOfNotNull(
            "title".takeIf { p.title.isNotBlank() },
            "price".takeIf { p.price != null },
            "${names.size} photo" + if (names.size == 1) "" else "s",
        )
        // All parts but the last are joined by commas, and the last is added with "and". For
        // example, [title, price, 2 photos] gives "Added the listing's title, price and 2 photos."
        // last() can't fail because the photo part is always there. Each warning follows after a
        // space.
        listingInfo.value = "Added the listing's " + parts.dropLast(1).joinToString(", ") +
            (if (parts.size > 1) " and " else "") + parts.last() + "." +
            p.warnings.joinToString("") { " $it" }
    } finally {
        // In finally, so the busy flag clears whether the import succeeds, fails or returns early.
        importing.value = false
    }
}
