/*
 * Checks data-layer rules without any UI. It covers how ItemStore.load treats old records,
 * unreadable files and repeated saves, and how Api turns HTTP failures into an ApiException
 * message and code. It also covers how Listings pulls links and prices out of free text and builds
 * notes from a link preview.
 */
package com.garrinia.arbitragepro.data

import com.garrinia.arbitragepro.TestSupport
import com.garrinia.arbitragepro.domain.Listings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val app get() = TestSupport.app

    @Test
    fun loadDropsStaleDraftsAndUnreadableRecordsAndKeepsNewestFirst() = runBlocking {
        val store = ItemStore(app)
        // Created 25 hours before now, old enough for load to drop this record.
        val old = System.currentTimeMillis() - 25 * 60 * 60 * 1000L
        File(store.dir("stale"), "item.json").writeText(appJson.encodeToString(Item.serializer(), Item("stale", old)))
        // Unparseable record: load must remove it rather than throw.
        File(store.dir("broken"), "item.json").writeText("{not json")
        store.save(Item("first", 1, status = ItemStatus.SCANNED))
        store.save(Item("second", 2, status = ItemStatus.SOLD))
        // Saving id "first" again replaces it. Load then yields two items, createdAt 2 before 1,
        // and "first" carries the later status BOUGHT.
        store.save(Item("first", 1, status = ItemStatus.BOUGHT))
        store.load()
        assertEquals(listOf("second", "first"), store.items.value.map { it.id })
        assertEquals(ItemStatus.BOUGHT, store.get("first")!!.status)
        // Dropped records are deleted from disk as well, not only left out of the list.
        assertFalse(File(app.filesDir, "items/stale").exists() || File(app.filesDir, "items/broken").exists())
    }

    @Test
    fun serverErrorsBecomeMessages() {
        // Port 0 takes any free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (code, body) = if (ex.requestURI.path == "/v1/me") 403 to """{"error":"Switched off."}""" else 503 to "busy"
            // body.length equals the byte count here only because both bodies are ASCII.
            ex.sendResponseHeaders(code, body.length.toLong()); ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val api = Api({ "http://127.0.0.1:${server.address.port}" }, { "t" })
        // The cast makes the test fail if the call succeeds or throws anything other than
        // ApiException.
        fun fail(call: suspend () -> Unit) = runCatching { runBlocking { call() } }.exceptionOrNull() as ApiException
        try {
            // A JSON error field becomes the message as written. A plain body such as busy gives a
            // generic message. Both keep the HTTP status as code.
            assertEquals("Switched off." to 403, fail { api.me() }.let { it.message to it.code })
            assertEquals("Server error (503)." to 503, fail { api.config() }.let { it.message to it.code })
        } finally {
            server.stop(0)
        }
        val closed = Api({ "http://127.0.0.1:${server.address.port}" }, { "t" })
        // After stop nothing listens, so no HTTP reply arrives and the code is 0.
        assertEquals(0, fail { closed.me() }.code)
    }

    @Test
    fun listingLinksPricesAndNotes() {
        assertEquals("https://www.ebay.com/itm/123", Listings.extractUrl("Look: www.ebay.com/itm/123)."))
        // A bare domain with neither www nor a scheme is not taken as a link.
        assertNull(Listings.extractUrl("no link here, example.com"))
        assertEquals(1200.5, Listings.priceIn("now US $1,200.50 obo")!!, 0.0)
        assertNull(Listings.priceIn("free, $0"))
        val p = LinkPreview(url = "https://www.ebay.com/itm/1", title = "Lamp", description = "Works.")
        assertEquals("Mine\n\nFrom eBay listing: Lamp\nhttps://www.ebay.com/itm/1\n\nSeller's description: Works.",
            Listings.notesFor(p, "Mine "))
        // A 3000-character description is cut so that the whole notes text is exactly 2000
        // characters.
        assertEquals(2000, Listings.notesFor(p.copy(description = "x".repeat(3000)), "").length)
    }
}
