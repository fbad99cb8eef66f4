package com.garrinia.arbitragepro.ui.settings
// PLACEHOLDER
import androidx.compose.runtime.Composable
@Composable
fun SettingsScreen(onBack: () -> Unit, onOpenTesters: () -> Unit, onSignedOut: () -> Unit) {}
