/*
 * UI tests of the Scan screen under Robolectric. Each test starts the server from TestSupport and
 * opens MainActivity through share(), which sends an ACTION_SEND with text, a photo or both.
 * Buttons are driven by their visible text. Results are read back from app.items, where scanned()
 * takes the first item in the list, and from app.api for credits. The tests cover photos added
 * from a share and from the camera and removing one, a quick check saved to the list, a second
 * low-confidence round, a rejection after the activity is recreated, a full report's download
 * prompt, and a check refused for lack of credits.
 */
package com.garrinia.arbitragepro.ui.scan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.garrinia.arbitragepro.MainActivity
import com.garrinia.arbitragepro.TestSupport
import com.garrinia.arbitragepro.TestSupport.waitFor
import com.garrinia.arbitragepro.TestSupport.waitForText
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.ItemStatus
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    @get:Rule val rule = TestSupport.composeRule()
    /**
     * A getter, so every use reads TestSupport.app afresh rather than keeping the value from
     * construction.
     */
    private val app get() = TestSupport.app

    /**
     * Writes a 64×48 bitmap as a quality-90 JPEG into file and returns the same file through
     * apply.
     */
    private fun jpeg(file: File) = file.apply {
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Opens the app with [text] and/or a photo shared in, which lands on the Scan screen. */
    private fun share(text: String?, photo: Boolean): ActivityScenario<MainActivity> {
        // The MIME type follows photo. EXTRA_TEXT is null when text is null, as in the photo-only
        // tests.
        val intent = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java)
            .setType(if (photo) "image/jpeg" else "text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // A share sheet hands a content:// uri, here the app's own FileProvider's.
        if (photo) intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(app, "com.garrinia.arbitragepro.fileprovider", jpeg(File(app.cacheDir, "shared.jpg"))))
        // Waiting for the Notes field means every caller starts on a laid-out Scan screen.
        return ActivityScenario.launch<MainActivity>(intent).also { rule.waitForText("Notes (optional)") }
    }

    private fun scanned(): Item = app.items.items.value.first()

    /**
     * Scrolls to the node first, so buttons below the visible area can still be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun until(check: () -> Boolean) = rule.waitFor("the item", condition = check)

    @Test fun sharedPhotosThenQuickCheckSavedToList() {
        val server = TestSupport.start()
        try {
            share(null, photo = true).use { scenario ->
                rule.waitForText("New")
                val first = scanned()
                // The shared photo has been copied into the item's own storage as a real file.
                assertTrue(app.items.photoFile(first.id, first.photos.single()).isFile)
                // A photo taken with the camera comes back through the activity result.
                click("Camera")
                // The shadow hands back the camera intent. Its EXTRA_OUTPUT uri names a file under
                // cacheDir/camera, where the test writes a JPEG as a camera app would before
                // returning RESULT_OK.
                scenario.onActivity { a ->
                    val started = shadowOf(a).nextStartedActivityForResult
                    val out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                    jpeg(File(app.cacheDir, "camera/" + out.lastPathSegment))
                    shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent())
                }
                until { scanned().photos.size == 2 }
                // Takes the first clickable node that has a "New" sibling. Clicking it removes a
                // photo, and the next lines show it was the first photo, whose file is deleted.
                rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("New")))[0].performClick()
                until { scanned().photos.size == 1 }
                assertFalse(app.items.photoFile(first.id, first.photos.single()).exists())

                rule.onNodeWithText("Notes (optional)").performTextInput("Brass desk lamp, signed")
                rule.onNodeWithText("Asking price ($)").performTextInput("20")
                click("Quick check · 1 credit")
                // This progress text proves the check is still running when Close is pressed.
                rule.waitForText("Uploading photos")
                // While the check runs, leaving asks first.
                rule.onNodeWithContentDescription("Close").performClick()
                // Stay dismisses the question and the check runs on to its result.
                rule.onNodeWithText("Stay").performClick()
                rule.waitForText("Save to list")
                rule.onNodeWithText("Run full report · 4 credits").assertExists()
                // Exactly one credit was spent, matching the button's price.
                assertEquals(1, runBlocking { app.api.me() }.account.creditsUsed)
                click("Save to list")
                // The item opens, on its preliminary price check.
                rule.waitForText("Preliminary", substring = true)
                // Saving keeps the item as SCANNED with the 20 typed earlier.
                assertEquals(ItemStatus.SCANNED, scanned().status)
                assertEquals(20.0, scanned().askingPrice)
            }
        } finally { server.stop() }
    }

    @Test fun lowConfidenceAsksForMoreThenChecksAgain() {
        val server = TestSupport.start()
        try {
            share(null, photo = true).use {
                rule.waitForText("New")
                click("Quick check · 1 credit")
                rule.waitForText("Add photos or details")
                click("Add photos or details")
                click("Check again · 1 credit")
                // Round 2 trusts the answer one step more, so it passes the gate.
                rule.waitForText("Save to list")
                // Both checks were counted on the same item.
                assertEquals(2, scanned().quickRounds)
            }
        } finally { server.stop() }
    }

    @Test fun belowMinimumRejectsThenFullReportOpensItsDownload() {
        val server = TestSupport.start()
        try {
            share("Chipped mug", photo = false).use { scenario ->
                rule.onNodeWithText("Asking price ($)").performTextInput("2")
                // A turn keeps the draft and what was typed.
                rule.mainClock.advanceTimeBy(1000)
                // The clock is advanced a second before polling, so a delayed save of the typed
                // price can run. The draft must be stored with 2.0 before the activity is
                // recreated.
                until { app.items.items.value.firstOrNull()?.askingPrice == 2.0 }
                val draft = scanned().id
                // recreate() destroys and rebuilds the activity as a rotation does. The notes and
                // the typed 2 must both survive it.
                scenario.recreate()
                rule.waitForText("Chipped mug")
                rule.onNodeWithText("2").assertExists()
                click("Quick check · 1 credit")
                rule.waitForText("Reject")
                val rejected = scanned().id
                // The check ran on the saved draft rather than a new item.
                assertEquals(draft, rejected)
                click("Reject")
                // A fresh scan follows, for another item.
                until { app.items.get(rejected)?.status == ItemStatus.REJECTED && scanned().id == rejected }
                rule.waitForText("Notes (optional)")
                rule.onNodeWithText("Notes (optional)").performTextInput("Oak rocking chair")
                click("Full report · up to 5 credits")
                until { app.items.items.value.any { it.report != null } }
                // The item opens with its report's download offered.
                rule.waitForText("Download this report?")
                rule.onNodeWithText("Not now").performClick()
                // Waits for the dialog to go before asserting, since dismissal is not instant.
                until { rule.onAllNodesWithText("Download this report?").fetchSemanticsNodes().isEmpty() }
                // With a report already present, the full-report offer is no longer shown.
                rule.onNodeWithText("Run full report · 4 credits").assertDoesNotExist()
            }
        } finally { server.stop() }
    }

    @Test fun aRefusedCheckShowsTheServersMessageUntilTheInputChangesThenLeavingKeepsTheNotes() {
        val server = TestSupport.start()
        try {
            // A tester with no credits left.
            val tester = runBlocking { app.api.createTester("Kim", 0).account }
            // Registering with the tester's invite code gives a token. Storing it in settings
            // makes the app act as that tester.
            val token = runBlocking { app.api.register(tester.inviteCode!!, "kim phone").token }
            runBlocking { app.settings.update { it.copy(token = token) } }
            share("Blue jug", photo = false).use {
                click("Quick check · 1 credit")
                rule.waitForText("out of credits", substring = true)
                // The Notes field is found by its current text, and typing appends to it.
                rule.onNodeWithText("Blue jug").performTextInput(" with lid")
                rule.onNodeWithText("out of credits", substring = true).assertDoesNotExist()
                // Nothing runs, so Close leaves at once.
                rule.onNodeWithContentDescription("Close").performClick()
                rule.onNodeWithText("Leave this screen?").assertDoesNotExist()
                rule.onNodeWithText("Notes (optional)").assertDoesNotExist()
                // Leaving still stores the draft with the edited notes.
                until { app.items.items.value.any { it.notes.contains("with lid") } }
            }
        } finally { server.stop() }
    }
}
