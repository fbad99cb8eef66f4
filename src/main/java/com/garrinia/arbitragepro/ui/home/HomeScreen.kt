package com.garrinia.arbitragepro.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.data.AppSettings
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.domain.Pricing
import com.garrinia.arbitragepro.ui.components.PhotoThumb
import com.garrinia.arbitragepro.ui.components.rememberApp

/** The item list with its status tabs, the credits left, and the ways to scan and to settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onScan: () -> Unit, onOpenItem: (String) -> Unit, onSettings: () -> Unit) {
    val app = rememberApp()
    val items by app.items.items.collectAsState()
    val settings by app.settings.flow.collectAsState(initial = null)
    val credits by app.engine.credits.collectAsState()
    val progress by app.engine.progress.collectAsState()
    var filter by remember { mutableStateOf(Filter.ALL) }

    // The credits left come from the server; a failed call leaves the last known count and the
    // list usable.
    LaunchedEffect(Unit) {
        runCatching { app.api.me() }.onSuccess { app.engine.setCredits(it.account.creditsRemaining) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Arbitrage Pro") },
                actions = {
                    credits?.let { Text("$it credits", style = MaterialTheme.typography.labelLarge) }
                    IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, contentDescription = "Settings") }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = onScan) {
                Icon(Icons.Filled.PhotoCamera, contentDescription = null)
                Text("Scan an item", Modifier.padding(start = 8.dp))
            }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            ScrollableTabRow(selectedTabIndex = filter.ordinal, edgePadding = 8.dp) {
                Filter.entries.forEach { f ->
                    Tab(selected = f == filter, onClick = { filter = f }, text = { Text(f.label) })
                }
            }
            // ItemStore keeps the list newest first.
            val shown = items.filter { it.status in filter.statuses }
            if (shown.isEmpty()) {
                Text(
                    "Nothing here yet.",
                    Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            LazyColumn(
                contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 96.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(shown, key = { it.id }) { item ->
                    ItemRow(item, settings, progress[item.id]?.running == true) { onOpenItem(item.id) }
                }
            }
        }
    }
}

/** One item: its first photo, title, status and the price check's headline. */
@Composable
private fun ItemRow(item: Item, settings: AppSettings?, scanning: Boolean, onClick: () -> Unit) {
    val app = rememberApp()
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            item.photos.firstOrNull()?.let {
                PhotoThumb(app.items.photoFile(item.id, it), Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)), 150)
            }
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                val detail = when {
                    scanning -> "Scanning…"
                    else -> settings?.let { Pricing.forItem(item, it)?.headline }
                }
                val status = item.status.name.lowercase().replaceFirstChar { it.uppercase() }
                Text(
                    listOfNotNull(status, detail).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
