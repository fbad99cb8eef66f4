/*
 * Collects the setup screen's fixed texts as composable slot lambdas on one object, so every
 * caller receives the same instances. The plain lambdas fit slots that supply no scope. The
 * RowScope lambdas fit a button's content row.
 */
package com.garrinia.arbitragepro.ui.setup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed text content shared by the setup screen's fields and buttons.
internal object SetupScreenSingletons {
    /**
     * Kept as values on a shared object, so each text lambda is created once and reused on every
     * recomposition.
     */
    val inviteCodeLabel: @Composable () -> Unit = { Text("Invite code") }
    /**
     * Shows the expected shape of an invite code.
     */
    val inviteCodeHint: @Composable () -> Unit = { Text("AP-XXXX-XXXX") }
    /**
     * Plain composable type, unlike the button labels below, so it fits a slot that provides no
     * RowScope.
     */
    val serverAddressLabel: @Composable () -> Unit = { Text("Server address") }
    /**
     * Receives RowScope because it fills a button's content row.
     */
    val advancedServerLabel: @Composable RowScope.() -> Unit = { Text("Advanced: server address") }
    val continueLabel: @Composable RowScope.() -> Unit = { Text("Continue") }
    val startScanningLabel: @Composable RowScope.() -> Unit = { Text("Start scanning") }
    val backLabel: @Composable RowScope.() -> Unit = { Text("Back") }
}
