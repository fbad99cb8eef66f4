package com.garrinia.arbitragepro.ui.admin

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.data.Account
import com.garrinia.arbitragepro.data.UsageRow
import com.garrinia.arbitragepro.domain.Pricing
import com.garrinia.arbitragepro.ui.components.KeyValue
import com.garrinia.arbitragepro.ui.components.Notice
import com.garrinia.arbitragepro.ui.components.NumberField
import com.garrinia.arbitragepro.ui.components.SectionCard
import com.garrinia.arbitragepro.ui.components.rememberApp
import kotlinx.coroutines.launch

/** Admin screen for tester accounts: the AI cost of the last 30 days, the tester list with invites,
 *  and dialogs to create a tester or change one's credit limit and on/off state. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TestersScreen(onBack: () -> Unit) {
    val app = rememberApp()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the list has not loaded yet. The empty-state item below shows a spinner, or a
    // retry button when an error is set.
    var accounts by remember { mutableStateOf<List<Account>?>(null) }
    var usage by remember { mutableStateOf(listOf<UsageRow>()) }
    var error by remember { mutableStateOf<String?>(null) }
    var showCreate by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Account?>(null) }
    // Fetched once; used to build the invite link.
    var publicUrl by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        publicUrl = runCatching { app.api.config().publicUrl }.getOrNull()?.trimEnd('/')
    }

    // Accounts are assigned before usage is fetched. If usage throws, the new accounts stay shown
    // and the error is set. The error clears only when both calls succeed.
    suspend fun refresh() {
        try {
            accounts = app.api.accounts().accounts
            usage = app.api.usage().last30Days
            error = null
        } catch (e: Exception) {
            error = e.message
        }
    }

    // Sends the invite through the share sheet, with the install link when the server's public URL is known.
    fun share(a: Account) {
        // Null when the public URL is unknown, which selects the fallback wording below.
        val link = publicUrl?.let { "$it/join/${a.inviteCode}" }
        val text = buildString {
            append("You're invited to test Arbitrage Pro.\n\n")
            if (link != null) {
                append("On your Android phone, tap this link to install the app and sign in:\n$link\n\n")
            } else {
                append("Install the app from the file I sent you, then open it.\n\n")
            }
            append("Your invite code: ${a.inviteCode}\n")
            append("You have ${a.creditsLimit} credits. A quick check uses 1; a full report uses 4 more (5 in all).")
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(send, "Send invite"))
    }

    LaunchedEffect(Unit) { refresh() }

    if (showCreate) {
        // These states are remembered inside the showCreate branch, so they start fresh (empty
        // name, 50 credits) each time the dialog opens.
        var name by remember { mutableStateOf("") }
        var limit by remember { mutableStateOf("50") }
        var creating by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showCreate = false },
            title = { Text("Create a tester") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The name is capped at 60 characters as it is typed.
                    OutlinedTextField(name, { name = it.take(60) }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    NumberField(limit, { limit = it }, "Credit limit", Modifier.fillMaxWidth(), help = "50 credits ≈ 10 full reports")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        creating = true
                        scope.launch {
                            // A blank or non-numeric limit falls back to 50. The name is trimmed;
                            // the button's isNotBlank check ensures the trimmed name is non-empty.
                            runCatching { app.api.createAccount(name.trim(), limit.toIntOrNull() ?: 50) }
                                .onSuccess {
                                    // Close first, then reload so the new tester is in the list.
                                    // refresh catches its own errors, so the share sheet still
                                    // opens if reloading fails.
                                    showCreate = false
                                    refresh()
                                    // Straight into the share sheet.
                                    share(it.account)
                                }
                                .onFailure { error = it.message }
                        }
                    },
                    enabled = name.isNotBlank() && !creating,
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }) { Text("Cancel") } },
        )
    }

    selected?.let { a ->
        var creditLimit by remember(a.id) { mutableStateOf(a.creditsLimit.toString()) }
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text(a.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    NumberField(creditLimit, { creditLimit = it }, "Credit limit", Modifier.fillMaxWidth(), help = "Used so far: ${a.creditsUsed}")
                    // No on/off switch for the admin account.
                    if (a.role != "admin") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Account on", modifier = Modifier.weight(1f))
                            // The switch shows the disabled flag as it was when the dialog opened.
                            // On success the dialog closes and the list reloads, so it is not
                            // updated in place.
                            Switch(
                                checked = !a.disabled,
                                onCheckedChange = { on ->
                                    scope.launch {
                                        // Only the on/off value is passed here, with null for the
                                        // limit. Save does the reverse.
                                        runCatching { app.api.updateAccount(a.id, on, null) }
                                            .onSuccess { selected = null; refresh() }
                                            .onFailure { error = it.message }
                                    }
                                },
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // A non-numeric field passes null as the limit.
                            runCatching { app.api.updateAccount(a.id, null, creditLimit.toIntOrNull()) }
                                .onSuccess { selected = null; refresh() }
                                .onFailure { error = it.message }
                        }
                    },
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("Cancel") } },
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, "Back") } }) },
        floatingActionButton = { ExtendedFloatingActionButton(onClick = { showCreate = true }, icon = {}, text = { Text("New tester") }) },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Any load or save failure appears at the top of the list.
            error?.let { item { Notice(it, "bad") } }

            item {
                SectionCard("AI cost, last 30 days") {
                    if (usage.isEmpty()) Text("No scans yet.", style = MaterialTheme.typography.bodyMedium)
                    usage.forEach { row ->
                        val label = if (row.kind == "quick") "Quick checks" else "Full reports"
                        KeyValue(label, "${row.scans} · avg ${Pricing.money(row.avgCostUsd)} · total ${Pricing.money(row.totalCostUsd)}")
                    }
                    Text(
                        "Actual AI fees charged to your Claude account. Use these to set your subscription price.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // let returns Unit, which is non-null, so the elvis branch below runs only while
            // accounts is still null.
            accounts?.let { list ->
                items(list, key = { it.id }) { a ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AccountCard(
                            a = a,
                            onUse = null,
                            onManage = { selected = a },
                            onDelete = {}, // no delete action on this screen
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = { share(a) }) { Text("Invite") }
                    }
                }
            } ?: item {
                // An error with no accounts means the first load failed, so a retry is offered
                // instead of the spinner.
                if (error == null) {
                    CircularProgressIndicator(Modifier.padding(24.dp))
                } else {
                    OutlinedButton(
                        onClick = { error = null; scope.launch { refresh() } },
                    ) { Text("Load testers") }
                }
            }
        }
    }
}
