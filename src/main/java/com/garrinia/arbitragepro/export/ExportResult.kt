/*
 * Holds the outcome of an export: a local file with its type and name, or a Google Doc link.
 */
package com.garrinia.arbitragepro.export

import android.net.Uri

sealed class ExportResult {
    data class File(val uri: Uri, val mime: String, val displayName: String) : ExportResult()
    data class GoogleDoc(val url: String) : ExportResult()
}
