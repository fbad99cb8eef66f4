/*
 * Checks exporting an item's report from the item screen. Download report posts the item, its
 * pricing and optionally its photos to StubServer's /v1/export. The returned document is written
 * under cacheDir/exports and shared through a chooser on its FileProvider uri. The first test uses
 * the format dialog, then a Google Doc choice that can't sign in, then a server that has stopped.
 * The second lets saved settings pick the format and photo policy, so no dialog appears.
 */
package com.garrinia.arbitragepro.ui.item

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.garrinia.arbitragepro.MainActivity
import com.garrinia.arbitragepro.TestSupport
import com.garrinia.arbitragepro.TestSupport.waitFor
import com.garrinia.arbitragepro.TestSupport.waitForText
import com.garrinia.arbitragepro.data.ExportFormat
import com.garrinia.arbitragepro.data.Identification
import com.garrinia.arbitragepro.data.Item
import com.garrinia.arbitragepro.data.ItemStatus
import com.garrinia.arbitragepro.data.PhotoPolicy
import com.garrinia.arbitragepro.data.Report
import com.garrinia.arbitragepro.data.Venue
import com.garrinia.arbitragepro.data.appJson
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Documents
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @get:Rule val rule = TestSupport.composeRule()
    private val app get() = TestSupport.app
    /**
     * Arbitrary bytes, later compared in Base64 against the request's first photo.
     */
    private val photo = byteArrayOf(1, 2, 3, 4)

    /** An item with a report: sells for $200 with $40 costs, so at 3× the max buy is $53 and $30 asked is a BUY. */
    private fun saveItem() = runBlocking {
        // The photo file is written before the item is saved, so the item's photos entry names a
        // file that exists.
        app.items.photoFile("lamp", "p1.jpg").writeBytes(photo)
        app.items.save(Item("lamp", 1L, status = ItemStatus.SCANNED, photos = listOf("p1.jpg"), askingPrice = 30.0,
            report = Report(Identification(name = "Brass desk lamp"),
                venues = listOf(Venue("eBay", expectedSaleUsd = 200.0, totalExpensesUsd = 40.0)))))
    }

    /**
     * StubServer records each request as a pair of method-and-path and body. The body of the
     * latest export is parsed.
     */
    private fun exportRequest(server: StubServer): JsonObject =
        appJson.parseToJsonElement(server.requests.last { it.first == "POST /v1/export" }.second).jsonObject

    /** The share sheet that was started: a chooser around ACTION_SEND of the FileProvider uri. */
    private fun assertShared(name: String, mime: String) {
        rule.waitFor("the share sheet") { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(mime, send.type)
        // The file name is URI-encoded in the expected uri, so the spaces in Brass desk lamp
        // appear as %20.
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse("content://com.garrinia.arbitragepro.fileprovider/cache/exports/" + Uri.encode(name)),
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // The read grant must be set on the SEND intent itself.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun pdfAskingFormatAndPhotosThenServerErrorAndGoogleDoc() {
        val server = TestSupport.start()
        try {
            saveItem()
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitForText("Brass desk lamp")
                rule.onNodeWithText("Brass desk lamp").performClick()
                rule.onNodeWithContentDescription("Download report").performClick()
                rule.onNodeWithText("PDF").performClick()
                rule.onNodeWithText("Download").performClick()
                // Yes includes photos, which the request's photos array then carries.
                rule.onNodeWithText("Yes").performClick()
                assertShared("Brass desk lamp.pdf", "application/pdf")
                val request = exportRequest(server)
                // The saved file matches, byte for byte, what Documents.render produces for the
                // same request.
                assertArrayEquals(Documents.render(request).second, File(app.cacheDir, "exports/Brass desk lamp.pdf").readBytes())
                assertEquals("pdf", request["format"]!!.jsonPrimitive.content)
                assertEquals("Brass desk lamp", request["report"]!!.jsonObject["identification"]!!.jsonObject["name"]!!.jsonPrimitive.content)
                // Asking $30 against the $53 max buy gives BUY, which the request sends in its
                // pricing block.
                assertEquals("BUY", request["pricing"]!!.jsonObject["verdict"]!!.jsonPrimitive.content)
                assertEquals(Base64.encodeToString(photo, Base64.NO_WRAP),
                    request["photos"]!!.jsonArray[0].jsonObject["data"]!!.jsonPrimitive.content)

                // Google sign-in needs Play services, which this machine lacks: authorize fails.
                rule.onNodeWithContentDescription("Download report").performClick()
                rule.onNodeWithText("Google Doc").performClick()
                rule.onNodeWithText("Download").performClick()
                rule.waitForText("Google sign-in isn't set up", substring = true)
                // After the failure the item screen stays open with its actions.
                rule.onNodeWithContentDescription("Download report").assertExists()
                // Let the message time out so the next one can show.
                rule.mainClock.advanceTimeBy(5_000)

                // From here no export request can connect.
                server.stop()
                rule.onNodeWithContentDescription("Download report").performClick()
                rule.onNodeWithText("Download").performClick()
                // Declining photos still sends the request, which now fails to connect and shows
                // the reach message.
                rule.onNodeWithText("No").performClick()
                rule.waitForText("Can't reach the Arbitrage Pro server", substring = true)
                rule.onNodeWithContentDescription("Download report").assertExists()
            }
        } finally {
            server.stop()
        }
    }

    @Test fun settingsFormatWithoutPhotosAsksNothing() {
        // tweak sets the export format to ODT and photos to never, so there is nothing left to
        // ask.
        val server = TestSupport.start { it.copy(exportFormat = ExportFormat.ODT, photosInReports = PhotoPolicy.NEVER) }
        try {
            saveItem()
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitForText("Brass desk lamp")
                rule.onNodeWithText("Brass desk lamp").performClick()
                rule.onNodeWithContentDescription("Download report").performClick()
                // One tap shares straight away, with no format or photo question.
                assertShared("Brass desk lamp.odt", ExportFormat.ODT.mime)
                val request = exportRequest(server)
                assertEquals("odt", request["format"]!!.jsonPrimitive.content)
                // Photo policy NEVER sends an empty photos array even though the item has a photo.
                assertEquals(0, request["photos"]!!.jsonArray.size)
            }
        } finally {
            server.stop()
        }
    }
}
