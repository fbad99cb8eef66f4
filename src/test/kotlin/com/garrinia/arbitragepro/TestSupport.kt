/*
 * Shared set-up for the Robolectric tests. start launches StubServer and rewrites the app's
 * settings to point at it. composeRule makes lifecycle work run inline on any thread. waitFor and
 * waitForText poll in real time while pumping the main looper. A test holds composeRule as its
 * rule field, calls start before launching the activity, then uses the wait helpers, and finally
 * stops the returned server.
 */
package com.garrinia.arbitragepro

import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.garrinia.arbitragepro.data.AppSettings
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Starts the stand-in server and puts the app's settings where a test needs them. */
object TestSupport {
    /**
     * Invite code passed to StubServer and then registered by start, so the server and the test
     * agree on it.
     */
    const val ADMIN_CODE = "AP-ADMN-0001"

    val app: ArbitrageProApp get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts the stand-in server and points the app at it. With [signedIn] the admin invite is
     * registered and setup is marked done (then [tweak] may change the settings), as after setup.
     * Every key is written, since the DataStore outlives a single test.
     */
    fun start(signedIn: Boolean = true, tweak: (AppSettings) -> AppSettings = { it }): StubServer {
        // FileProvider keeps its roots for the process, but each test has its own cacheDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val server = StubServer(ADMIN_CODE).start()
        runBlocking {
            // This first write ignores the old value, so every other key falls back to its
            // AppSettings default. A signed-out start therefore keeps no token or setupDone from
            // an earlier test.
            app.settings.update { AppSettings(serverUrl = server.url) }
            if (signedIn) {
                val r = app.api.register(ADMIN_CODE, "test phone")
                app.settings.update {
                    // tweak receives the fully built signed-in settings and its result is what
                    // gets stored, so a test's changes win over these values.
                    tweak(AppSettings(serverUrl = server.url, token = r.token, accountName = r.account.name,
                        isAdmin = r.account.role == "admin", zip = "78701", setupDone = true))
                }
            }
        }
        return server
    }

    /**
     * The compose rule. Its test dispatcher resumes the screens' coroutines on whatever thread
     * answered (a phone resumes them on the main thread), so lifecycle's main-thread check is told
     * every thread is main, or navigating after a server reply would be refused.
     */
    fun composeRule(): ComposeTestRule {
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            // Disk IO and main-thread posts both run at once on the calling thread, so no queued
            // work is left waiting.
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
        // Empty rule, because each test launches MainActivity itself through ActivityScenario.
        return createEmptyComposeRule()
    }

    /** Waits (real time, the server and the app's IO run on their own threads) for [text] to show. */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, millis: Long = 10_000) =
        waitFor("\"$text\" shown", millis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits in real time for [condition]. Each round idles the main looper, which Robolectric
     * otherwise leaves paused, so replies that come back to the main thread are handled.
     */
    fun ComposeTestRule.waitFor(what: String, millis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            waitForIdle()
            // The condition is checked before the deadline, so a condition that first holds at the
            // deadline still passes.
            if (condition()) return
            if (System.currentTimeMillis() > end) {
                // The error message carries the printed semantics tree, showing what was on screen
                // instead.
                throw AssertionError("Timed out waiting for $what on:\n" + onRoot().printToString())
            }
            // 50 ms between rounds. With the default 10_000 ms that is at most about 200 rounds.
            Thread.sleep(50)
        }
    }
}
