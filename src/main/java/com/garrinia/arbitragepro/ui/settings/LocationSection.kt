/*
 * Edits the location part of the settings, producing a new copy of the settings on every keystroke
 * and passing it to onChange. The zip field filters its input, while city and region are stored
 * exactly as typed, without trimming.
 */
package com.garrinia.arbitragepro.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.data.AppSettings

/** Zip, city and region; local prices and pickup venues depend on them. */
@Composable
fun LocationSection(s: AppSettings, onChange: (AppSettings) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = s.zip,
            // A US zip is five digits; anything else is dropped as it is typed.
            onValueChange = { z -> onChange(s.copy(zip = z.filter { it.isDigit() }.take(5))) },
            label = { Text("Zip code") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(s.city, { onChange(s.copy(city = it)) }, label = { Text("City") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Free text; no list of states or regions is checked here.
        OutlinedTextField(s.region, { onChange(s.copy(region = it)) }, label = { Text("State or region") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
}
