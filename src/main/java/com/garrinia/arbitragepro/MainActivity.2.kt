package com.garrinia.arbitragepro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.garrinia.arbitragepro.ui.admin.TestersScreen
import com.garrinia.arbitragepro.ui.home.HomeScreen
import com.garrinia.arbitragepro.ui.item.ItemScreen
import com.garrinia.arbitragepro.ui.scan.ScanScreen
import com.garrinia.arbitragepro.ui.settings.SettingsScreen
import com.garrinia.arbitragepro.ui.setup.SetupScreen

/**
 * Top-level navigation. The start destination is SETUP when [startAtSetup]
 * is true, otherwise HOME.
 *
 * Pending input held by [ArbitrageProApp]:
 *   [ArbitrageProApp.pendingInvite] → dropped when starting at HOME
 *   [ArbitrageProApp.pendingShare]  → opens Scan on HOME, dropped on SETUP
 */
@Composable
fun AppNav(app: ArbitrageProApp, startAtSetup: Boolean) {
    val nav = rememberNavController()
    // No key is passed to remember, so the start destination is fixed at first composition and
    // later changes to startAtSetup don't swap NavHost's start.
    val start = remember { if (startAtSetup) "setup" else "home" }
    val share by app.pendingShare.collectAsState()
    val invite by app.pendingInvite.collectAsState()

    // An invite is only kept while starting at Setup; on HOME it is cleared.
    LaunchedEffect(invite) {
        if (invite != null && !startAtSetup) {
            app.pendingInvite.value = null
        }
    }

    // Pending share → on HOME, navigate to Scan; during Setup it is dropped.
    LaunchedEffect(share) {
        // The effect reruns on every new share value; null means nothing is pending.
        if (share == null) return@LaunchedEffect
        // Shares are only acted on from HOME, so starting at Setup discards them.
        if (startAtSetup) {
            app.pendingShare.value = null
        } else {
            val cur = nav.currentDestination?.route
            // Skips navigating when Scan is already showing, so a share arriving there doesn't
            // stack a second scan entry.
            if (cur != "scan") nav.navigate("scan")
        }
    }

    NavHost(navController = nav, startDestination = start) {
        composable("setup") {
            SetupScreen(
                onDone = {
                    nav.navigate("home") {
                        // Removes Setup from the stack so Back from Home doesn't reopen Setup.
                        popUpTo("setup") { inclusive = true }
                    }
                }
            )
        }

        composable("home") {
            HomeScreen(
                onScan = { nav.navigate("scan") },
                onOpenItem = { id -> nav.navigate("item/$id") },
                onSettings = { nav.navigate("settings") }
            )
        }

        composable("scan") {
            ScanScreen(
                onBack = { nav.popBackStack() },
                onItem = { id, autoDownload ->
                    // Replace the "scan" back-stack entry with the item so
                    // Back from the item doesn't return to the scanner.
                    nav.navigate("item/$id?download=$autoDownload") {
                        popUpTo("scan") { inclusive = true }
                    }
                },
                onScanAnother = {
                    // Replace the current scan entry with a fresh one.
                    nav.navigate("scan") {
                        popUpTo("scan") { inclusive = true }
                    }
                }
            )
        }

        composable(
            route = "item/{id}?download={download}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("download") {
                    type = NavType.BoolType
                    // Home navigates with "item/$id" and no query, so this default makes
                    // autoDownload false there.
                    defaultValue = false
                }
            )
        ) { backStack ->
            val id = backStack.arguments?.getString("id") ?: ""
            val autoDownload = backStack.arguments?.getBoolean("download") ?: false
            ItemScreen(
                id = id,
                autoDownload = autoDownload,
                onBack = { nav.popBackStack() }
            )
        }

        composable("settings") {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onOpenTesters = { nav.navigate("testers") },
                onSignedOut = {
                    nav.navigate("setup") {
                        // popUpTo(0) clears the whole back stack, so Back from Setup after
                        // sign-out doesn't return to Settings or Home.
                        popUpTo(0)
                    }
                }
            )
        }

        composable("testers") {
            TestersScreen(onBack = { nav.popBackStack() })
        }
    }
}
