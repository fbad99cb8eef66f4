package com.garrinia.arbitragepro.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A plain bulleted list, one line per item. */
@Composable
fun Bullets(items: List<String>) {
    items.forEach { line ->
        Row {
            Text("•  ", style = MaterialTheme.typography.bodyMedium)
            Text(line, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
