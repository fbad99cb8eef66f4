/*
 * Shows the link-entry dialog: a field bound to the caller's text state, a busy bar, an error
 * notice and two ways to fetch. The confirm button calls onGet(false), and the text button in the
 * body calls onGet(true). Both fetch buttons are disabled while busy. Cancel and tapping outside
 * both call onCancel and stay enabled even during a fetch. All fixed labels come from
 * LinkFlowSingletons.
 */
package com.garrinia.arbitragepro.ui.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.ui.components.Notice

/**
 * Asks for a listing link. [onGet] is told whether the user chose the app's browser; [error]
 * shows why the last try added nothing.
 */
@Composable
internal fun LinkDialog(
    text: MutableState<String>,
    error: String?,
    busy: Boolean,
    onGet: (inBrowser: Boolean) -> Unit,
    onCancel: () -> Unit,
) {
    val c = LinkFlowSingletons
    AlertDialog(
        onDismissRequest = onCancel,
        title = c.addFromLinkLabel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every keystroke goes straight into the caller's state, so the caller reads the
                // link from there when onGet fires.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    label = c.linkFieldLabel,
                    placeholder = c.linkFieldHint,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // With no progress value, the bar is indeterminate while a fetch runs.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // A null error shows nothing, and any message is shown in the "bad" tone.
                error?.let { Notice(it, "bad") }
                // Disabled while busy, like the confirm button, so a second request can't start.
                TextButton(onClick = { onGet(true) }, enabled = !busy, content = c.openInBrowserLabel)
            }
        },
        confirmButton = { Button(onClick = { onGet(false) }, enabled = !busy, content = c.getListingLabel) },
        dismissButton = { TextButton(onClick = onCancel, content = c.cancelLabel) },
    )
}
