package com.telsarel.recovers.feature.my

/** "내 글" 화면 경로. */
object MyContentRoutes {
    /** "내가 쓴 글" — board=column이면 칼럼. */
    const val POSTS = "my/posts"
    const val POSTS_PATTERN = "$POSTS?board={board}"
    /**
     * posts(false) omits the query; the pattern still matches because board is optional.
     */
    fun posts(column: Boolean) = if (column) "$POSTS?board=column" else POSTS

    const val BOOKMARKS = "my/bookmarks"
}
