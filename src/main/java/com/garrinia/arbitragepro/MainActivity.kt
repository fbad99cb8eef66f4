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

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as ArbitrageProApp

        // Pick up shared content and invite links delivered on cold start.
        if (savedInstanceState == null) {
            // Skipped on recreation so the launch intent is not published again after rotation.
            readShare(intent)?.let { app.pendingShare.value = it }
            readInvite(intent)?.let { app.pendingInvite.value = it }
        }

        setContent {
            ArbitrageTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val settings by app.settings.flow.collectAsState(initial = null)
                    val s = settings
                    // Null only before settings first emit; a blank box avoids briefly showing the
                    // wrong screen.
                    if (s == null) {
                        Box(Modifier.fillMaxSize())
                    } else {
                        // Setup is shown if it was never finished or no token is stored.
                        val needsSetup = !s.setupDone || s.token == null
                        AppNav(app, needsSetup)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents sent to an already-running activity arrive here instead of onCreate.
        readShare(intent)?.let { (application as ArbitrageProApp).pendingShare.value = it }
        readInvite(intent)?.let { (application as ArbitrageProApp).pendingInvite.value = it }
    }

    /** Pull an invite code out of an arbitragepro:// or http(s) link, if present, and validate its shape. */
    private fun readInvite(intent: android.content.Intent?): String? {
        if (intent?.action != android.content.Intent.ACTION_VIEW) return null
        val data: Uri = intent.data ?: return null
        val code = when (data.scheme) {
            "arbitragepro" -> data.getQueryParameter("code")
            "https", "http" -> data.pathSegments.takeIf { it.size >= 2 && it[0] == "join" }?.getOrNull(1)
            else -> null
        } ?: return null
        val clean = code.trim().uppercase()
        // Input is uppercased before the anchored check, so " ap-ab12-cd34 " becomes
        // "AP-AB12-CD34".
        return if (clean  .matches(Regex("^AP-[A-Z0-9]{4}-[A-Z0-9]{4}\$"))) clean else null
    }

    private fun readShare(intent: android.content.Intent?): SharedInput? {
        if (intent == null) return null
        val text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT)
        val uris = when (intent.action) {
            android.content.Intent.ACTION_SEND -> {
                @Suppress("DEPRECATION")
                val u: Uri? = if (android.os.Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM, Uri::class.java)
                else intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM)
                listOfNotNull(u)
            }
            android.content.Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                val list: List<Uri>? = if (android.os.Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, Uri::class.java)
                else intent.getParcelableArrayListExtra<Uri>(android.content.Intent.EXTRA_STREAM)
                list ?: emptyList()
            }
            else -> return null
        }.filter { intent.type?.startsWith("image/") == true || android.content.Intent.ACTION_SEND_MULTIPLE == intent.action }
        // Returns null when there is neither usable text nor any URI.
        if (text.isNullOrBlank() && uris.isEmpty()) return null
        return SharedInput(text, uris)
    }
}
