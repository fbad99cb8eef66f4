/*
 * When a Compose effect is disposed, stops loading and then destroys the WebView held in
 * webViewState; if the state is null, nothing happens.
 */
package com.garrinia.arbitragepro.ui.scan

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ListingBrowserDisposeResult(
    private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.let { wv ->
            wv.stopLoading()
            wv.destroy()
        }
    }
}
