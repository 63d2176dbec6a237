/*
 * Embeds WebViews in Compose for rendered HTML, the rich-text editor and a video player, all set
 * up by withJavaScript. HtmlView reloads only when the built document or the dark flag changes,
 * and it takes its height from state it shares with its JavaScript bridge. EditorWebView is built
 * once and exchanges messages with its page through a bridge and callEditor.
 */
package com.telsarel.recovers.designsystem.components

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

/**
 * WebView hosts: HTML bodies, the rich-text editor page and the YouTube player.
 */

@SuppressLint("SetJavaScriptEnabled")
private fun WebView.withJavaScript() = apply {
    // The transparent background lets the Compose background show through, and a plain
    // WebViewClient keeps navigation inside the WebView.
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    setBackgroundColor(android.graphics.Color.TRANSPARENT)
    webViewClient = WebViewClient()
}

/**
 * An HTML body wrapped by [HtmlDocument.page] (with `/files/` images resolved against [apiBase]),
 * sized to the height that the page reports through `RecoversHeight`.
 */
@Composable
fun HtmlView(
    html: String,
    apiBase: String,
    modifier: Modifier = Modifier,
    reading: Boolean = false,
    shownVideo: String? = null,
) {
    // Shared with HtmlJsBridge; the view is drawn at maxOf(value, 1) dp, so it is 1dp tall while
    // the value is 0 and 340dp once it is 340.
    val heightCss = remember { mutableIntStateOf(0) }
    val page = HtmlDocument.page(html, apiBase, reading, shownVideo)
    // Read here so the page reloads when the system theme flips (prefers-color-scheme).
    val dark = isSystemInDarkTheme()
    AndroidView(
        factory = { context ->
            WebView(context).withJavaScript().also { view ->
                view.addJavascriptInterface(HtmlJsBridge(view, heightCss), "RecoversHeight")
            }
        },
        modifier = modifier.fillMaxWidth().height(maxOf(heightCss.intValue, 1).dp),
        update = { view ->
            // Reload only when the document changes, not on every recomposition.
            if (view.tag != page to dark) {
                // The tag holds a Pair compared by value, so the same page text and theme skip the
                // reload; apiBase is the base URL for relative links.
                view.tag = page to dark
                view.loadDataWithBaseURL(apiBase, page, "text/html", "utf-8", null)
            }
        },
    )
}

/** Calls the editor page's `window[fn](arg)` on the UI thread; a null [arg] calls it with none. */
internal fun callEditor(view: WebView, fn: String, arg: String?) {
    // JSONObject.quote turns arg into a quoted, escaped string literal, so quotes or newlines in
    // it arrive intact; fn setHtml with arg hi gives window.setHtml("hi"), and the null callback
    // discards the result.
    val call = if (arg == null) "window.$fn()" else "window.$fn(${JSONObject.quote(arg)})"
    view.evaluateJavascript(call, null)
}

/**
 * The editor page at [editorUrl], talking to the app through `RecoversEditor.postMessage`
 * ([EditorJsBridge]): it starts from [currentHtml], reports each change to [onHtmlChange], and
 * asks [onUploadImage] for an image (a data or file URL, null when cancelled).
 */
@Composable
fun EditorWebView(
    editorUrl: String,
    currentHtml: String,
    onHtmlChange: (String) -> Unit,
    onUploadImage: suspend () -> String?,
    modifier: Modifier = Modifier,
) {
    // The scope lasts as long as this composable and goes to the bridge; the updated states let
    // that bridge, built once, call the latest callbacks.
    val scope = rememberCoroutineScope()
    val currentOnChange = rememberUpdatedState(onHtmlChange)
    val currentPick = rememberUpdatedState(onUploadImage)
    AndroidView(
        factory = { context ->
            WebView(context).withJavaScript().also { view ->
                view.addJavascriptInterface(
                    EditorJsBridge(view, currentHtml, scope, currentOnChange, currentPick),
                    "RecoversEditor",
                )
                // currentHtml and editorUrl are read only when the view is created; with no update
                // block, later values do not reach the page.
                view.loadUrl(editorUrl)
            }
        },
        modifier = modifier,
    )
}

/** The YouTube player for [videoId]. */
@Composable
fun YouTubeView(videoId: String, modifier: Modifier = Modifier) {
    // videoId goes straight into the embed path, and with no update block a different videoId
    // keeps the old player; the 16:9 ratio sets the height from the full width.
    AndroidView(
        factory = { context ->
            WebView(context).withJavaScript().also { it.loadUrl("https://www.youtube-nocookie.com/embed/$videoId") }
        },
        modifier = modifier.fillMaxWidth().aspectRatio(16f / 9f),
    )
}
