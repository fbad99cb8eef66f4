package com.garrinia.arbitragepro.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.garrinia.arbitragepro.ArbitrageProApp

/** The running [ArbitrageProApp], for screens that need its stores, api and engine. */
@Composable
fun rememberApp(): ArbitrageProApp = LocalContext.current.applicationContext as ArbitrageProApp
