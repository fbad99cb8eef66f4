/*
 * Copies each WebView load-progress value into progressState and, at 100, calls
 * listingBrowserRefreshScan with the shared scope, WebView state and scanState, so the PageScan is
 * rebuilt in addition to the rescan started from onPageFinished.
 */
package com.garrinia.arbitragepro.ui.scan

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ListingBrowserChromeClient(
    private val progressState: MutableIntState,
    private val scope: CoroutineScope,
    private val webViewState: MutableState<WebView?>,
    private val scanState: MutableState<PageScan?>,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Stored before the check, so the final value 100 also reaches the UI.
        progressState.intValue = newProgress

        // Re-scan whenever the page reports full progress.
        if (newProgress == 100) {
            listingBrowserRefreshScan(scope, webViewState, scanState)
        }
    }
}
