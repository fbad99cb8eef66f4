package com.garrinia.arbitragepro.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/** A text field for an amount: only digits and one decimal point get through. */
@Composable
fun NumberField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    help: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { t ->
            val clean = t.filter { it.isDigit() || it == '.' }
            // A second decimal point is dropped rather than making the number unreadable.
            if (clean.count { it == '.' } <= 1) onChange(clean)
        },
        label = { Text(label) },
        supportingText = help?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = modifier,
    )
}
