/*
 * Defines route strings for the user's own posts and bookmarks screens and registers both
 * destinations on a navigation graph.
 */
package com.telsarel.recovers.feature.my

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.savedstate.read
import com.telsarel.recovers.feature.boards.MyBookmarksScreen
import com.telsarel.recovers.feature.boards.MyPostsScreen
import com.telsarel.recovers.feature.boards.optional

/** "내 글" 화면 경로. */
object MyContentRoutes {
    /** "내가 쓴 글" — board=column이면 칼럼. */
    const val POSTS = "my/posts"
    /**
     * Because board is optional, this pattern matches both posts(false), which gives my/posts, and
     * posts(true), which gives my/posts?board=column.
     */
    const val POSTS_PATTERN = "$POSTS?board={board}"
    fun posts(column: Boolean) = if (column) "$POSTS?board=column" else POSTS

    const val BOOKMARKS = "my/bookmarks"
}

/** 내가 쓴 글·북마크 화면을 등록한다. */
fun NavGraphBuilder.myContentRoutes(nav: NavHostController) {
    composable(
        MyContentRoutes.POSTS_PATTERN,
        arguments = listOf(optional("board")),
    ) { entry ->
        MyPostsScreen(nav, entry, column = entry.arguments?.read { getStringOrNull("board") } == "column")
    }

    // Bookmarks takes no route arguments.
    composable(MyContentRoutes.BOOKMARKS) { entry -> MyBookmarksScreen(nav, entry) }

}
