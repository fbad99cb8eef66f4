/*
 * Shows one tester's invite code, usage figures and an edit entry point inside the caller's
 * column. Admin accounts differ in two ways: their credits show no limit, and no edit button
 * appears. Editing is handed off by writing the account into the shared editing state.
 */
package com.garrinia.arbitragepro.ui.admin

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garrinia.arbitragepro.data.Account
import com.garrinia.arbitragepro.domain.Pricing
import com.garrinia.arbitragepro.ui.components.KeyValue
import com.garrinia.arbitragepro.ui.item.copyText

/**
 * The invite-code row + usage readout + "Edit credits/devices" button for a tester.
 */
@Composable
fun ColumnScope.TesterDetails(account: Account, context: Context, editing: MutableState<Account?>) {
    // Holding the code in a local val lets the null check smart-cast it, so the copy lambda gets a
    // non-null code; with no code, the row is skipped.
    val code = account.inviteCode
    if (code != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight takes the leftover width, which pushes the copy icon to the row's end.
            Text(code, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = { copyText(context, "Invite code", code) }) {
                Icon(Icons.Default.ContentCopy, contentDescription = "Copy invite code")
            }
        }
    }
    // With 12 credits used and a limit of 50, an admin reads "12 used" and anyone else reads "12
    // of 50 used".
    val used = if (account.role == "admin") "${account.creditsUsed}"
               else "${account.creditsUsed} of ${account.creditsLimit}"
    KeyValue("Credits", "$used used")
    KeyValue("Scans · AI cost", "${account.scans} · ${Pricing.money(account.aiCostUsd)}")
    KeyValue("Phones", "${account.devices}")
    if (account.role != "admin") {
        OutlinedButton(onClick = { editing.value = account }) { Text("Edit credits/devices") }
    }
}
