/*
 * Exercises the home list of a signed-in app holding four saved items. It checks which items each
 * tab shows, newest-first order and the credits line. It also checks navigation to an item, to the
 * scan screen and to Settings. The second test shows the list still loads from local storage when
 * the server cannot be reached.
 */
package com.garrinia.arbitragepro.ui.home

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.garrinia.arbitragepro.MainActivity
import com.garrinia.arbitragepro.TestSupport
import com.garrinia.arbitragepro.TestSupport.waitForText
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.ItemStatus
import com.garrinia.arbitragepro.data.QuickResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = TestSupport.composeRule()

    /**
     * The id and the displayed name are the same string, so items can be found by their text.
     */
    private fun item(name: String, status: ItemStatus, createdAt: Long) =
        Item(id = name, createdAt = createdAt, status = status, quick = QuickResult(itemName = name))

    private fun saveItems() = runBlocking {
        val items = TestSupport.app.items
        items.load()
        // Loading first makes items.value reflect what is on disk. Those earlier items are then
        // deleted so only these four remain.
        items.items.value.forEach { items.delete(it.id) }
        items.save(item("Old lamp", ItemStatus.SCANNED, 1_000))
        items.save(item("Brass bell", ItemStatus.SOLD, 2_000))
        items.save(item("Cracked vase", ItemStatus.REJECTED, 3_000))
        items.save(item("Draft thing", ItemStatus.DRAFT, 4_000))
    }

    /**
     * Which of the four names are on screen now, in this fixed order, not in screen order.
     */
    private fun shownTitles() = listOf("Old lamp", "Brass bell", "Cracked vase", "Draft thing")
        .filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsItemsByTabShowsCreditsAndOpensItemScanAndSettings() {
        val server = TestSupport.start()
        try {
            saveItems()
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitForText("1000 credits")
                // The first view leaves out the draft.
                assertEquals(listOf("Old lamp", "Brass bell", "Cracked vase"), shownTitles())
                val top = rule.onNodeWithText("Cracked vase").fetchSemanticsNode().boundsInRoot.top
                // Newest first: createdAt 3000 is drawn above 1000.
                assertEquals(true, top < rule.onNodeWithText("Old lamp").fetchSemanticsNode().boundsInRoot.top)
                rule.onNodeWithText("Sold").performClick()
                assertEquals(listOf("Brass bell"), shownTitles())
                rule.onNodeWithText("Passed").performClick()
                assertEquals(listOf("Cracked vase"), shownTitles())
                rule.onNodeWithText("Bought").performClick()
                // No item is BOUGHT, so the tab shows its empty-list text.
                rule.onNodeWithText("Nothing here yet.").assertExists()
                rule.onNodeWithText("To decide").performClick()
                rule.onNodeWithText("Old lamp").performClick()
                // The item screen offers the full report, and Back returns home.
                rule.waitForText("Run full report · 4 credits")
                rule.onNodeWithContentDescription("Back").performClick()
                rule.onNodeWithText("Scan an item").performClick()
                rule.waitForText("Quick check · 1 credit")
                rule.onNodeWithContentDescription("Close").performClick()
                rule.waitForText("Old lamp")
                rule.onNodeWithContentDescription("Settings").performClick()
                rule.waitForText("Sign out")
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun aServerThatCantBeReachedLeavesTheListUsable() {
        // Started and stopped at once, so the settings point at a server that no longer answers.
        TestSupport.start().stop()
        saveItems()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Old lamp")
            rule.onNodeWithText("To decide").performClick()
            // Tabs still filter the locally stored items.
            assertEquals(listOf("Old lamp"), shownTitles())
        }
    }
}
