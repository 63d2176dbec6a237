package com.telsarel.recovers.feature.boards

object HashtagText {
    /** Tags per post. */
    const val MAX: Int = 10

    /** Characters per tag. */
    const val MAX_LENGTH: Int = 30

    /** A post's hashtags as one editable line. */
    fun format(tags: List<String>): String = tags.joinToString(" ") { "#$it" }

    /**
     * Read the tag line back, accepting spaces, commas and `#` as separators.
     * Trimmed, de-duplicated (order kept).
     */
    fun parse(text: String): List<String> =
        text.split(SEPARATORS).map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /**
     * Why a tag list cannot be saved, or null.
     */
    fun problem(tags: List<String>): Problem? = when {
        // Count is checked before length, so a list with both problems reports TooMany.
        tags.size > MAX -> Problem.TooMany
        // Length is counted in code points, so a character outside the BMP counts once, not twice.
        tags.any { it.codePointCount(0, it.length) > MAX_LENGTH } -> Problem.TooLong
        else -> null
    }

    enum class Problem { TooMany, TooLong }

    /**
     * Runs of separators act as one. With "#a, b##a", parse returns ["a", "b"].
     */
    private val SEPARATORS = Regex("""[\s,#]+""")
}
