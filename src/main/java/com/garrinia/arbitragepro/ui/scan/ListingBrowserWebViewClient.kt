package com.garrinia.arbitragepro.ui.scan

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ListingBrowserWebViewClient(
    private val scope: CoroutineScope,
    private val webViewState: MutableState<WebView?>,
    private val scanState: MutableState<PageScan?>,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Only http and https load in the WebView; any other scheme
        // (intent://, fb://, …) is swallowed.
        val scheme = request.url.scheme
        // Returning true cancels the load as handled by the app; false lets the WebView load the
        // page itself.
        return scheme != "http" && scheme != "https"
    }

    /**
     * The chrome client also re-scans at 100% progress, so one load may be scanned twice.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        // Re-scan the page once it has finished loading.
        listingBrowserRefreshScan(scope, webViewState, scanState)
    }
}
