/*
 * Draws a titled column of radio buttons, one row per option, with each row's text made by the
 * caller's label function. A row counts as selected when its option equals the selected value, and
 * tapping anywhere on the row or its button hands that option to onPick. The caller keeps the
 * chosen value and passes it back in.
 */
package com.garrinia.arbitragepro.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** A titled set of radio buttons, one per option. */
@Composable
internal fun <T> Choice(title: String, options: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall)
        options.forEach { o ->
            Row(
                Modifier.fillMaxWidth().selectable(o == selected, onClick = { onPick(o) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With equality as the test, a selected value not in the list leaves every button
                // empty.
                RadioButton(selected = o == selected, onClick = { onPick(o) })
                Text(label(o), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
