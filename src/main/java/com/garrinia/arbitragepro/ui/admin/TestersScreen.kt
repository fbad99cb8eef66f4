/*
 * Runs the admin tester screen as one composable that keeps its state in remembered MutableState
 * holders and passes the holders, not their values, to top-level suspend helpers so those helpers
 * can write results back. Two LaunchedEffect blocks start once when the screen enters composition:
 * one loads the public URL for invites, the other loads accounts and usage. A create dialog shows
 * while showCreate is true, and a manage dialog shows while selected is non-null. The list body
 * shows a spinner, a retry button or the account rows, depending on whether accounts and error are
 * null.
 */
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
    // Click lambdas cannot suspend, so every helper call is launched here; Compose cancels this
    // scope when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Null means the list has not loaded yet. The empty-state item below shows a spinner, or a
    // retry button when an error is set.
    // The states are also handed to the helpers (refreshAccounts, addTester, saveCredits, ...).
    val accountsState = remember { mutableStateOf<List<Account>?>(null) }
    // The screen never assigns the list itself, so only the holder is writable, through the
    // helpers.
    val accounts by accountsState
    val usageState = remember { mutableStateOf(listOf<UsageRow>()) }
    val usage by usageState
    val errorState = remember { mutableStateOf<String?>(null) }
    // Declared var so the retry button can clear the error before reloading.
    var error by errorState
    val showCreateState = remember { mutableStateOf(false) }
    var showCreate by showCreateState
    val selectedState = remember { mutableStateOf<Account?>(null) }
    var selected by selectedState
    // Fetched once; used to build the invite link. Blank while unknown.
    val publicUrl = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // runCatching turns any failure into null, and orEmpty turns that into a blank URL;
        // trimEnd removes every trailing slash, not just one.
        publicUrl.value = runCatching { app.api.config().publicUrl }.getOrNull()?.trimEnd('/').orEmpty()
    }

    // A local wrapper so that the first load and the retry button make the same call with the same
    // four holders.
    suspend fun refresh() = refreshAccounts(app, accountsState, usageState, errorState)

    // This one-argument overload calls the three-argument top-level share, passing the URL holder
    // so the link is built from whatever value it has at tap time.
    fun share(a: Account) = share(context, publicUrl, a)

    // The Unit key means this runs once per entry into composition, not on recomposition; it runs
    // alongside the config effect, so the list can appear before the URL is known.
    LaunchedEffect(Unit) { refresh() }

    if (showCreate) {
        // Because these remembers sit inside the if, their state is dropped when the dialog
        // closes, so each reopening starts with an empty name and a limit of "50".
        val nameState = remember { mutableStateOf("") }
        var name by nameState
        val limitState = remember { mutableStateOf("50") }
        var limit by limitState
        // Not passed to addTester; it only disables Create to block a second tap, and it is reset
        // only when the dialog leaves composition.
        var creating by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showCreate = false },
            title = { Text("Create a tester") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Input is cut to 60 characters, so longer pasted text is truncated instead of
                    // rejected.
                    OutlinedTextField(name, { name = it.take(60) }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    NumberField(limit, { limit = it }, "Credit limit", Modifier.fillMaxWidth(), help = "50 credits ≈ 10 full reports")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        creating = true
                        // addTester closes the dialog, reloads the list and opens the share sheet;
                        // a failure closes it too and shows in the list's notice.
                        scope.launch {
                            // Handing over the holders lets the helper read the text as it is when
                            // it runs, and lets it close the dialog through showCreateState.
                            addTester(app, nameState, limitState, showCreateState, accountsState, usageState, errorState, context, publicUrl)
                        }
                    },
                    enabled = name.isNotBlank() && !creating,
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }) { Text("Cancel") } },
        )
    }

    // The account snapshot is taken from the row that was tapped; its fields change only if a
    // helper writes a new Account into selectedState.
    selected?.let { a ->
        val creditLimitState = remember(a.id) { mutableStateOf(a.creditsLimit.toString()) }
        var creditLimit by creditLimitState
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
                            // The checked value comes from the snapshot, not from local state, so
                            // the switch only moves once selectedState holds an updated Account;
                            // the lambda passes the new checked value, where true means on.
                            Switch(
                                checked = !a.disabled,
                                onCheckedChange = { on ->
                                    scope.launch { setAccountDisabled(app, a, on, selectedState, accountsState, usageState, errorState) }
                                },
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch { saveCredits(app, a, creditLimitState, errorState, selectedState, accountsState, usageState) }
                    },
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("Cancel") } },
        )
    }

    // The 96dp bottom content padding keeps the last row from sitting under the floating button.
    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, "Back") } }) },
        floatingActionButton = { ExtendedFloatingActionButton(onClick = { showCreate = true }, icon = {}, text = { Text("New tester") }) },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Added as the first item, so any error shows above the cost card and the list.
            error?.let { item { Notice(it, "bad") } }

            item {
                SectionCard("AI cost, last 30 days") {
                    // The footnote below still renders when there is no usage.
                    if (usage.isEmpty()) Text("No scans yet.", style = MaterialTheme.typography.bodyMedium)
                    usage.forEach { row ->
                        val label = if (row.kind == "quick") "Quick checks" else "Full reports"
                        // Shows the scan count with an average and a total, each formatted by
                        // Pricing.money.
                        KeyValue(label, "${row.scans} · avg ${Pricing.money(row.avgCostUsd)} · total ${Pricing.money(row.totalCostUsd)}")
                    }
                    Text(
                        "Actual AI fees charged to your Claude account. Use these to set your subscription price.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Keying rows by id lets Compose keep each row matched to its account when a refresh
            // reorders or replaces the list.
            accounts?.let { list ->
                items(list, key = { it.id }) { a ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AccountCard(
                            a = a,
                            onUse = null,
                            onManage = { selected = a },
                            onDelete = {}, // no delete action on this screen
                            modifier = Modifier.weight(1f),
                            publicUrl = publicUrl,
                        )
                        // Share is available for every account, even while the URL is still blank.
                        TextButton(onClick = { share(a) }) { Text("Invite") }
                    }
                }
            } ?: item {
                // A null list with no error means loading is still under way; a null list with an
                // error means loading failed.
                if (error == null) {
                    CircularProgressIndicator(Modifier.padding(24.dp))
                } else {
                    // Clearing the error first switches this item back to the spinner while the
                    // reload runs.
                    OutlinedButton(
                        onClick = { error = null; scope.launch { refresh() } },
                    ) { Text("Load testers") }
                }
            }
        }
    }
}
