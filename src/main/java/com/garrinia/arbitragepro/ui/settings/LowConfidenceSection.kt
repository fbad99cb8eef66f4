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
import com.garrinia.arbitragepro.data.AppSettings
import com.garrinia.arbitragepro.data.LowConfidenceMode

/** What a quick check that can't tell what the item is does next. */
@Composable
fun LowConfidenceSection(s: AppSettings, onChange: (AppSettings) -> Unit) {
    Column {
        Text("When the quick check isn't sure what it is", style = MaterialTheme.typography.titleSmall)
        LowConfidenceMode.entries.forEach { m ->
            val label = when (m) {
                LowConfidenceMode.ASK -> "Ask me"
                LowConfidenceMode.REJECT -> "Reject it"
                LowConfidenceMode.CONTINUE -> "Run the full report anyway"
            }
            Row(
                Modifier.fillMaxWidth().selectable(s.lowConfidence == m, onClick = { onChange(s.copy(lowConfidence = m)) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = s.lowConfidence == m, onClick = { onChange(s.copy(lowConfidence = m)) })
                Text(label, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
