/*
 * Decides what a finished quick check means for the item and offers the matching next steps. The
 * engine's gate result is first remapped by the user's low-confidence setting, so only the ASK
 * mode shows the uncertain case; the other modes show it as a rejection or a pass. Each branch
 * then draws a notice or a price headline and three buttons that start a full report, reject or
 * pass the item, or leave the screen. Reject and pass run in this composable's coroutine scope, so
 * they belong to the screen's lifetime.
 */
package com.garrinia.arbitragepro.ui.scan

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.garrinia.arbitragepro.data.AppSettings
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.LowConfidenceMode
import com.garrinia.arbitragepro.domain.Gate
import com.garrinia.arbitragepro.domain.Pricing
import com.garrinia.arbitragepro.ui.components.Bullets
import com.garrinia.arbitragepro.ui.components.Notice
import com.garrinia.arbitragepro.ui.components.SectionCard
import com.garrinia.arbitragepro.ui.components.rememberApp
import com.garrinia.arbitragepro.ui.theme.MoneyStyle
import kotlinx.coroutines.launch

/**
 * What the item's quick result means under the gate, with the next steps it allows.
 * [onMore] goes back to editing; Reject and Pass save the status and go to [onScanAnother]; Save to
 * list opens the item ([onSaved]).
 */
@Composable
internal fun ScanOutcome(
    item: Item, s: AppSettings, onMore: () -> Unit, onClose: () -> Unit, onSaved: () -> Unit, onScanAnother: () -> Unit,
) {
    val app = rememberApp()
    val scope = rememberCoroutineScope()
    // Without a quick result there is nothing to judge, so the composable draws nothing.
    val q = item.quick ?: return
    val c = ScanScreenSingletons
    // The raw gate is kept apart from the shown one, because the below-minimum branch uses it to
    // choose its message.
    val gate = app.engine.gate(q, s)
    // Only ASK puts the question to the user; the engine already treated REJECT as a rejection
    // and CONTINUE as a pass.
    val shown = when {
        // Example: gate LOW_CONFIDENCE with mode REJECT becomes BELOW_MINIMUM, and the notice then
        // gives the confidence reason, since the raw gate is not BELOW_MINIMUM; with mode CONTINUE
        // it becomes PASS.
        gate != Gate.LOW_CONFIDENCE || s.lowConfidence == LowConfidenceMode.ASK -> gate
        s.lowConfidence == LowConfidenceMode.REJECT -> Gate.BELOW_MINIMUM
        else -> Gate.PASS
    }
    // Starts the full report for the item as it was passed in; this screen does no saving of its
    // own first.
    val full = { app.engine.startFull(item) }
    val reject: () -> Unit = { scope.launch { rejectItemAndClose(app, item, onScanAnother) } }
    val wide = Modifier.fillMaxWidth()
    // The card is titled with the name the quick check gave the item, not with the user's notes.
    SectionCard(q.itemName) {
        if (q.summary.isNotBlank()) Text(q.summary, style = MaterialTheme.typography.bodyMedium)
        when (shown) {
            Gate.BELOW_MINIMUM -> {
                Notice(
                    if (gate == Gate.BELOW_MINIMUM) "Likely sells for under your ${Pricing.money(s.rejectionMin)} minimum."
                    else "Not sure enough what this is. ${q.confidenceReason}",
                    "bad",
                )
                // In the below-minimum branch, spending credits on research is still offered
                // first, and Done only closes the screen without marking the item.
                Button(onClick = full, modifier = wide, content = c.researchAnywayLabel)
                OutlinedButton(onClick = reject, modifier = wide, content = c.rejectLabel)
                TextButton(onClick = onClose, modifier = wide, content = c.doneLabel)
            }
            Gate.LOW_CONFIDENCE -> {
                Notice("Not sure enough what this is. ${q.confidenceReason}", "neutral")
                // The quick check's list of what it still needs is shown as bullets so the user
                // knows what to add.
                Bullets(q.needs)
                // Sends the user back to the input form through onMore, keeping the stored quick
                // result.
                Button(onClick = onMore, modifier = wide, content = c.addPhotosOrDetailsLabel)
                OutlinedButton(onClick = full, modifier = wide, content = c.runFullReportAnywayLabel)
                TextButton(onClick = reject, modifier = wide, content = c.rejectLabel)
            }
            Gate.PASS -> {
                // forItem can return null, and then the price headline and explanation are left
                // out while the buttons still show.
                Pricing.forItem(item, s)?.let {
                    Text(it.headline, style = MoneyStyle)
                    Text(it.explanation, style = MaterialTheme.typography.bodyMedium)
                }
                Button(onClick = full, modifier = wide, content = c.runFullReportLabel)
                // Passing is launched in this composable's scope and calls onScanAnother once it
                // is done.
                OutlinedButton(onClick = { scope.launch { passItemAndClose(app, item, onScanAnother) } }, modifier = wide, content = c.passOnItLabel)
                // Saving to the list only opens the item through onSaved; the item's status is not
                // changed here.
                TextButton(onClick = onSaved, modifier = wide, content = c.saveToListLabel)
            }
        }
    }
}
