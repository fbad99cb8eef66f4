package com.garrinia.arbitragepro.ui.setup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed text content shared by the setup screen's fields and buttons.
internal object ComposableSingletonsSetupScreenKt {
    /**
     * Kept as values on a shared object, so each text lambda is created once and reused on every
     * recomposition.
     */
    val `lambda$1707888960`: @Composable () -> Unit = { Text("Invite code") }
    /**
     * Shows the expected shape of an invite code.
     */
    val `lambda$11865601`: @Composable () -> Unit = { Text("AP-XXXX-XXXX") }
    val `lambda$-1665543867`: @Composable () -> Unit = { Text("Server address") }
    /**
     * Receives RowScope because it fills a button's content row.
     */
    val `lambda$-718506279`: @Composable RowScope.() -> Unit = { Text("Advanced: server address") }
    val `lambda$2000924257`: @Composable RowScope.() -> Unit = { Text("Continue") }
    val `lambda$1481926465`: @Composable RowScope.() -> Unit = { Text("Start scanning") }
    val `lambda$1914851711`: @Composable RowScope.() -> Unit = { Text("Back") }
}
