// Stand-in for the backend's document renderer: puts the report's key text into a small but valid
// PDF, DOCX or ODT file, built by hand so the stand-in needs no document libraries.
package stubs

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonObject

internal object Documents {
    private const val ODT = "application/vnd.oasis.opendocument.text"
    private const val XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
    private const val OOXML = "http://schemas.openxmlformats.org"

    /** Renders an export request as (content type, file bytes); an unknown format is a 400. */
    fun render(body: JsonObject): Pair<String, ByteArray> {
        val report = body.obj("report") ?: JsonObject(emptyMap())
        val id = report.obj("identification")
        fun usd(key: String) = report.obj("market_value")?.num(key)?.let(::money) ?: "n/a"
        val lines = listOf(
            "Arbitrage Pro report", id?.str("name") ?: "Unidentified item", id?.str("summary").orEmpty(),
            "Market value: ${usd("conservative_usd")} to ${usd("high_usd")} (typical ${usd("typical_usd")})",
            "Verdict: " + (body.obj("pricing")?.str("verdictText") ?: "not priced"),
            "Listing title: " + report.obj("listing")?.str("title").orEmpty(),
        )
        return when (body.str("format")?.trim()?.lowercase()) {
            "pdf" -> "application/pdf" to pdf(lines)
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to docx(lines)
            "odt" -> ODT to odt(lines)
            else -> throw HttpError(400, "Pick PDF, Word (.docx) or OpenDocument (.odt) for the export.")
        }
    }

    /** One page of Helvetica; the xref offsets are counted from the bytes as written. */
    private fun pdf(lines: List<String>): ByteArray {
        // The standard fonts only cover Latin-1, so anything else prints as '?'.
        val text = lines.flatMap { it.chunked(90) }.take(45).joinToString("") { line ->
            "(" + line.map { if (it.code in 32..255) it else '?' }.joinToString("")
                .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj T*\n"
        }
        val stream = "BT /F1 11 Tf 15 TL 56 740 Td\n${text}ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
        )
        // Each character is one byte in ISO-8859-1, so string lengths are byte counts.
        val out = ByteArrayOutputStream()
        fun write(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.size().also { write("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.size()
        write("xref\n0 6\n0000000000 65535 f \n" + offsets.joinToString("") { "$it".padStart(10, '0') + " 00000 n \n" })
        write("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    private fun paragraphs(lines: List<String>, open: String, close: String) = lines.joinToString("") {
        open + it.filter { c -> c >= ' ' }.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + close
    }

    private fun docx(lines: List<String>) = zip(
        "[Content_Types].xml" to "$XML<Types xmlns=\"$OOXML/package/2006/content-types\">" +
            "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>" +
            "<Default Extension=\"xml\" ContentType=\"application/xml\"/><Override PartName=\"/word/document.xml\" " +
            "ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"/></Types>",
        "_rels/.rels" to "$XML<Relationships xmlns=\"$OOXML/package/2006/relationships\"><Relationship Id=\"rId1\" " +
            "Type=\"$OOXML/officeDocument/2006/relationships/officeDocument\" Target=\"word/document.xml\"/></Relationships>",
        "word/document.xml" to "$XML<w:document xmlns:w=\"$OOXML/wordprocessingml/2006/main\"><w:body>" +
            paragraphs(lines, "<w:p><w:r><w:t xml:space=\"preserve\">", "</w:t></w:r></w:p>") + "</w:body></w:document>",
    )

    private fun odt(lines: List<String>) = zip(
        "mimetype" to ODT,
        "META-INF/manifest.xml" to "$XML<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" " +
            "manifest:version=\"1.2\"><manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\" manifest:media-type=\"$ODT\"/>" +
            "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>",
        "content.xml" to "$XML<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" " +
            "xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\"><office:body><office:text>" +
            paragraphs(lines, "<text:p>", "</text:p>") + "</office:text></office:body></office:document-content>",
    )

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, text) in entries) {
                val data = text.toByteArray()
                // ODF readers sniff the type from a stored (uncompressed) "mimetype" entry that comes first.
                zip.putNextEntry(ZipEntry(name).apply {
                    if (name == "mimetype") {
                        method = ZipEntry.STORED
                        size = data.size.toLong()
                        crc = CRC32().apply { update(data) }.value
                    }
                })
                zip.write(data)
            }
        }
        return out.toByteArray()
    }
}
