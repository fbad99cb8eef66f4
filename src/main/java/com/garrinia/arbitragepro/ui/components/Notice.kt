package com.garrinia.arbitragepro.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.ui.theme.LocalVerdictColors

/** A short message in a tinted box; [tone] "good" is green, "bad" is red, anything else neutral. */
@Composable
fun Notice(text: String, tone: String) {
    val v = LocalVerdictColors.current
    val (container, content) = when (tone) {
        "good" -> v.buyContainer to v.buy
        "bad" -> v.passContainer to v.pass
        else -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(color = container, contentColor = content, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
        Text(text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
