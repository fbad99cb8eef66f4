/*
 * Tests the Settings screen under Robolectric. The first test seeds an item with a quick result
 * and checks that its "Pay up to" line on Home follows the stored pricing formula. It also checks
 * that choices are stored as they are clicked, that the Testers page can be visited, and that Sign
 * out clears the token and leaves only Setup. The second test runs with no server, to check what a
 * non-admin sees when the account call fails.
 */
package com.garrinia.arbitragepro.ui.settings

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.garrinia.arbitragepro.MainActivity
import com.garrinia.arbitragepro.TestSupport
import com.garrinia.arbitragepro.TestSupport.waitFor
import com.garrinia.arbitragepro.TestSupport.waitForText
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.ItemStatus
import com.garrinia.arbitragepro.data.PhotoPolicy
import com.garrinia.arbitragepro.data.PricingFormula
import com.garrinia.arbitragepro.data.QuickResult
import com.garrinia.arbitragepro.data.RoughValue
import com.garrinia.arbitragepro.domain.Pricing
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = TestSupport.composeRule()

    /**
     * Reads the stored settings in a blocking call, so it can be polled inside waitFor.
     */
    private fun settings() = runBlocking { TestSupport.app.settings.current() }

    @Test
    fun changesAreStoredAndUsedAndSignOutGoesToSetup() {
        val server = TestSupport.start()
        try {
            runBlocking {
                // Only the rough value 100–200 and the 20% selling cost feed the price on the Home
                // row.
                TestSupport.app.items.save(Item(id = "lamp", createdAt = 1, status = ItemStatus.SCANNED,
                    quick = QuickResult(itemName = "Lamp", roughValue = RoughValue(100.0, 200.0), estSellingCostPct = 20.0, estLaborHours = 0.0)))
            }
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // Formula A at 3×: (100 − 20) ÷ 3 → $26.
                rule.waitForText("Scanned · Pay up to $26")
                rule.onNodeWithContentDescription("Settings").performClick()
                // Waits for the screen's loaded content before clicking options.
                rule.waitForText("1000")
                // The option is found by Pricing.formulaText, so the test follows that wording if
                // it changes.
                rule.onNodeWithText(Pricing.formulaText(PricingFormula.B, 3.0)).performScrollTo().performClick()
                rule.onNodeWithText("Never").performScrollTo().performClick()
                // Both choices are stored on click alone, with no save step.
                rule.waitFor("stored") { settings().formula == PricingFormula.B && settings().photosInReports == PhotoPolicy.NEVER }
                rule.onNodeWithText("Testers").performScrollTo().performClick()
                rule.waitForText("AI cost, last 30 days")
                // A system Back from Testers returns to Settings, and the toolbar Back then
                // returns to Home.
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                rule.onNodeWithContentDescription("Back").performClick()
                // Formula B: 100 ÷ 3 − 20 → $13.
                rule.waitForText("Scanned · Pay up to $13")
                rule.onNodeWithContentDescription("Settings").performClick()
                rule.onNodeWithText("Sign out").performScrollTo().performClick()
                rule.waitForText("Welcome")
                // Signing out clears the stored token.
                assertNull(settings().token)
                // Nothing is left behind Setup for Back to return to.
                scenario.onActivity { assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks()) }
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun aTesterSeesNoTestersAndAFailedAccountCallSaysWhy() {
        // The lambda's copy sets isAdmin false. Stopping the server at once makes every account
        // call fail while the app still counts as signed in.
        TestSupport.start { it.copy(isAdmin = false) }.stop()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.waitForText("Can't reach the Arbitrage Pro server", substring = true)
            rule.onNodeWithText("Testers").assertDoesNotExist()
            // Sign out stays available even though the account could not be loaded.
            rule.onNodeWithText("Sign out").assertExists()
        }
    }
}
