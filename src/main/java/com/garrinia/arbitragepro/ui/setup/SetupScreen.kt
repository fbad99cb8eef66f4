/*
 * Renders a three-step first-run flow that loads the stored settings once, then takes the user
 * through registration, location and pricing before marking setup as done. Step, form fields and a
 * working copy of the settings live in local Compose state. Edits from the location and pricing
 * sections only replace that copy, which is written to the settings store when registration
 * succeeds and again when Finish setup is pressed. An invite code can arrive through the app's
 * pending invite, which the screen reads and then clears, and onDone runs only after the final
 * settings write returns.
 */
package com.garrinia.arbitragepro.ui.setup

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.garrinia.arbitragepro.R
import com.garrinia.arbitragepro.data.AppSettings
import com.garrinia.arbitragepro.ui.components.Notice
import com.garrinia.arbitragepro.ui.components.rememberApp
import com.garrinia.arbitragepro.ui.settings.LocationSection
import com.garrinia.arbitragepro.ui.settings.LowConfidenceSection
import com.garrinia.arbitragepro.ui.settings.PricingSection

import kotlinx.coroutines.launch

// The three-step first-run flow: who you are, where you are, how you buy.
//
// Registering with the invite code hands back a token and the account details, which are
// stored in the settings before the remaining steps.
@Composable
fun SetupScreen(onDone: () -> Unit) {
    val app = rememberApp()
    val scope = rememberCoroutineScope()
    // Starts as null so the first composition has no settings; the effect below loads them once,
    // keyed on Unit, and never reloads them.
    var settings by remember { mutableStateOf<AppSettings?>(null) }
    LaunchedEffect(Unit) { settings = app.settings.current() }
    // Returns early and draws nothing until the settings load, so every remember below first runs
    // with real settings, including the token check that picks the starting step.
    val s = settings ?: return

    // Already registered: skip the invite step.
    var step by remember { mutableIntStateOf(if (s.token != null) 1 else 0) }

    var code by remember { mutableStateOf("") }
    // Seeded once from the stored server URL; later changes to the settings do not reset what the
    // user has typed.
    var server by remember { mutableStateOf(s.serverUrl) }
    var showServer by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var fromLink by remember { mutableStateOf(false) }

    // A tapped invite link fills the code and lands here without the user having to type.
    val pending by app.pendingInvite.collectAsState()
    // Keyed on the pending value, so it reruns for each new invite. The invite is cleared even
    // when the step is past 0, so a link tapped after registration is dropped instead of
    // overwriting anything.
    LaunchedEffect(pending) {
        pending?.let {
            if (step == 0) { code = it; fromLink = true }
            app.pendingInvite.value = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ic_logo),
                contentDescription = null,
                modifier = Modifier.size(44.dp),
            )
            Spacer(Modifier.size(12.dp))
            Column {
                Text("Arbitrage Pro", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Step ${step + 1} of 3",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Progress follows the step: step 0 gives 1/3 and step 2 gives a full bar.
        LinearProgressIndicator(
            progress = { (step + 1) / 3f },
            modifier = Modifier.fillMaxWidth(),
        )

        // Any step other than 0 or 1 falls through to the pricing page.
        when (step) {
            0 -> {
                Text("Welcome", style = MaterialTheme.typography.headlineMedium)
                Text(
                    "Photograph an item and Arbitrage Pro tells you what it is, what it really sells " +
                        "for, where to sell it, and the most you should pay for it.",
                    style = MaterialTheme.typography.bodyLarge,
                )

                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase().take(20) },
                    label = { Text("Invite code") },
                    placeholder = { Text("Your invite code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )

                if (showServer) {
                    OutlinedTextField(
                        value = server,
                        onValueChange = { server = it.trim() },
                        label = { Text("Server address") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    TextButton(onClick = { showServer = true }) { Text("My organisation uses a different server") }
                }

                // The link hint gives way to the error notice once a registration attempt fails.
                if (fromLink && error == null) {
                    Notice("Your invite code is filled in from your invite link. Tap Continue.", "good")
                }
                error?.let { Notice(it, "bad") }

                Button(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                // The server address is stored before the register call and stays
                                // stored even if registration then throws.
                                app.settings.update { it.copy(serverUrl = server) }
                                val device = "${Build.MANUFACTURER} ${Build.MODEL}"
                                val r = app.api.register(code.trim(), device)
                                // Built from the loaded settings, which carry any earlier edits.
                                // Admin status is true only when the returned role is exactly
                                // "admin".
                                val updated = s.copy(
                                    token = r.token,
                                    accountName = r.account.name,
                                    isAdmin = r.account.role == "admin",
                                    serverUrl = server,
                                )
                                app.settings.update { updated }
                                // Replacing the local copy recomposes the screen with the token
                                // set, so the step-0 check no longer applies.
                                settings = updated
                                // Reached only when the register call and both settings writes
                                // succeed; any exception leaves the user on step 0 with an error.
                                step = 1
                            } catch (e: Exception) {
                                // An exception with no message still shows a notice.
                                error = e.message ?: "Registration failed."
                            } finally { busy = false }
                        }
                    },
                    // An invite code is at least six characters, so shorter input never reaches the server.
                    enabled = !busy && code.length >= 6,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) {
                    // The spinner replaces the label while the request runs, and the button stays
                    // disabled because busy is true.
                    if (busy) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    else Text("Continue")
                }
            }

            1 -> {
                Text("Where are you based?", style = MaterialTheme.typography.headlineMedium)
                // The section hands back a changed copy that is kept only in memory; nothing is
                // saved until Finish setup.
                LocationSection(s) { settings = it }
                Button(
                    onClick = { step = 2 },
                    enabled = s.zip.length == 5,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text("Continue") }
            }

            else -> {
                Text("How do you buy?", style = MaterialTheme.typography.headlineMedium)
                Text(
                    "These decide the most you should pay for an item. You can change them any time in Settings.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Both sections take the current copy and hand back a replacement. Each change
                // recomposes the screen, so the next section and the finish button see the latest
                // values.
                PricingSection(s) { settings = it }
                LowConfidenceSection(s) { settings = it }
                Button(
                    onClick = {
                        scope.launch {
                            // Copies the settings from the latest composition, so the location and
                            // pricing edits are saved together with the done flag in a single
                            // write.
                            val done = s.copy(setupDone = true)
                            app.settings.update { done }
                            // Runs only after the update call returns, so the caller can rely on
                            // setupDone being stored.
                            onDone()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text("Finish setup") }
                // Back only returns to step 1; the invite step cannot be reached again from here.
                OutlinedButton(onClick = { step = 1 }, modifier = Modifier.fillMaxWidth()) { Text("Back") }
            }
        }

        // Extra space at the bottom keeps the last button clear of the scroll end.
        Spacer(Modifier.height(24.dp))
    }
}
