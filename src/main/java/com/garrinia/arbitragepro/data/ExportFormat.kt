/*
 * Lists export choices, each with a display label, file extension and MIME type.
 */
package com.garrinia.arbitragepro.data

/** Document export format choices. */
enum class ExportFormat(val label: String, val ext: String, val mime: String) {
    /**
     * This entry and GDOC leave the extension and MIME type empty.
     */
    ASK("Ask me each time", "", ""),
    PDF("PDF", "pdf", "application/pdf"),
    DOCX("Word (.docx)", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    ODT("OpenDocument (.odt)", "odt", "application/vnd.oasis.opendocument.text"),
    GDOC("Google Doc", "", ""),
}
