/*
 * Turns stored body HTML into a standalone page string for a WebView. page first rewrites
 * root-relative `/files/` image sources to the API base, then hands the result to embedVideos.
 * embedVideos uses the LONE_LINK pattern to replace lone YouTube link paragraphs with iframe
 * players. The page carries its own light and dark palette as CSS variables, plus a script that
 * reports the content height.
 */
package com.telsarel.recovers.designsystem.components

/**
 * 본문 HTML을 WebView에 넣을 완성된 문서로 감싼다.
 */
object HtmlDocument {
    /**
     * 문서를 다크 모드에서도 읽히게 완성한다.
     *
     * `/files/` 상대 경로의 이미지는 API 주소로 바꾸고, 문서 높이가 바뀔 때마다
     * `RecoversHeight.report`로 알린다.
     *
     * 리더에서는 본문의 인라인 글자 크기·글꼴·줄 간격을 풀고 문서의 값을 따르게 한다.
     */
    fun page(
        body: String,
        apiBase: String,
        reading: Boolean = false,
        shownVideo: String? = null,
    ): String {
        // The reader rules use !important because inline style attributes otherwise outrank
        // stylesheet rules. For example, `<span style="font-size:12px">` matches the attribute
        // selector and takes the body's 17px instead. Outside the reader this string is empty, so
        // inline sizes stay.
        val fontScale = if (reading) "body { font-size:17px; line-height:1.9; letter-spacing:-0.005em; } p { margin:0 0 1.15em; } [style*=\"font-size\"], font { font-size:inherit !important; } [style*=\"font-family\"], font { font-family:inherit !important; } [style*=\"line-height\"] { line-height:inherit !important; }" else ""
        // Before embedding, a trailing slash on apiBase is trimmed, so `src="/files/a.png"` with
        // base `B/` becomes `src="B/api/files/a.png"`. The script calls `RecoversHeight.report`
        // with scrollHeight whenever the body resizes, so the page expects a global object of that
        // name.
        return """
        <!doctype html><html lang="ko"><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1">
        <style>
        :root { color-scheme: light dark; --fg:#191F28; --soft:#4E5968; --brand:#267AB8; --border:#E5E8EB; }
        @media (prefers-color-scheme: dark) { :root { --fg:#F2F4F6; --soft:#C1C8D0; --brand:#5AA7E0; --border:#2A2D33; } }
        html, body { margin:0; padding:0; background:transparent; }
        body { font: 16px/1.75 sans-serif; color:var(--fg); word-break:keep-all; overflow-wrap:break-word; letter-spacing:-0.01em; }
        p { margin: .75em 0; } h1,h2,h3 { margin:1.4em 0 .6em; font-weight:600; } h1 { font-size:1.5em; } h2 { font-size:1.25em; } h3 { font-size:1.1em; }
        ul,ol { padding-left:1.5em; } blockquote { margin:1em 0; padding-left:1em; border-left:4px solid color-mix(in srgb, var(--brand) 40%, transparent); color:var(--soft); }
        a { color:var(--brand); } img { max-width:100%; height:auto; border-radius:8px; margin:.75em 0; }
        table { width:100%; border-collapse:collapse; font-size:.9em; } td,th { border:1px solid var(--border); padding:.4em .6em; }
        body > :first-child { margin-top:0; } body > :last-child { margin-bottom:0; }
        .video { position:relative; padding-top:56.25%; margin:1em 0; border-radius:10px; overflow:hidden; background:#000; }
        .video iframe { position:absolute; inset:0; width:100%; height:100%; border:0; }
        $fontScale
        </style></head><body>${embedVideos(
            body.replace("src=\"/files/", "src=\"${apiBase.trimEnd('/')}/api/files/"),
            shownVideo,
        )}
        <script>new ResizeObserver(() => RecoversHeight.report(document.documentElement.scrollHeight)).observe(document.body);</script>
        </body></html>
        """.trimIndent()
    }

    /**
     * 혼자 한 단락을 차지하는 YouTube 링크를 플레이어로 둔다.
     *
     * 이미 따로 보여 주는 영상(`shownVideo`)의 링크는 지운다. YouTube 링크가 아니면 그대로 둔다.
     */
    fun embedVideos(body: String, shownVideo: String? = null): String =
        LONE_LINK.replace(body) { match ->
            val id = YouTube.videoId(match.groupValues[1].replace("&amp;", "&")) ?: return@replace match.value
            // shownVideo is compared with the extracted id, not the URL, and a match removes the
            // whole paragraph. `&amp;` was unescaped first, so query parameters in escaped links
            // still parse.
            if (id == shownVideo) return@replace ""
            "<div class=\"video\"><iframe src=\"https://www.youtube-nocookie.com/embed/$id\" " +
                "title=\"YouTube\" allow=\"encrypted-media; picture-in-picture\" allowfullscreen></iframe></div>"
        }

    // 공백·줄바꿈 말고는 링크 하나만 담은 <p> 단락.
    private val LONE_LINK = Regex(
        "<p>(?:\\s|&nbsp;|<br\\s*/?>)*(?:<a [^>]*>)?\\s*(https?://[^<\\s]+)\\s*(?:</a>)?" +
            "(?:\\s|&nbsp;|<br\\s*/?>)*</p>",
    )
}
