package com.telsarel.recovers.designsystem.components

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// JS 브릿지: 에디터(HTML)를 호스팅하는 WebView가 Android 네이티브와 메시지를 주고받는다.
// 수신: ready(초기화 요청), change(html 변경), pickImage(이미지 삽입 요청)
// 발신: 에디터 JS의 init/insertImage/cancelImage 를 호출한다.
// 콜백은 State 에서 호출 시점에 읽어 항상 최신 값을 사용하고, view.post 로 UI 스레드에서 처리한다.
internal class EditorJsBridge(
    private val view: WebView,
    private val initial: String,
    private val scope: CoroutineScope,
    private val currentOnChange: State<(String) -> Unit>,
    private val currentPick: State<suspend () -> String?>,
) {
    @JavascriptInterface
    fun postMessage(raw: String) {
        // Runs on the WebView's JavaScript thread; malformed JSON throws here, before anything is
        // posted.
        val msg = JSONObject(raw)
        view.post {
            // A missing type gives an empty string, so the message is ignored.
            when (msg.optString("type")) {
                "ready" -> callEditor(view, "init", initial)
                "change" -> {
                    val f = currentOnChange.value
                    // getString throws if a change message lacks html.
                    val html = msg.getString("html")
                    f(html)
                }
                "pickImage" -> scope.launch {
                    val f = currentPick.value
                    val dataUrl = f()
                    // A null pick is reported to the editor as cancelImage.
                    if (dataUrl != null) {
                        callEditor(view, "insertImage", dataUrl)
                    } else {
                        callEditor(view, "cancelImage", null)
                    }
                }
            }
        }
    }
}
