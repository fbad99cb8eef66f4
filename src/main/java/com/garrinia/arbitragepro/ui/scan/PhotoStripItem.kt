/*
 * Draws one photo of the strip as a 112 dp rounded thumbnail, with a remove button at the top
 * right and, for positions at or past highlightFrom, a "New" badge at the bottom left. Each call
 * takes a lazy item scope and an index into items, and the scope goes unused. The item removes
 * nothing itself: the button hands its index to onRemove, and the owner of the list decides what
 * to drop.
 */
package com.garrinia.arbitragepro.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.ui.components.PhotoThumb
import java.io.File

/**
 * highlightFrom splits items into older and newer photos. With highlightFrom 3, indices 0 to 2
 * show no badge and 3 onward do. A value of items.size or more hides every badge.
 */
internal class PhotoStripItem(
    private val items: List<File>,
    private val highlightFrom: Int,
    private val onRemove: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val f = items[i]
        Box(Modifier.size(112.dp), contentAlignment = Alignment.TopStart) {
            PhotoThumb(f, Modifier.size(112.dp).clip(RoundedCornerShape(14.dp)))
            // Photos from highlightFrom onwards were added in this session
            if (i >= highlightFrom) {
                Text(
                    "New",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp)
                        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // remember is keyed on onRemove and i, so the same click lambda is kept across
            // recompositions until either changes. A shifted index gets a fresh lambda.
            FilledIconButton(
                onClick = remember(onRemove, i) { { onRemove(i) } },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(28.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            ) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
    }
}
