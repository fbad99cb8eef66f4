/*
 * Walks one saved item through the item screen against StubServer. It covers the preliminary price
 * from the quick result, a per-item multiplier, a full report and its sections, and copying
 * listing texts to the clipboard. It then marks the item sold with prices and notes, and deletes
 * it. Each change is checked on screen and in app.items. Stored edits are polled for, so the test
 * moves on only once the store holds them.
 */
package com.garrinia.arbitragepro.ui.item

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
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
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.ItemStatus
import com.garrinia.arbitragepro.data.QuickResult
import com.garrinia.arbitragepro.data.RoughValue
import com.garrinia.arbitragepro.domain.Pricing
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemScreenTest {
    @get:Rule val rule = TestSupport.composeRule()

    @Test fun priceCheckFullReportEditsAndDelete() {
        val server = TestSupport.start()
        val app = TestSupport.app
        try {
            // Sells for $200, 20% selling costs, no labor rate: max buy (200 - 40) / 3 = $53.33 → $53.
            val quick = QuickResult(itemName = "Brass desk lamp", confidence = "medium", roughValue = RoughValue(200.0, 400.0),
                estSellingCostPct = 20.0, estLaborHours = 1.0, likelyBestVenue = "eBay")
            // Saved before launch so the home list shows it. The notes text is matched later to
            // find the notes field.
            runBlocking { app.items.save(Item("lamp", 1L, status = ItemStatus.SCANNED, quick = quick, notes = "Brass desk lamp, 1950s")) }
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitForText("Brass desk lamp")
                rule.onNodeWithText("Brass desk lamp").performClick()
                // No asking price, so the headline states the max buy.
                rule.waitForText("Pay up to ${Pricing.money(53.0)}")
                // Only a quick result exists, so the price is marked preliminary.
                rule.onNodeWithText("Preliminary", substring = true).assertExists()

                // The price check follows the item's own multiplier: 160 / 2 = $80.
                rule.onNodeWithText("Multiplier for this item").performScrollTo().performTextInput("2")
                rule.waitForText("Pay up to ${Pricing.money(80.0)}")
                // The override must also reach the stored item, not only the headline.
                rule.waitFor("the override saved") { app.items.get("lamp")?.multiplierOverride == 2.0 }

                // Comparable sales shows once the full report has arrived.
                rule.onNodeWithText("Run full report · 4 credits").performScrollTo().performClick()
                rule.waitForText("Comparable sales")
                // Expected texts come from the stored report, so the checks follow whatever
                // StubServer returned.
                val report = app.items.get("lamp")!!.report!!
                for (text in listOf(report.identification.summary, report.specifications.first().value, report.history,
                    report.manufacture.where, report.originalPrice.notes, Pricing.money(report.marketValue.typicalUsd),
                    report.comparableSales.first().title, "Sell on ${report.venues.first().name}",
                    report.venues.first().fees.first().label, "${Pricing.num(report.venues.first().laborHours)} h",
                    report.caveats.marketing.first(), report.listing.description,
                    "Listing for ${report.listing.perVenue.first().venue}", report.sources.first().url)) {
                    // Each text only has to appear somewhere on screen. The text itself is the
                    // failure message.
                    assertFalse(text, rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())
                }
                val clipboard = app.getSystemService(ClipboardManager::class.java)!!
                // The first Title node is tapped to copy the listing title. The clipboard's first
                // clip item must then equal it.
                rule.onAllNodesWithText("Title")[0].performScrollTo().performClick()
                assertEquals(report.listing.title, clipboard.primaryClip!!.getItemAt(0).text)
                rule.onAllNodesWithText("Description")[0].performScrollTo().performClick()
                assertEquals(report.listing.description, clipboard.primaryClip!!.getItemAt(0).text)

                // Marking the item sold brings up the sale fields, among them Where it sold.
                rule.onNodeWithText("Sold").performScrollTo().performClick()
                rule.waitForText("Where it sold")
                rule.onNodeWithText("Price paid").performScrollTo().performTextInput("40")
                rule.onNodeWithText("Sale price").performScrollTo().performTextInput("120")
                rule.onNodeWithText("Where it sold").performScrollTo().performTextInput("Etsy")
                // The notes field is found as the editable node showing the saved notes.
                rule.onNode(hasSetTextAction() and hasText("Brass desk lamp, 1950s")).performScrollTo()
                    .performTextReplacement("Estate sale, works")
                // All edits are awaited in one condition, and soldAt must be set as well.
                rule.waitFor("the edits saved") {
                    app.items.get("lamp")!!.let {
                        it.status == ItemStatus.SOLD && it.pricePaid == 40.0 && it.salePrice == 120.0 &&
                            it.soldVenue == "Etsy" && it.soldAt != null && it.notes == "Estate sale, works"
                    }
                }

                rule.onNodeWithContentDescription("More").performClick()
                rule.onNodeWithText("Delete item").performClick()
                rule.onNodeWithText("Delete this item?").assertExists()
                rule.onNodeWithText("Delete").performClick()
                // Deleting returns to the home screen, titled Arbitrage Pro.
                rule.waitForText("Arbitrage Pro")
                // The item's directory under filesDir/items is gone, the store no longer knows the
                // item, and the list no longer shows it.
                assertFalse(File(app.filesDir, "items/lamp").exists())
                assertEquals(null, app.items.get("lamp"))
                rule.onNodeWithText("Brass desk lamp").assertDoesNotExist()
            }
        } finally {
            server.stop()
        }
    }
}
