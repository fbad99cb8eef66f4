package com.garrinia.arbitragepro.ui.home
// PLACEHOLDER
import androidx.compose.runtime.Composable
@Composable
fun HomeScreen(onScan: () -> Unit, onOpenItem: (String) -> Unit, onSettings: () -> Unit) {}
