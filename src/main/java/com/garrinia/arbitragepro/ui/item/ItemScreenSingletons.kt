/*
 * Holds fixed Compose content lambdas for the item screen: dialog titles and bodies, button
 * labels, top-bar and menu icons, and the report and notes hints. Each is a top-level val, so its
 * lambda object is created once and shared by every caller rather than rebuilt inside a
 * composable.
 */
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

internal val downloadDialogTitle: @Composable () -> Unit = { Text("Download this report?") }

internal val downloadDialogText: @Composable () -> Unit = {
    Text("Save the full report as a PDF, Word, OpenDocument or Google Doc file.")
}

/**
 * Typed as a RowScope extension so it fits a Material3 Button content slot, while the plain () ->
 * Unit vals fit title, text and icon slots.
 */
internal val downloadButtonLabel: @Composable RowScope.() -> Unit = { Text("Download") }

internal val notNowButtonLabel: @Composable RowScope.() -> Unit = { Text("Not now") }

internal val deleteDialogTitle: @Composable () -> Unit = { Text("Delete this item?") }

internal val deleteDialogText: @Composable () -> Unit = {
    Text(
        "Its photos and report are removed from this phone. " +
            "Downloaded reports aren't affected.",
    )
}

internal val deleteButtonLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

internal val downloadIcon: @Composable () -> Unit = {
    Icon(AppIcons.download, contentDescription = "Download report")
}

internal val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More")
}

/**
 * A null contentDescription leaves this icon unannounced by accessibility services, so any meaning
 * must come from accompanying text.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, contentDescription = null)
}

internal val deleteItemLabel: @Composable () -> Unit = { Text("Delete item") }

internal val runFullReportLabel: @Composable RowScope.() -> Unit = {
    Text("Run full report \u00b7 4 credits")
}

internal val downloadReportLabel: @Composable () -> Unit = { Text("Download report") }

/**
 * Same wording as downloadButtonLabel but a separate object, so either can change without
 * affecting the other.
 */
internal val downloadConfirmButtonLabel: @Composable RowScope.() -> Unit = { Text("Download") }

internal val cancelReportButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val whereItSoldLabel: @Composable () -> Unit = { Text("Where it sold") }

internal val whereFoundHint: @Composable () -> Unit = {
    Text("Where you found it, condition, anything to remember")
}
