package com.garrinia.arbitragepro.domain

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.garrinia.arbitragepro.data.ItemStore
import com.garrinia.arbitragepro.data.LinkPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

/** Helpers for importing a marketplace listing: its URL, notes, photos and price. */
object Listings {

    // Finds a URL anywhere in the text, with or without a scheme.
    private val urlInText = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)
    /**
     * A bare URL needs a dot in the host and a slash after it, so "example.com" alone does not
     * match.
     */
    private val bareUrl =
        Regex("""\b(?:www\.)?[a-z0-9-]+(?:\.[a-z0-9-]+)+/[^\s<>"']*""", RegexOption.IGNORE_CASE)

    internal val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    /** The first usable http(s) URL in the shared text, or null. */
    fun extractUrl(text: String?): String? {
        val t = text?.trim().orEmpty()
        val raw = urlInText.find(t)?.value
            ?: bareUrl.find(t)?.value
            ?: return null
        // Punctuation glued on by the message around the link.
        val cleaned = raw.trimEnd(')', '.', ',', ';', '!', '?')
        // A link found without a scheme is assumed to be https.
        val url = if (cleaned.startsWith("http", ignoreCase = true)) cleaned else "https://$cleaned"
        // Must parse as an http(s) URL with a host. The scheme is lowercased first, so an
        // auto-capitalised "Https://" passes.
        val uri = runCatching { Uri.parse(url).normalizeScheme() }.getOrNull()
        if (uri == null || (uri.scheme != "https" && uri.scheme != "http")
            || uri.host.isNullOrBlank()
        ) return null
        return uri.toString()
    }

    /** Lowercased host with a leading www/m stripped, or "". */
    fun host(url: String): String =
        Uri.parse(url).host.orEmpty().lowercase().removePrefix("www.").removePrefix("m.")

    /** Facebook keeps listings behind a login, so it can't be fetched from the phone. */
    fun needsLogin(url: String): Boolean {
        val h = host(url)
        return h == "facebook.com" || h.endsWith(".facebook.com") ||
            h == "fb.com" || h == "fb.me" || h == "fb.watch"
    }

    /** Render the page on the phone instead of scraping it. */
    fun readOnPhone(url: String): Boolean {
        val h = host(url)
        // contains("ebay.") covers eBay's country domains such as ebay.co.uk.
        return needsLogin(url) || h.contains("ebay.") || h == "ebay.us"
    }

    /**
     * An eBay image URL with the resolution raised to s-l1600, so the saved photo is
     * readable.
     */
    fun largeImageUrl(url: String): String =
        if (url.contains("i.ebayimg.com")) url.replace(Regex("s-l\\d+\\.(jpg|jpeg|png|webp)"), "s-l1600.jpg")
        else url

    /** A friendly source name for the seller's notes. */
    fun siteLabel(url: String): String {
        val h = host(url)
        return when {
            needsLogin(url) -> "Facebook Marketplace"
            h.contains("ebay.") || h == "ebay.us" -> "eBay"
            h.endsWith("craigslist.org") -> "Craigslist"
            h.endsWith("mercari.com") -> "Mercari"
            h.endsWith("offerup.com") -> "OfferUp"
            h.endsWith("poshmark.com") -> "Poshmark"
            h.endsWith("etsy.com") -> "Etsy"
            h.endsWith("shopgoodwill.com") -> "ShopGoodwill"
            else -> h
        }
    }

    /** The item's notes with the listing's source, title and description added. */
    fun notesFor(p: LinkPreview, existing: String): String {
        // The label falls back to the final URL after redirects, then the shared URL.
        val site = p.site.ifBlank { siteLabel(p.finalUrl.ifBlank { p.url }) }
        val origin = buildString {
            append("From ").append(site).append(" listing")
            if (p.title.isNotBlank()) append(": ").append(p.title)
            append("\n").append(p.finalUrl.ifBlank { p.url })
        }
        val body = p.description.trim()
        val added = if (body.isEmpty()) origin else "$origin\n\nSeller's description: $body"
        // The 2000-character cap applies after joining, so existing notes stay first and the
        // listing text is what gets cut.
        return if (existing.isBlank()) added.take(2000) else "${existing.trim()}\n\n$added".take(2000)
    }

    /** Imports the listing's image bytes as photos of the item, up to [room] of them. */
    suspend fun savePhotos(
        context: Context,
        items: ItemStore,
        itemId: String,
        images: List<ByteArray>,
        room: Int,
    ): List<String> = withContext(Dispatchers.IO) {
        val saved = ArrayList<String>()
        // importPhoto needs a Uri, so each image goes through a temp file in the app's cache.
        val tmp = File(context.cacheDir, "listing").apply { mkdirs() }
        // A zero or negative room saves nothing.
        for (bytes in images.take(room.coerceAtLeast(0))) {
            val source = File(tmp, "l_${System.nanoTime()}.img")
            source.writeBytes(bytes)
            // The random suffix keeps names apart when two photos are saved within the same
            // millisecond.
            val name = "p_${System.currentTimeMillis()}_${(0..9999).random()}.jpg"
            if (Photos.importPhoto(context, Uri.fromFile(source), items.photoFile(itemId, name))) {
                saved.add(name)
            }
            // The temp file is removed after each import, whether or not it succeeded.
            source.delete()
        }
        saved
    }

    /** base64 jpegs sent by the page's WebView, to bytes. Garbage entries are skipped. */
    fun decodeBase64(images: List<String>): List<ByteArray> =
        images.mapNotNull { b64 -> runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() }

    /** Downloads photos on IO. Skips anything tiny (an icon) or huge, and keeps at most six. */
    suspend fun downloadImages(
        urls: List<String>,
        pageUrl: String,
        userAgent: String,
        cookieFor: (String) -> String?,
    ): List<ByteArray> = withContext(Dispatchers.IO) {
        // Raising the resolution first lets distinct() merge sizes of the same eBay photo. Eight
        // are tried, so up to two failures still leave six.
        urls.map(::largeImageUrl).distinct().take(8).mapNotNull { url ->
            try {
                val req = Request.Builder().url(url)
                    .header("User-Agent", userAgent)
                    .header("Referer", pageUrl)
                cookieFor(url)?.let { req.header("Cookie", it) }
                http.newCall(req.build()).execute().use { r ->
                    val body = r.body?.bytes()
                    // Bodies outside 2,000 to 12,000,000 bytes are dropped, as are failed
                    // responses; the whole body is read before the size check.
                    if (r.isSuccessful && body != null && body.size in 2_000..12_000_000) body else null
                }
            } catch (_: Throwable) {
                // Any failure drops only that image, never the whole batch.
                null
            }
        }.take(6)
    }

    // Dollar amounts in free text: "$1,200", "$1200.00", "US $45".
    private val priceRegex =
        Regex("""(?:US\s*)?\$\s?(\d{1,3}(?:,\d{3})+|\d+)(?:\.(\d{2}))?""")

    /** The first dollar amount in [text], or null. */
    fun priceIn(text: String?): Double? {
        if (text == null) return null
        val m = priceRegex.find(text) ?: return null
        val whole = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: return null
        // Cents come from the two-digit group, so "$1,200.50" gives 1200 + 0.50 = 1200.5; with no
        // group they are 0.
        val cents = m.groupValues[2].ifEmpty { null }?.toDouble()?.div(100.0) ?: 0.0
        val price = whole + cents
        // Zero and amounts of 100,000,000 or more count as no price.
        return if (price <= 0.0 || price >= 100_000_000.0) null else price
    }
}
