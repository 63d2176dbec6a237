@file:JvmName("MyContentRoutesKt")

package com.telsarel.recovers.feature.my

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.telsarel.recovers.feature.boards.MyBookmarksScreen
import com.telsarel.recovers.feature.boards.MyPostsScreen
import com.telsarel.recovers.feature.boards.optional

/** 내가 쓴 글·북마크 화면을 등록한다. */
fun NavGraphBuilder.myContentRoutes(nav: NavHostController) {
    // board is optional, so plain "my/posts" matches too; a missing board or any value other than
    // "column" shows regular posts.
    composable(
        MyContentRoutes.POSTS_PATTERN,
        arguments = listOf(optional("board")),
    ) { entry ->
        MyPostsScreen(nav, entry, column = entry.arguments?.getString("board") == "column")
    }

    composable(MyContentRoutes.BOOKMARKS) { entry -> MyBookmarksScreen(nav, entry) }

}
