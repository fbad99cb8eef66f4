/*
 * Hosts the Compose UI and turns incoming intents into pending input for navigation. onCreate and
 * onNewIntent parse share and invite intents into ArbitrageProApp's pendingShare and pendingInvite
 * flows. AppNav collects those flows and either opens the scanner or clears them. Until the
 * settings flow emits, only an empty box is shown; after that, the start screen depends on whether
 * setup is finished and a token is stored.
 */
package com.garrinia.arbitragepro

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.garrinia.arbitragepro.ui.theme.ArbitrageTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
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

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as ArbitrageProApp

        // Pick up shared content and invite links delivered on cold start.
        if (savedInstanceState == null) {
            // A non-null bundle means the activity is being recreated with the same intent, and
            // reading it again would queue input that was already handled.
            readShare(intent)?.let { app.pendingShare.value = it }
            readInvite(intent)?.let { app.pendingInvite.value = it }
        }

        setContent {
            ArbitrageTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // The null initial value stands for "not loaded yet", so the setup decision
                    // waits for the first real settings emission.
                    val settings by app.settings.flow.collectAsState(initial = null)
                    val s = settings
                    if (s == null) {
                        Box(Modifier.fillMaxSize())
                    } else {
                        // Either condition forces Setup; for example, setupDone true with a null
                        // token still starts at Setup.
                        val needsSetup = !s.setupDone || s.token == null
                        AppNav(app, needsSetup)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Writing the value replaces any pending share not yet handled. StateFlow drops a value
        // equal to the current one, so an identical share that is still pending does not emit
        // again.
        readShare(intent)?.let { (application as ArbitrageProApp).pendingShare.value = it }
        readInvite(intent)?.let { (application as ArbitrageProApp).pendingInvite.value = it }
    }

    /** Pull an invite code out of an arbitragepro:// or http(s) link, if present, and validate its shape. */
    private fun readInvite(intent: Intent?): String? {
        // Only VIEW intents can carry invite links; share intents return null here.
        if (intent?.action != Intent.ACTION_VIEW) return null
        val data: Uri = intent.data ?: return null
        // The custom scheme takes the code from the code query parameter. Web links need a path
        // starting with join, so segments [join, X] yield X, while [join] alone or [other, X]
        // yield null.
        val code = when (data.scheme) {
            "arbitragepro" -> data.getQueryParameter("code")
            "https", "http" -> data.pathSegments.takeIf { it.size >= 2 && it[0] == "join" }?.getOrNull(1)
            else -> null
        } ?: return null
        // For example, " ap-ab12-cd34 " becomes "AP-AB12-CD34" and matches. "AP-AB1-CD34" has only
        // three characters in its middle group, so it fails and null is returned.
        val clean = code.trim().uppercase()
        return if (clean.matches(Regex("^AP-[A-Z0-9]{4}-[A-Z0-9]{4}\$"))) clean else null
    }

    private fun readShare(intent: Intent?): SharedInput? {
        if (intent == null) return null
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        // The two send actions produce a URI list. Any other action returns null from the whole
        // function before the filter runs.
        val uris = when (intent.action) {
            Intent.ACTION_SEND -> {
                @Suppress("DEPRECATION")
                val u: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else intent.getParcelableExtra(Intent.EXTRA_STREAM)
                listOfNotNull(u)
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                val list: List<Uri>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                list ?: emptyList()
            }
            else -> return null
        }.filter { intent.type?.startsWith("image/") == true || Intent.ACTION_SEND_MULTIPLE == intent.action }
        // Text alone, images alone, or both are accepted. A send with blank text and no kept image
        // yields nothing.
        if (text.isNullOrBlank() && uris.isEmpty()) return null
        return SharedInput(text, uris)
    }
}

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
    // With no keys, remember fixes the start route at first composition, so later changes to
    // startAtSetup do not move the NavHost's start destination.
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
        // This effect reruns whenever the share changes; null means nothing is pending.
        if (share == null) return@LaunchedEffect
        if (startAtSetup) {
            app.pendingShare.value = null
        } else {
            // Navigating only when not already on scan avoids stacking a second scanner. On this
            // path the effect leaves pendingShare as it is.
            val cur = nav.currentDestination?.route
            if (cur != "scan") nav.navigate("scan")
        }
    }

    NavHost(navController = nav, startDestination = start) {
        composable("setup") {
            SetupScreen(
                onDone = {
                    nav.navigate("home") {
                        // Removing setup from the back stack means Back from Home cannot return to
                        // Setup.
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

        // Because download is an optional argument defaulting to false, the plain item/{id} route
        // used from Home matches this destination too.
        composable(
            route = "item/{id}?download={download}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("download") {
                    type = NavType.BoolType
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
                        // popUpTo(0) pops every entry, so after sign-out Back cannot return to
                        // Settings or Home.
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
