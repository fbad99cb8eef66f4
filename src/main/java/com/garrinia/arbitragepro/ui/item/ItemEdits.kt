package com.garrinia.arbitragepro.ui.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.data.AppSettings
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.ItemStatus
import com.garrinia.arbitragepro.domain.Pricing
import com.garrinia.arbitragepro.ui.components.KeyValue
import com.garrinia.arbitragepro.ui.components.NumberField
import com.garrinia.arbitragepro.ui.components.SectionCard
import java.text.DateFormat
import java.util.Date

/**
 * What the user records about the item: its status with the money paid and made, notes, and a
 * multiplier for this item alone. Every change goes to [save] at once.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ItemEdits(item: Item, s: AppSettings, save: ((Item) -> Item) -> Unit) {
    // The fields keep the text as typed ("12." or blank); only its number goes into the item.
    var paid by remember(item.id) { mutableStateOf(item.pricePaid?.let(Pricing::num).orEmpty()) }
    var sale by remember(item.id) { mutableStateOf(item.salePrice?.let(Pricing::num).orEmpty()) }
    var venue by remember(item.id) { mutableStateOf(item.soldVenue.orEmpty()) }
    var notes by remember(item.id) { mutableStateOf(item.notes) }
    var multiplier by remember(item.id) { mutableStateOf(item.multiplierOverride?.let(Pricing::num).orEmpty()) }
    val wide = Modifier.fillMaxWidth()
    SectionCard("Status") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(ItemStatus.BOUGHT to "Bought", ItemStatus.LISTED to "Listed", ItemStatus.SOLD to "Sold",
                ItemStatus.PASSED to "Passed").forEach { (status, label) ->
                FilterChip(item.status == status, onClick = {
                    save { it.copy(status = status, soldAt = if (status == ItemStatus.SOLD) it.soldAt ?: System.currentTimeMillis() else it.soldAt) }
                }, label = { Text(label) })
            }
        }
        if (item.status == ItemStatus.BOUGHT || item.status == ItemStatus.LISTED || item.status == ItemStatus.SOLD) {
            NumberField(paid, { paid = it; save { i -> i.copy(pricePaid = it.toDoubleOrNull()) } }, "Price paid", wide)
        }
        if (item.status == ItemStatus.SOLD) {
            NumberField(sale, { sale = it; save { i -> i.copy(salePrice = it.toDoubleOrNull()) } }, "Sale price", wide)
            OutlinedTextField(venue, { venue = it; save { i -> i.copy(soldVenue = it.ifBlank { null }) } },
                wide, label = whereItSoldLabel, singleLine = true)
            item.soldAt?.let { KeyValue("Sold on", DateFormat.getDateInstance().format(Date(it))) }
        }
    }
    SectionCard("Notes") {
        OutlinedTextField(notes, { notes = it; save { i -> i.copy(notes = it) } }, wide, placeholder = whereFoundHint, minLines = 3)
    }
    SectionCard("Your target") {
        NumberField(multiplier, { multiplier = it; save { i -> i.copy(multiplierOverride = it.toDoubleOrNull()) } },
            "Multiplier for this item", wide, help = "Blank uses your ${Pricing.mult(s.multiplier)} setting.")
    }
}
