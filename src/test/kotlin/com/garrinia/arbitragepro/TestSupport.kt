package com.garrinia.arbitragepro

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.garrinia.arbitragepro.data.AppSettings
import kotlinx.coroutines.runBlocking
import stubs.StubServer

/** Starts the stand-in server and puts the app's settings where a test needs them. */
object TestSupport {
    const val ADMIN_CODE = "AP-ADMN-0001"

    val app: ArbitrageProApp get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts the stand-in server and points the app at it. With [signedIn] the admin invite is
     * registered and setup is marked done (then [tweak] may change the settings), as after setup.
     * Every key is written, since the DataStore outlives a single test.
     */
    fun start(signedIn: Boolean = true, tweak: (AppSettings) -> AppSettings = { it }): StubServer {
        val server = StubServer(ADMIN_CODE).start()
        runBlocking {
            app.settings.update { AppSettings(serverUrl = server.url) }
            if (signedIn) {
                val r = app.api.register(ADMIN_CODE, "test phone")
                app.settings.update {
                    tweak(AppSettings(serverUrl = server.url, token = r.token, accountName = r.account.name,
                        isAdmin = r.account.role == "admin", zip = "78701", setupDone = true))
                }
            }
        }
        return server
    }

    /** Waits (real time, the server and the app's IO run on their own threads) for [text] to show. */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, millis: Long = 10_000) =
        waitUntil(millis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
