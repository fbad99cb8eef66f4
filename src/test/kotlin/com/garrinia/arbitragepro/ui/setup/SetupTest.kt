/*
 * Tests Setup under Robolectric with a server started signed-out. The first test walks the invite
 * code, location and pricing steps, then checks what was stored and that a restart opens Home. The
 * second test checks invite links in both accepted forms, that a malformed code is ignored, and
 * that a link opened while signed in is dropped.
 */
package com.garrinia.arbitragepro.ui.setup

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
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
import com.garrinia.arbitragepro.data.LowConfidenceMode
import com.garrinia.arbitragepro.data.PricingFormula
import com.garrinia.arbitragepro.domain.Pricing
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule val rule = TestSupport.composeRule()

    @Test
    fun registersThenStoresLocationAndPricingAndOpensHome() {
        // signedIn = false makes the app open on the Welcome step.
        val server = TestSupport.start(signedIn = false)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitForText("Welcome")
                rule.onNodeWithText("Invite code").performTextInput("AP-NO")
                // A code that is not in the expected shape keeps Continue disabled.
                rule.onNodeWithText("Continue").assertIsNotEnabled()
                // This code passes the shape check, but the server refuses it, so an error shows
                // and Welcome stays.
                rule.onNodeWithText("Invite code").performTextReplacement("AP-0000-0000")
                rule.onNodeWithText("Continue").performClick()
                rule.waitForText("That invite code", substring = true)
                rule.onNodeWithText("Welcome").assertExists()

                // ADMIN_CODE registers an account named Admin with isAdmin set and a token stored.
                rule.onNodeWithText("Invite code").performTextReplacement(TestSupport.ADMIN_CODE)
                rule.onNodeWithText("Continue").performClick()
                rule.waitForText("Where are you based?")
                val registered = runBlocking { TestSupport.app.settings.current() }
                assertEquals("Admin", registered.accountName)
                assertTrue(registered.isAdmin && registered.token != null)

                // Continue stays disabled until a zip code is entered.
                rule.onNodeWithText("Continue").assertIsNotEnabled()
                rule.onNodeWithText("Zip code").performTextInput("78701")
                rule.onNodeWithText("Continue").performClick()
                rule.onNodeWithText(Pricing.formulaText(PricingFormula.B, 3.0)).performClick()
                // This choice is stored as LowConfidenceMode.REJECT.
                rule.onNodeWithText("Reject it").performScrollTo().performClick()
                rule.onNodeWithText("Finish setup").performScrollTo().performClick()
                rule.waitForText("Scan an item")
            }
            // Read after the activity has closed, so these values must have been stored rather
            // than held on screen.
            val s = runBlocking { TestSupport.app.settings.current() }
            assertEquals(PricingFormula.B, s.formula)
            assertEquals(LowConfidenceMode.REJECT, s.lowConfidence)
            assertEquals("78701", s.zip)
            assertTrue(s.setupDone)
            // Started again, the app opens on Home.
            ActivityScenario.launch(MainActivity::class.java).use { rule.waitForText("Scan an item") }
        } finally {
            server.stop()
        }
    }

    @Test
    fun inviteLinkFillsTheCodeAndABadOneIsIgnored() {
        val server = TestSupport.start(signedIn = false)
        try {
            // One link is a custom scheme with the code as a query parameter in lower case. The
            // other is an https path ending in the code. Both must fill in the upper-case form of
            // the code.
            for (link in listOf("arbitragepro://join?code=ap-ab12-cd34", "https://any.example/join/AP-AB12-CD34")) {
                ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link))).use {
                    rule.waitForText("AP-AB12-CD34")
                    rule.onNodeWithText("filled in from your invite link", substring = true).assertExists()
                }
            }
            // A code too short for the expected shape leaves the field empty, and no invite-link
            // note is shown.
            ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("arbitragepro://join?code=AP-1"))).use {
                rule.waitForText("Welcome")
                rule.onNodeWithText("filled in from your invite link", substring = true).assertDoesNotExist()
            }
        } finally {
            server.stop()
        }
        // On Home a pending invite is dropped.
        val signedIn = TestSupport.start()
        try {
            // Signed in, the app goes straight to Home, and the invite it was handed must be
            // cleared.
            ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("arbitragepro://join?code=AP-AB12-CD34"))).use {
                rule.waitForText("Scan an item")
                rule.waitFor("invite dropped") { TestSupport.app.pendingInvite.value == null }
            }
            // The pending invite stays cleared after the activity closes.
            assertNull(TestSupport.app.pendingInvite.value)
        } finally {
            signedIn.stop()
        }
    }
}
