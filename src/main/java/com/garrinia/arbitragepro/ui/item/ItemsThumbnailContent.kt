/*
 * Resolves the file name at the given index to a file through app.items.photoFile for this itemId,
 * then draws it with PhotoThumb as a clipped square.
 */
package com.garrinia.arbitragepro.ui.item

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.ui.components.PhotoThumb

/** Photo strip thumbnail for the item's photo at the given index. */
class ItemsThumbnailContent(
    private val items: List<String>,
    private val app: ArbitrageProApp,
    private val itemId: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws from the list lookup.
        val fileName = items[index]
        // Sized to a 150dp square with 14dp rounded corners.
        PhotoThumb(app.items.photoFile(itemId, fileName),
            Modifier.size(150.dp).clip(RoundedCornerShape(14.dp)), 500)
    }
}
