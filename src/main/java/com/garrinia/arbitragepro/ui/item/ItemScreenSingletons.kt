package com.garrinia.arbitragepro.ui.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garrinia.arbitragepro.ui.components.AppIcons

/**
 * Each slot is a top-level val, so every call site reuses one lambda instance and the argument
 * stays identical across recompositions.
 */
private val downloadDialogTitle: @Composable () -> Unit = { Text("Download this report?") }

private val downloadDialogText: @Composable () -> Unit = {
    Text("Save the full report as a PDF, Word, OpenDocument or Google Doc file.")
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons. Dialog title and text slots
 * take a plain () -> Unit.
 */
private val downloadButtonLabel: @Composable RowScope.() -> Unit = { Text("Download") }

private val notNowButtonLabel: @Composable RowScope.() -> Unit = { Text("Not now") }

private val deleteDialogTitle: @Composable () -> Unit = { Text("Delete this item?") }

private val deleteDialogText: @Composable () -> Unit = {
    Text(
        "Its photos and report are removed from this phone. " +
            "Downloaded reports aren't affected.",
    )
}

private val deleteButtonLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

private val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

private val downloadIcon: @Composable () -> Unit = {
    Icon(AppIcons.download, contentDescription = "Download report")
}

private val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More")
}

/**
 * A null description makes accessibility services skip this icon, so it needs visible text beside
 * it to be announced.
 */
private val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, contentDescription = null)
}

private val deleteItemLabel: @Composable () -> Unit = { Text("Delete item") }

private val runFullReportLabel: @Composable RowScope.() -> Unit = {
    Text("Run full report \u00b7 4 credits")
}

private val downloadReportLabel: @Composable () -> Unit = { Text("Download report") }

private val downloadConfirmButtonLabel: @Composable RowScope.() -> Unit = { Text("Download") }

private val cancelReportButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val whereItSoldLabel: @Composable () -> Unit = { Text("Where it sold") }

private val whereFoundHint: @Composable () -> Unit = {
    Text("Where you found it, condition, anything to remember")
}
