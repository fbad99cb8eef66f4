/*
 * Shows a listing page in an in-app WebView and turns what it displays into a ListingResult.
 * AndroidView creates the WebView once and stores it in webViewState. Its clients get the
 * composition scope, the WebView and scan states, and the chrome client also gets the progress.
 * listingBrowserRefreshScan runs PAGE_SCAN_JS and decodes its JSON into scanState. The top bar can
 * close or take a PNG snapshot, and once a scan exists a button sends its result to onUse. The
 * browser closes before each callback launches in work, so image downloads go on after it leaves
 * composition.
 */
package com.garrinia.arbitragepro.ui.scan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.garrinia.arbitragepro.data.LinkPreview
import com.garrinia.arbitragepro.data.appJson
import com.garrinia.arbitragepro.domain.Listings
import com.garrinia.arbitragepro.ui.components.Notice
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Reads the shown page the way a person sees it: its own title, description, price and large photos.
private val PAGE_SCAN_JS = """
(function(){
  function m(k){var e=document.querySelector('meta[property="'+k+'"],meta[name="'+k+'"],meta[itemprop="'+k+'"]');return e?(e.getAttribute('content')||''):'';}
  var t=document.body?document.body.innerText:'';
  var price=m('product:price:amount')||m('og:price:amount')||m('price');
  if(price){price='$'+price;}else{var d=t.match(/\$\s?[\d,]+(\.\d{2})?/);price=d?d[0]:'';}
  var imgs=[];var og=m('og:image');if(og){imgs.push(new URL(og,location.href).href);}
  document.querySelectorAll('img').forEach(function(i){if(i.naturalWidth>=300&&i.naturalHeight>=300){imgs.push(i.currentSrc||i.src);}});
  return {url:location.href,title:m('og:title')||document.title,description:m('og:description')||m('description'),
    price:price,text:t.slice(0,4000),images:imgs.slice(0,12),login:!!document.querySelector('input[type=password]')};
})()
"""

/** Reads the page now shown in the WebView into [scanState]; a page that can't be read keeps the last scan. */
internal fun listingBrowserRefreshScan(
    scope: CoroutineScope,
    webViewState: MutableState<WebView?>,
    scanState: MutableState<PageScan?>,
) {
    // Before the factory stores a WebView there is nothing to scan.
    val wv = webViewState.value ?: return
    // evaluateJavascript hands back the script's result as JSON text on the UI thread, so decoding
    // moves to the Default dispatcher.
    wv.evaluateJavascript(PAGE_SCAN_JS) { json ->
        scope.launch(Dispatchers.Default) {
            // Text that fails to decode yields null and is dropped, so scanState keeps its
            // previous scan.
            runCatching { appJson.decodeFromString<PageScan>(json) }.getOrNull()?.let { scanState.value = it }
        }
    }
}

/**
 * The listing in a full-screen browser, for sites that show listings only to a real browser.
 * [onUse] gets what the page shows; [onSnapshot] gets a screenshot and, once read, the listing.
 * Both run in [work], which outlives the browser.
 */
@Composable
internal fun ListingBrowser(
    url: String,
    work: CoroutineScope,
    onClose: () -> Unit,
    onUse: suspend (ListingResult) -> Unit,
    onSnapshot: suspend (ByteArray, ListingResult?) -> Unit,
) {
    val c = LinkFlowSingletons
    // This scope ends with the composition and serves page scans, while callbacks that must
    // outlive the browser use work.
    val scope = rememberCoroutineScope()
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    val scanState = remember { mutableStateOf<PageScan?>(null) }
    // Load progress in percent, from 0 to 100, as fed by the chrome client.
    val progress = remember { mutableIntStateOf(0) }
    // The Unit key makes the effect run once per entry into composition. Its cleanup comes from
    // ListingBrowserDisposeResult, which gets the WebView holder.
    DisposableEffect(Unit) { ListingBrowserDisposeResult(webViewState) }
    // System back closes the browser rather than leaving the screen behind it.
    BackHandler(onBack = onClose)

    // Photos are fetched with the page's own agent and cookies, which some sites require.
    suspend fun result(p: PageScan, userAgent: String) = ListingResult(
        LinkPreview(
            url = url, finalUrl = p.url, site = Listings.siteLabel(p.url.ifBlank { url }),
            title = p.title, description = p.description, price = Listings.priceIn(p.price),
        ),
        Listings.downloadImages(p.images, p.url.ifBlank { url }, userAgent) { CookieManager.getInstance().getCookie(it) },
    )

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = c.closeBrowserIcon)
            // The title shows the site of the link first opened, not of the page now shown.
            Text(Listings.siteLabel(url), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // The snapshot is a PNG of the WebView's current size. Each side is raised to at least
            // 1 because Bitmap.createBitmap rejects zero. The scan and user agent are read before
            // onClose, so the launched work doesn't touch the view after the browser closes. With
            // no scan yet, onSnapshot gets null for the listing.
            TextButton(
                onClick = {
                    val wv = webViewState.value ?: return@TextButton
                    val bitmap = Bitmap.createBitmap(wv.width.coerceAtLeast(1), wv.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                    wv.draw(Canvas(bitmap))
                    val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                    val page = scanState.value
                    val ua = wv.settings.userAgentString
                    onClose()
                    work.launch { onSnapshot(png, page?.let { result(it, ua) }) }
                },
                content = c.snapshotLabel,
            )
        }
        // The bar shows only while a load is under 100 percent. The lambda form reads progress at
        // draw time.
        if (progress.intValue < 100) LinearProgressIndicator({ progress.intValue / 100f }, Modifier.fillMaxWidth())
        scanState.value?.let { page ->
            Column(Modifier.padding(8.dp)) {
                // The login notice needs both a password field on the page and Listings.needsLogin
                // agreeing for the link.
                if (page.login && Listings.needsLogin(url)) Notice("Log in to see the listing, then use it.", "neutral")
                // The Use button appears only when the scan found a title or at least one image.
                if (page.title.isNotBlank() || page.images.isNotEmpty()) {
                    // If the WebView is already gone, the user agent falls back to an empty
                    // string.
                    Button(
                        onClick = {
                            val ua = webViewState.value?.settings?.userAgentString.orEmpty()
                            onClose()
                            work.launch { onUse(result(page, ua)) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Use this listing") }
                }
            }
        }
        // The factory runs once, so the clients and the first load are set up a single time.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // JavaScript lets script-built listing pages render and the scan script run.
                    // DOM storage serves sites that keep page state in it.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = ListingBrowserWebViewClient(scope, webViewState, scanState)
                    webChromeClient = ListingBrowserChromeClient(progress, scope, webViewState, scanState)
                    // The WebView is stored before loadUrl, so a scan started during loading
                    // already finds it.
                    webViewState.value = this
                    loadUrl(url)
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
    }
}
