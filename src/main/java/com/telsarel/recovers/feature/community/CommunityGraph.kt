/*
 * Registers a nested "community" navigation graph whose start is the community list screen. Every
 * destination maps its route arguments onto a screen composable: ids come from path segments
 * through requiredArg, and the list screen reads three optional query arguments. Writing and
 * editing share one editor screen, and creating and editing a challenge share one form screen. In
 * both cases a null id marks creation.
 */
package com.telsarel.recovers.feature.community

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navigation
import androidx.savedstate.read
import com.telsarel.recovers.core.model.BoardSort
import com.telsarel.recovers.feature.boards.CommunitySection
import com.telsarel.recovers.feature.boards.EditorMode
import com.telsarel.recovers.feature.boards.PostDetailScreen
import com.telsarel.recovers.feature.boards.PostEditorScreen
import com.telsarel.recovers.feature.boards.PostKind
import com.telsarel.recovers.feature.boards.UserPostsScreen
import com.telsarel.recovers.feature.boards.optional
import com.telsarel.recovers.feature.boards.requiredArg
import com.telsarel.recovers.feature.challenges.ChallengeDetailScreen
import com.telsarel.recovers.feature.challenges.ChallengeFormScreen
import com.telsarel.recovers.feature.challenges.MyChallengesScreen

/**
 * 커뮤니티 그래프. 목록 화면에서 시작하는 "community" 중첩 그래프에 글, 사용자 글 목록,
 * 챌린지 화면을 둔다.
 */
fun NavGraphBuilder.communityGraph(nav: NavHostController) {
    // The startDestination string must match the list route below character for character, or the
    // graph has no start.
    navigation(
        startDestination = "community/index?section={section}&sort={sort}&q={q}",
        route = "community",
    ) {
        // A missing section or sort reaches CommunitySection.of and BoardSort.of as null, and a
        // missing q becomes an empty string.
        composable(
            route = "community/index?section={section}&sort={sort}&q={q}",
            arguments = listOf(
                optional("section"),
                optional("sort"),
                optional("q"),
            ),
        ) { entry ->
            CommunityListScreen(
                nav = nav,
                section = CommunitySection.of(entry.arguments?.read { getStringOrNull("section") }),
                sort = BoardSort.of(entry.arguments?.read { getStringOrNull("sort") }),
                q = entry.arguments?.read { getStringOrNull("q") }.orEmpty(),
            )
        }

        // The back stack entry is passed along with the id, and PostKind.Community selects the
        // community variant of the shared detail screen.
        composable("community/post/{id}") { entry ->
            PostDetailScreen(nav, entry, entry.requiredArg("id"), PostKind.Community)
        }

        // A null postId opens the editor for a new post. The edit route below passes the path id
        // instead.
        composable("community/write") { PostEditorScreen(nav, EditorMode.Community, postId = null) }
        composable("community/edit/{id}") { entry ->
            PostEditorScreen(nav, EditorMode.Community, postId = entry.requiredArg("id"))
        }

        // 사용자가 쓴 글 목록.
        composable("users/{id}") { entry ->
            UserPostsScreen(nav, entry.requiredArg("id"))
        }

        // 챌린지 화면.
        composable("community/challenges/new") { ChallengeFormScreen(nav, editId = null) }
        // Like post detail, this destination also receives the back stack entry itself.
        composable("community/challenges/detail/{id}") { entry ->
            ChallengeDetailScreen(nav, entry, entry.requiredArg("id"))
        }
        // This is the same form screen as the create route, and the non-null editId switches it to
        // editing.
        composable("community/challenges/edit/{id}") { entry ->
            ChallengeFormScreen(nav, editId = entry.requiredArg("id"))
        }
        // Its route lacks the "community/" prefix, yet it is still registered inside this nested
        // graph.
        composable("my/challenges") { MyChallengesScreen(nav) }
    }
}
