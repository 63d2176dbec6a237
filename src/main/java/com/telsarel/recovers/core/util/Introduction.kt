package com.telsarel.recovers.core.util

/**
 * 소개 본문 HTML을 `<p>` 단위로 읽어 제목·리스트 항목·평문 줄로 이루어진 섹션들로 재구성한다.
 */
object Introduction {

    /** 마커를 제거해 제목으로 승격시키는 블록 앞머리 문자. */
    private val headingMarks = setOf('▶', '►', '▷', '■', '□', '●', '○', '◆', '◇', '★', '☆')

    /** 리스트 항목 앞머리로 인식하는 구분자. */
    private val entryMarks = setOf('-', '–', '—', '·', '•', '*')

    /**
     * The lazy match ends at the first </p>; [\s\S] lets a block span newlines.
     */
    private val paragraph = Regex("<p[^>]*>([\\s\\S]*?)</p>")
    private val whitespace = Regex("\\s")

    /**
     * 본문을 섹션 단위로 나눠 돌려준다.
     * - `null`: `<p>` 블록이 없거나 `<p>` 블록 밖에 공백이 아닌 내용이 있음.
     * - 빈 리스트: 본문 자체가 비어 있음.
     */
    fun sections(html: String): List<Section>? {
        val source = html.trim()
        if (source.isEmpty()) return emptyList()

        val blocks = paragraph.findAll(source).toList()
        val rebuilt = blocks.joinToString("") { it.value }
        // Whitespace is removed before comparing, so only non-space text outside the blocks gives
        // null.
        if (blocks.isEmpty() || whitespace.replace(rebuilt, "") != whitespace.replace(source, "")) return null

        val sections = mutableListOf<MutableSection>()
        for (block in blocks) {
            val text = plainText(block.groupValues[1])
            // Blocks with no text left after stripping tags are skipped.
            val mark = text.firstOrNull() ?: continue
            when {
                // A lone heading mark gives an empty title, not null.
                mark in headingMarks -> sections.add(MutableSection(title = text.drop(1).trim()))
                else -> {
                    // Text before the first heading goes into an untitled section.
                    if (sections.isEmpty()) sections.add(MutableSection(title = null))
                    if (mark in entryMarks) sections.last().items.add(text.drop(1).trim())
                    else sections.last().lines.add(text)
                }
            }
        }
        return sections.map { Section(it.title, it.items, it.lines) }
    }

    data class Section(val title: String?, val items: List<String>, val lines: List<String>)

    private class MutableSection(val title: String?) {
        val items = mutableListOf<String>()
        val lines = mutableListOf<String>()
    }

    /** 태그를 모두 지우고 일부 엔티티를 되돌린 뒤 앞뒤 공백을 걷어낸 평문. */
    fun plainText(html: String): String = html
        .replace(Regex("<[^>]*>"), "")
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")
        .trim()
}
