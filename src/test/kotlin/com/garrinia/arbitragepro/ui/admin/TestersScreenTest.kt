/*
 * Drives the admin Testers screen, reached from Settings, against StubServer. Each change is
 * checked on screen and also on the server through a separate Api client. The first test creates a
 * tester and reads the invite out of the share intent. It then registers that tester, lowers its
 * credit limit, switches it off and sees the server refuse its token. The second test signs the
 * app in as a tester and expects a refusal with a retry button.
 */
package com.garrinia.arbitragepro.ui.admin

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garrinia.arbitragepro.MainActivity
import com.garrinia.arbitragepro.TestSupport
import com.garrinia.arbitragepro.TestSupport.waitFor
import com.garrinia.arbitragepro.TestSupport.waitForText
import com.garrinia.arbitragepro.data.Api
import com.garrinia.arbitragepro.data.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/** A narrow screen: wider, a dialog holding a text field relayouts forever under Robolectric (robolectric#8460). */
@Config(qualifiers = "w320dp-h800dp")
@RunWith(RobolectricTestRunner::class)
class TestersScreenTest {
    @get:Rule val rule = TestSupport.composeRule()

    /**
     * Reached from the home screen's Settings icon. Testers may sit below the fold, hence the
     * scroll.
     */
    private fun openTesters() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Testers").performScrollTo().performClick()
    }

    /**
     * Uses the token the app has stored, so the check reads what the server saved rather than what
     * the screen shows.
     */
    private fun adminAccounts(server: StubServer) = runBlocking {
        Api({ server.url }, { TestSupport.app.settings.current().token }).accounts().accounts
    }

    @Test
    fun createsAndInvitesATesterThenChangesItsLimitAndSwitchesItOff() {
        val server = TestSupport.start()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                openTesters()
                rule.waitForText("No scans yet.")
                rule.waitForText("Admin (you)")
                // Matched in the unmerged tree, where this text is a node of its own.
                rule.onNodeWithText("New tester", useUnmergedTree = true).performClick()
                // Create stays disabled while Name is empty.
                rule.onNodeWithText("Create").assertIsNotEnabled()
                rule.onNodeWithText("Name").performTextReplacement("Pat")
                rule.onNodeWithText("Create").performClick()
                // The dialog's own field shows "Pat": wait for the share sheet and the new row instead.
                rule.waitFor("the share sheet") { shadowOf(TestSupport.app).peekNextStartedActivity() != null }
                // The new row shows a limit of 50 with none used.
                rule.waitForText("0 of 50 used")
                val pat = adminAccounts(server).single { it.name == "Pat" }
                // Reading nextStartedActivity consumes the intent that the wait above only peeked
                // at.
                val chooser = shadowOf(TestSupport.app).nextStartedActivity
                @Suppress("DEPRECATION")
                val invite = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
                // The shared text must carry the join link built from the invite code the server
                // assigned to Pat.
                assertTrue(invite, invite.contains("https://arbitragepro.test/join/${pat.inviteCode}"))
                // Registers as Pat with no token, which gives Pat's own token for the refusal
                // check at the end.
                val patToken = runBlocking { Api({ server.url }, { null }).register(pat.inviteCode!!, "pat phone").token }

                rule.onNodeWithText("Edit credits/devices").performScrollTo().performClick()
                rule.onNodeWithText("Credit limit").performTextReplacement("20")
                rule.onNodeWithText("Save").performClick()
                rule.waitForText("0 of 20 used")
                // The server stored the new limit, not just the screen.
                assertEquals(20, adminAccounts(server).single { it.name == "Pat" }.creditsLimit)

                rule.onNodeWithText("Edit credits/devices").performScrollTo().performClick()
                // The edit dialog's only toggleable node. Turning it off switches Pat's account
                // off.
                rule.onNode(isToggleable()).performClick()
                rule.waitForText("Pat (off)")
                val refused = runCatching {
                    runBlocking { Api({ server.url }, { patToken }).startQuick(emptyList(), "a lamp", null, null, 1, null) }
                }.exceptionOrNull()
                // The server refuses Pat's token with a message saying the account is switched
                // off.
                assertTrue("$refused", refused is ApiException && refused.message!!.contains("switched off"))
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun aNonAdminTokenIsRefusedWithARetry() {
        val server = TestSupport.start()
        try {
            // The tester is created and registered through the app's admin client first. Only then
            // is the app's stored token swapped for the tester's.
            val tester = runBlocking { TestSupport.app.api.createTester("Sam", 10).account }
            val token = runBlocking { TestSupport.app.api.register(tester.inviteCode!!, "sam phone").token }
            runBlocking { TestSupport.app.settings.update { it.copy(token = token) } }
            ActivityScenario.launch(MainActivity::class.java).use {
                openTesters()
                // The screen shows the refusal and keeps a Load testers button for trying again.
                rule.waitForText("Only an admin can manage testers.")
                rule.onNodeWithText("Load testers").assertExists()
            }
        } finally {
            server.stop()
        }
    }
}
