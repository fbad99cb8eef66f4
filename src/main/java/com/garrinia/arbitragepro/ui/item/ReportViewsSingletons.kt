/*
 * Holds the contents of the copy-title and copy-description buttons as top-level RowScope lambdas,
 * each laying out a small copy icon, a 6.dp gap and a text label in the button's row.
 */
package com.garrinia.arbitragepro.ui.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garrinia.arbitragepro.ui.components.AppIcons

/**
 * The icon has no contentDescription because the Text after it already names the button for
 * accessibility.
 */
internal val copyTitleButtonContent: @Composable RowScope.() -> Unit = {
    Icon(AppIcons.copy, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Title")
}

internal val copyDescriptionButtonContent: @Composable RowScope.() -> Unit = {
    Icon(AppIcons.copy, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Description")
}
