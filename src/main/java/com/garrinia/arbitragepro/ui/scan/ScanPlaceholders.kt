package com.garrinia.arbitragepro.ui.scan

// PLACEHOLDER: replaced by the real scan screen and helpers.
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.ArbitrageProApp
import kotlinx.coroutines.CoroutineScope

@Composable
fun ScanScreen(onBack: () -> Unit, onItem: (String, Boolean) -> Unit, onScanAnother: () -> Unit) {}
internal suspend fun addPhoto(app: ArbitrageProApp, itemId: String, context: Context, uri: Uri) {}
internal suspend fun addSnapshot(app: ArbitrageProApp, itemId: String, context: Context, bytes: ByteArray) {}
internal suspend fun applyListing(
    app: ArbitrageProApp, itemId: String, context: Context, importing: MutableState<Boolean>,
    notes: MutableState<String>, asking: MutableState<String>, listingInfo: MutableState<String>, result: ListingResult,
) {}
internal fun listingBrowserRefreshScan(scope: CoroutineScope, webViewState: MutableState<WebView?>, scanState: MutableState<PageScan?>) {}
