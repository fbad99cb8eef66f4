/*
 * Edits the pricing settings: the formula choice, its explanation and three number fields. Formula
 * labels and the explanation are rebuilt from the current multiplier and labor rate, so they
 * follow edits at once. Each number goes through AmountField, which passes on only text that
 * parses as a Double.
 */
package com.garrinia.arbitragepro.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.data.AppSettings
import com.garrinia.arbitragepro.data.PricingFormula
import com.garrinia.arbitragepro.domain.Pricing
import com.garrinia.arbitragepro.ui.components.NumberField

/** The buy-price formula, target multiplier, rejection minimum and labor rate. */
@Composable
fun PricingSection(s: AppSettings, onChange: (AppSettings) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each option's label is rendered with the current multiplier, so changing it relabels
        // every formula.
        Choice("Formula", PricingFormula.entries, s.formula, { Pricing.formulaText(it, s.multiplier) }) {
            onChange(s.copy(formula = it))
        }
        // The explanation uses the selected formula with the current multiplier and labor rate.
        Text(
            Pricing.formulaExplain(s.formula, s.multiplier, s.laborRate),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        AmountField(s.multiplier, "Target multiplier", "How many times what you pay a sale should return") { onChange(s.copy(multiplier = it)) }
        AmountField(s.rejectionMin, "Minimum value ($)", "Items worth less than this at the high end are rejected") { onChange(s.copy(rejectionMin = it)) }
        AmountField(s.laborRate, "Your time ($ per hour)", "0 leaves your time out of the costs") { onChange(s.copy(laborRate = it)) }
    }
}

/**
 * A number setting. The typed text is kept as typed ("3." stays while typing) and only a
 * readable number is handed on.
 */
@Composable
private fun AmountField(value: Double, label: String, help: String, onValue: (Double) -> Unit) {
    // Seeded once from value; remember has no key, so a later change to value from elsewhere does
    // not replace the typed text.
    var text by remember { mutableStateOf(Pricing.num(value)) }
    // Text that doesn't parse, such as "" or "-", updates the field but leaves the setting at its
    // last value.
    NumberField(text, { t -> text = t; t.toDoubleOrNull()?.let(onValue) }, label, Modifier.fillMaxWidth(), help = help)
}
