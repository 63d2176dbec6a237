package com.telsarel.recovers.designsystem.components

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState

// JS 브릿지: WebView 내부의 HTML이 렌더된 높이를 네이티브에 보고한다.
// 보고된 높이는 UI 스레드에서 heightCss 에 저장된다.
internal class HtmlJsBridge(
    private val view: WebView,
    private val heightCss: MutableIntState,
) {
    @JavascriptInterface
    fun report(height: Int) {
        // JS calls this off the UI thread, so the state write is posted.
        view.post { heightCss.intValue = height }
    }
}
