/*
 * Adds images to an item already in storage. addPhoto copies one picked image on the IO
 * dispatcher, and addSnapshot saves one screenshot through Listings.savePhotos. Both write the
 * file first, then re-read the item and save a copy with the new names appended. If the item is
 * gone they return without saving. applyListing uses MAX_PHOTOS to size the room left for a
 * listing's photos.
 */
package com.garrinia.arbitragepro.ui.scan

import android.content.Context
import android.net.Uri
import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.domain.Listings
import com.garrinia.arbitragepro.domain.Photos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Most photos an item takes from a listing; a listing seldom shows the item in more. */
internal const val MAX_PHOTOS = 10

/**
 * Copies the image at [uri] into the item's folder and appends it to the item's photos.
 * The item must already be saved; an image that can't be read is skipped.
 */
internal suspend fun addPhoto(app: ArbitrageProApp, itemId: String, context: Context, uri: Uri) {
    // The random suffix keeps names apart when a batch lands within one millisecond.
    val name = "p_${System.currentTimeMillis()}_${(0..9999).random()}.jpg"
    // The copy runs on the IO dispatcher, and its Boolean result reports whether the image was
    // written.
    val ok = withContext(Dispatchers.IO) { Photos.importPhoto(context, uri, app.items.photoFile(itemId, name)) }
    // Re-read the item: an earlier photo of the batch or a finished check may have saved it since.
    val cur = app.items.get(itemId) ?: return
    // Only a successful copy adds the name, so an unreadable image leaves the item as it was.
    if (ok) app.items.save(cur.copy(photos = cur.photos + name))
}

/** Adds a screenshot of a listing page ([bytes], PNG or JPEG) to the item as a photo. */
internal suspend fun addSnapshot(app: ArbitrageProApp, itemId: String, context: Context, bytes: ByteArray) {
    // A room of 1 lets at most the single screenshot through.
    val names = Listings.savePhotos(context, app.items, itemId, listOf(bytes), 1)
    val cur = app.items.get(itemId) ?: return
    // Whatever names came back are appended, and an empty list saves the item unchanged.
    app.items.save(cur.copy(photos = cur.photos + names))
}
