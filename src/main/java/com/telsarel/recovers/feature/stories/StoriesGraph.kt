/*
 * Registers the stories screens as a nested navigation graph that opens on the hub, mapping each
 * route to a screen with arguments read from the back stack entry. List routes take an optional
 * query and detail or edit routes need an id.
 */
package com.telsarel.recovers.feature.stories

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.savedstate.read
import com.telsarel.recovers.feature.boards.EditorMode
import com.telsarel.recovers.feature.boards.PostDetailScreen
import com.telsarel.recovers.feature.boards.PostEditorScreen
import com.telsarel.recovers.feature.boards.PostKind
import com.telsarel.recovers.feature.boards.optional
import com.telsarel.recovers.feature.boards.requiredArg
import com.telsarel.recovers.feature.experts.expertsRoutes
import com.telsarel.recovers.feature.surveys.surveysRoutes
import com.telsarel.recovers.feature.tests.testsRoutes

/**
 * 이야기방(Stories) 본체 NavGraph.
 *
 *  - 허브 `stories/index`
 *  - 영상: `stories/videos` → `stories/video/{id}`
 *  - 칼럼: `stories/columns` → `stories/column/{id}` → `stories/column-write` / `stories/column-edit/{id}`
 *
 * 전문가·테스트·설문 라우트는 [expertsRoutes]·[testsRoutes]·[surveysRoutes] 로 이 그래프에 합류한다.
 */
fun NavGraphBuilder.storiesGraph(nav: NavHostController) = navigation(startDestination = "stories/index", route = "stories") {
    composable("stories/index") { StoriesHubScreen(nav) }

    // If the arguments or q are missing, the list gets an empty string, so plain "stories/videos"
    // still resolves.
    composable("stories/videos?q={q}", listOf(optional("q"))) { e ->
        ContentListScreen(nav, ContentKind.Video, e.arguments?.read { getStringOrNull("q") } ?: "")
    }
    composable("stories/columns?q={q}", listOf(optional("q"))) { e ->
        ContentListScreen(nav, ContentKind.Column, e.arguments?.read { getStringOrNull("q") } ?: "")
    }

    // Videos and columns share one detail screen, and PostKind picks which; the entry itself is
    // passed along too.
    composable("stories/video/{id}") { e ->
        PostDetailScreen(nav, e, e.requiredArg("id"), PostKind.Video)
    }
    composable("stories/column/{id}") { e ->
        PostDetailScreen(nav, e, e.requiredArg("id"), PostKind.Column)
    }

    // Writing passes a null id to the editor, while editing passes the required id.
    composable("stories/column-write") { PostEditorScreen(nav, EditorMode.Column, null) }
    composable("stories/column-edit/{id}") { e ->
        PostEditorScreen(nav, EditorMode.Column, e.requiredArg("id"))
    }

    // 전문가·테스트·설문 라우트를 이야기방 본체 그래프에 합류.
    expertsRoutes(nav)
    testsRoutes(nav)
    surveysRoutes(nav)
}
