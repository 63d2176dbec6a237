/*
 * Hosts the web checkout in a Compose-embedded WebView and turns the page's final navigation into
 * a callback. The factory builds the WebView once, with a client that intercepts the result
 * address. The update block reloads only when the address changes, and it uses the view's tag to
 * remember which address is loaded.
 */
package com.telsarel.recovers.designsystem.components

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** Scheme of the address the web checkout page ends on. */
private const val CHECKOUT_RESULT_SCHEME = "recovers"

/** Host of the address the web checkout page ends on. */
private const val CHECKOUT_RESULT_HOST = "checkout"

/**
 * The web checkout page at [url] (the signed-in handoff address), in a WebView with JavaScript and
 * DOM storage on. Links and redirects stay inside this WebView.
 *
 * The page reports how the checkout ended by navigating (a link, `location.href` or a redirect) to
 * the result address
 *
 *     recovers://checkout/result?orderId=<order id>&status=<order status code>
 *
 * where `status` is an `OrderStatus` code (`held`, `pending_payment`, `paid`, `payment_failed`,
 * `hold_expired`, …). The WebView does not load that address: it calls [onResult] with the
 * `orderId` and `status` values (each empty when the address lacks it). Any path under
 * `recovers://checkout` counts.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CheckoutWebView(
    url: String,
    onResult: (orderId: String, status: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read through State, so the client built once in the factory always calls the latest callback.
    val currentOnResult = rememberUpdatedState(onResult)
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val target = request.url
                        // Both the scheme and the host must match; an https address, or a recovers
                        // address with another host, navigates normally.
                        if (target.scheme != CHECKOUT_RESULT_SCHEME || target.host != CHECKOUT_RESULT_HOST) return false
                        currentOnResult.value(
                            target.getQueryParameter("orderId").orEmpty(),
                            target.getQueryParameter("status").orEmpty(),
                        )
                        return true
                    }
                }
                // The tag records the loaded address, so update can tell a new handoff from a
                // recomposition that passes the same one.
                tag = url
                loadUrl(url)
            }
        },
        modifier = modifier,
        update = { view ->
            // A new address (a retried handoff) replaces the page; the same one is not reloaded.
            if (view.tag != url) {
                view.tag = url
                view.loadUrl(url)
            }
        },
    )
}
