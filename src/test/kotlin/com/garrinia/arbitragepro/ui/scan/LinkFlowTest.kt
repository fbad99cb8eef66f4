/*
 * Tests the share-a-link flow under Robolectric. A local JDK HttpServer serves a listing page and
 * its photo, and MainActivity is launched with an ACTION_SEND text that holds the page's link. The
 * test then checks the one item the app builds from the page's title, og:description, price and
 * og:image. After that the link dialog is tried twice: once with text that has no link, and once
 * with a closed port, after which the stored item must not have changed.
 */
package com.garrinia.arbitragepro.ui.scan

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garrinia.arbitragepro.MainActivity
import com.garrinia.arbitragepro.TestSupport
import com.garrinia.arbitragepro.TestSupport.waitFor
import com.garrinia.arbitragepro.TestSupport.waitForText
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// At most 320dp wide: a wider window makes a dialog holding a text field relayout forever under
// Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h800dp")
@RunWith(RobolectricTestRunner::class)
class LinkFlowTest {
    @get:Rule val rule = TestSupport.composeRule()

    @Test fun sharedListingLinkFillsTheItem() {
        // A noisy picture, so its JPEG is well over the size of an icon.
        val img = BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB)
        // The fixed seed gives the same pixels, so the JPEG has the same bytes and size on every
        // run.
        val rnd = java.util.Random(1)
        for (x in 0 until 120) for (y in 0 until 90) img.setRGB(x, y, rnd.nextInt())
        val photo = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${site.address.port}"
        // ${'$'} puts a literal dollar sign in the raw string, so the body reads Price: $45.00,
        // which comes back as askingPrice 45.0.
        val page = """<html><head><title>Oak rocking chair</title>
            <meta property="og:description" content="Solid oak, light wear on the arms.">
            <meta property="og:image" content="$base/chair.jpg"></head>
            <body><h1>Oak rocking chair</h1><p>Price: ${'$'}45.00</p></body></html>""".toByteArray()
        // Only /chair.jpg gets the photo. Every other path, including the shared /listing, gets
        // the HTML page.
        site.createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/chair.jpg") photo else page
            // The identity check (===) tells which array was picked, so only the photo goes out as
            // image/jpeg.
            ex.responseHeaders.add("Content-Type", if (body === photo) "image/jpeg" else "text/html")
            // The exact length is sent with the 200, and use closes the body stream, which ends
            // the exchange.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        site.start()
        val server = TestSupport.start()
        val app = TestSupport.app
        try {
            val intent = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this $base/listing")
            ActivityScenario.launch<MainActivity>(intent).use {
                // Polls until the first item holds exactly one photo. single() below then fails if
                // more than one item was made.
                rule.waitFor("the listing") { app.items.items.value.firstOrNull()?.photos?.size == 1 }
                val item = app.items.items.value.single()
                // Passing the notes as the message shows them in full whenever the prefix check
                // fails.
                assertTrue(item.notes, item.notes.startsWith("From 127.0.0.1 listing: Oak rocking chair\n$base/listing"))
                assertTrue(item.notes, item.notes.endsWith("Seller's description: Solid oak, light wear on the arms."))
                assertEquals(45.0, item.askingPrice)
                rule.waitForText("Added the listing's title, price and 1 photo.", substring = true)

                // Text without a link keeps the dialog open and says why.
                rule.onNodeWithText("Add from a listing link").performClick()
                rule.onNodeWithText("Listing link").performTextReplacement("just a chair")
                rule.onNodeWithText("Get listing").performClick()
                rule.waitForText("There's no link in that", substring = true)

                // A site the server can't reach: its error shows and the item stays as it was.
                val closed = ServerSocket(0).use { it.localPort }
                rule.onNodeWithText("Listing link").performTextReplacement("http://127.0.0.1:$closed/x")
                rule.onNodeWithText("Get listing").performClick()
                rule.waitForText("Couldn't read that listing (the site didn't answer).")
                // updatedAt is zeroed on both copies, so only the timestamp may differ. Notes,
                // price and photos must all match the item read before.
                assertEquals(item.copy(updatedAt = 0), app.items.get(item.id)!!.copy(updatedAt = 0))
            }
        } finally {
            server.stop()
            // stop(0) shuts the page server without waiting for open exchanges.
            site.stop(0)
        }
    }
}
