package com.telsarel.recovers.feature.stories

/**
 * How one tab differs from the other. The list machinery is shared; only these
 * fields change: the `board` sent to `/api/boards` and the `root` of the category tree.
 */
enum class ContentKind(val board: String, val categoryRoot: String) {
    /**
     * Both fields hold the same string here, but are sent separately.
     */
    Video(board = "content", categoryRoot = "content"),

    Column(board = "column", categoryRoot = "column"),
}
