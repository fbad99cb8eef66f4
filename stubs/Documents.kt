// Stand-in for the backend's document renderer: writes the report's key text into a small but
// valid PDF, DOCX or ODT file, built by hand so the stand-in needs no document libraries.
package stubs

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal object Documents {
    private const val ODT = "application/vnd.oasis.opendocument.text"
    private const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    private const val XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"

    /** Renders an export request as (content type, file bytes); an unknown format is a 400. */
    fun render(body: JsonObject): Pair<String, ByteArray> {
        val lines = lines(body.obj("report") ?: JsonObject(emptyMap()), body.obj("pricing") ?: JsonObject(emptyMap()))
        return when (body.str("format")?.trim()?.lowercase()) {
            "pdf" -> "application/pdf" to pdf(lines)
            "docx" -> DOCX to docx(lines)
            "odt" -> ODT to odt(lines)
            else -> throw HttpError(400, "Pick PDF, Word (.docx) or OpenDocument (.odt) for the export.")
        }
    }

    private fun money(v: Double?) = v?.let { "$" + "%,.2f".format(Locale.US, it) } ?: "n/a"

    private fun lines(report: JsonObject, pricing: JsonObject): List<String> {
        val id = report.obj("identification")
        val mv = report.obj("market_value")
        val venues = (report["venues"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map {
            "${it.str("name")}: sells for ${money(it.num("expected_sale_usd"))}, nets ${money(it.num("net_proceeds_usd"))}"
        }
        return listOf(
            "Arbitrage Pro report",
            id?.str("name") ?: "Unidentified item",
            id?.str("summary").orEmpty(),
            "Market value: ${money(mv?.num("conservative_usd"))} to ${money(mv?.num("high_usd"))} (typical ${money(mv?.num("typical_usd"))})",
            "Verdict: " + (pricing.str("verdictText") ?: "not priced"),
        ) + venues + ("Listing title: " + report.obj("listing")?.str("title").orEmpty())
    }

    /** One-page PDF 1.4 in Helvetica; the xref offsets are counted from the bytes as written. */
    private fun pdf(lines: List<String>): ByteArray {
        val text = StringBuilder("BT /F1 11 Tf 15 TL 56 740 Td\n")
        lines.flatMap { wrap(it) }.take(45).forEach { text.append('(').append(pdfText(it)).append(") Tj T*\n") }
        text.append("ET")
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        )
        // Every character is one byte in ISO-8859-1, so string lengths are byte counts.
        val out = ByteArrayOutputStream()
        fun write(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.size().also { write("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.size()
        write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write(it.toString().padStart(10, '0') + " 00000 n \n") }
        write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    private fun wrap(line: String): List<String> =
        if (line.length <= 85) listOf(line)
        else line.lastIndexOf(' ', 85).let { if (it <= 0) 85 else it }.let { listOf(line.take(it)) + wrap(line.drop(it).trimStart()) }

    // Helvetica with WinAnsi covers Latin-1 only: typographic marks get plain twins, the rest a '?'.
    private fun pdfText(s: String) = s.map {
        when (it) {
            '\u2013', '\u2014' -> '-'
            '\u2018', '\u2019' -> '\''
            '\u201C', '\u201D' -> '"'
            else -> if (it.code in 32..255) it else '?'
        }
    }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

    private fun xml(s: String) = s.filter { it == '\t' || it >= ' ' }
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun docx(lines: List<String>) = zip(
        "[Content_Types].xml" to "$XML<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">" +
            "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>" +
            "<Default Extension=\"xml\" ContentType=\"application/xml\"/>" +
            "<Override PartName=\"/word/document.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"/></Types>",
        "_rels/.rels" to "$XML<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" +
            "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"word/document.xml\"/></Relationships>",
        "word/document.xml" to "$XML<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>" +
            lines.joinToString("") { "<w:p><w:r><w:t xml:space=\"preserve\">${xml(it)}</w:t></w:r></w:p>" } + "</w:body></w:document>",
    )

    private fun odt(lines: List<String>) = zip(
        "mimetype" to ODT,
        "META-INF/manifest.xml" to "$XML<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">" +
            "<manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\" manifest:media-type=\"$ODT\"/>" +
            "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>",
        "content.xml" to "$XML<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" " +
            "xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\"><office:body><office:text>" +
            lines.joinToString("") { "<text:p>${xml(it)}</text:p>" } + "</office:text></office:body></office:document-content>",
    )

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, text) in entries) {
                val data = text.toByteArray()
                val entry = ZipEntry(name)
                // ODF readers sniff the type from a stored (uncompressed) "mimetype" entry that comes first.
                if (name == "mimetype") {
                    entry.method = ZipEntry.STORED
                    entry.size = data.size.toLong()
                    entry.compressedSize = entry.size
                    entry.crc = CRC32().apply { update(data) }.value
                }
                zip.putNextEntry(entry)
                zip.write(data)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }
}
