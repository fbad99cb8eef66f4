/*
 * Shows and edits the app settings and the account. On entry it loads the stored settings into
 * local state and then fetches the account from the server, pushing its credit count to the
 * engine. Every section edits that local copy through change(), which also writes the new value to
 * the store. Nothing is drawn under the top bar until the settings have loaded.
 */
package com.garrinia.arbitragepro.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.data.AppSettings
import com.garrinia.arbitragepro.data.ExportFormat
import com.garrinia.arbitragepro.data.MeResponse
import com.garrinia.arbitragepro.data.PhotoPolicy
import com.garrinia.arbitragepro.domain.Pricing
import com.garrinia.arbitragepro.ui.components.KeyValue
import com.garrinia.arbitragepro.ui.components.Notice
import com.garrinia.arbitragepro.ui.components.SectionCard
import com.garrinia.arbitragepro.ui.components.rememberApp
import kotlinx.coroutines.launch

/** Account and credits, location, pricing, the low-confidence rule, report defaults, testers, sign out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onOpenTesters: () -> Unit, onSignedOut: () -> Unit) {
    val app = rememberApp()
    val scope = rememberCoroutineScope()
    // Null until the first load below; the body stays empty until then.
    var settings by remember { mutableStateOf<AppSettings?>(null) }
    var me by remember { mutableStateOf<MeResponse?>(null) }
    var meError by remember { mutableStateOf<String?>(null) }
    // Settings are loaded before the account call, so a slow or failed server call doesn't hold
    // back the form.
    LaunchedEffect(Unit) {
        settings = app.settings.current()
        try {
            // Keeps the engine's credit count in step with what the server reports.
            me = app.api.me().also { app.engine.setCredits(it.account.creditsRemaining) }
        } catch (e: Exception) {
            meError = e.message
        }
    }
    // The screen edits its own copy, so fast typing isn't overtaken by the store, and writes each
    // change through.
    fun change(next: AppSettings) {
        settings = next
        scope.launch { app.settings.update { next } }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
    ) { pad ->
        val s = settings ?: return@Scaffold
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard("Account") {
                // The account name comes from the stored settings; credits and usage appear only
                // once the server answered.
                KeyValue("Signed in as", s.accountName)
                me?.let {
                    KeyValue("Credits left", "${it.account.creditsRemaining}")
                    KeyValue("Scans · AI cost", "${it.usage.scans} · ${Pricing.money(it.usage.aiCostUsd)}")
                }
                meError?.let { Notice(it, "bad") }
                // The testers screen is offered only to admin accounts.
                if (s.isAdmin) OutlinedButton(onClick = onOpenTesters) { Text("Testers") }
                OutlinedButton(onClick = {
                    scope.launch {
                        // Sign out clears the token, name and admin flag in the store directly,
                        // and navigates only after that update finishes.
                        app.settings.update { it.copy(token = null, accountName = "", isAdmin = false) }
                        onSignedOut()
                    }
                }) { Text("Sign out") }
            }
            SectionCard("Location") { LocationSection(s, ::change) }
            SectionCard("Pricing") { PricingSection(s, ::change) }
            SectionCard("Low confidence") { LowConfidenceSection(s, ::change) }
            SectionCard("Reports") {
                // The when gives a label for every photo policy.
                Choice("Photos in reports", PhotoPolicy.entries, s.photosInReports, {
                    when (it) { PhotoPolicy.ALWAYS -> "Always"; PhotoPolicy.NEVER -> "Never"; PhotoPolicy.ASK -> "Ask each time" }
                }) { change(s.copy(photosInReports = it)) }
                Choice("Format", ExportFormat.entries, s.exportFormat, { it.label }) { change(s.copy(exportFormat = it)) }
            }
            SectionCard("Server") {
                OutlinedTextField(
                    s.serverUrl, { change(s.copy(serverUrl = it.trim())) },
                    label = { Text("Server address") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
