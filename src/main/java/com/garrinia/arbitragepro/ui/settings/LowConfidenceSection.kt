/*
 * Lets the user pick one low-confidence mode through Choice, listing every enum entry and writing
 * the pick into a settings copy.
 */
package com.garrinia.arbitragepro.ui.settings

import androidx.compose.runtime.Composable
import com.garrinia.arbitragepro.data.AppSettings
import com.garrinia.arbitragepro.data.LowConfidenceMode

/** What a quick check that can't tell what the item is does next. */
@Composable
fun LowConfidenceSection(s: AppSettings, onChange: (AppSettings) -> Unit) {
    Choice("When the quick check isn't sure what it is", LowConfidenceMode.entries, s.lowConfidence, {
        // The when is exhaustive over the enum, so a new mode cannot compile without a label here.
        when (it) {
            LowConfidenceMode.ASK -> "Ask me"
            LowConfidenceMode.REJECT -> "Reject it"
            LowConfidenceMode.CONTINUE -> "Run the full report anyway"
        }
    }) { onChange(s.copy(lowConfidence = it)) }
}
