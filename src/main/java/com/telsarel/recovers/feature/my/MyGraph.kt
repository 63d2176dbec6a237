/*
 * Registers a nested navigation graph under route "my" whose screens all receive the shared
 * NavHostController so they can navigate on their own. Fixed routes map straight to screens, while
 * the view and edit inquiry routes take an {id} path segment read from the back stack entry. Route
 * sets from the content, meetups and center builders join the same nested graph.
 */
package com.telsarel.recovers.feature.my

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.savedstate.read
import androidx.navigation.compose.navigation
import com.telsarel.recovers.feature.center.centerRoutes
import com.telsarel.recovers.feature.meetups.myMeetupRoutes
import com.telsarel.recovers.feature.world.WorldScreen

/** My-root NavGraph. Owns: home, profile, badges, results, inquiries, withdraw, world. */
fun NavGraphBuilder.myGraph(nav: NavHostController) {
    // Navigating to "my" opens "my/index" first.
    navigation(startDestination = "my/index", route = "my") {
        composable("my/index")              { MyScreen(nav) }
        composable("my/profile")            { ProfileScreen(nav) }
        composable("my/badges")             { BadgesScreen(nav) }
        composable("my/tests")              { MyTestResultsScreen(nav) }
        composable("my/surveys")            { MySurveyResultsScreen(nav) }
        composable("my/inquiries")          { InquiryListScreen(nav) }
        composable("my/inquiries/new")      { NewInquiryScreen(nav) }
        // The id arrives as a string, e.g. "my/inquiries/view/7" passes "7"; requireNotNull throws
        // if it is absent.
        composable("my/inquiries/view/{id}") { entry ->
            InquiryScreen(nav, requireNotNull(entry.arguments?.read { getStringOrNull("id") }))
        }
        composable("my/inquiries/edit/{id}") { entry ->
            EditInquiryScreen(nav, requireNotNull(entry.arguments?.read { getStringOrNull("id") }))
        }
        composable("my/withdraw")           { WithdrawScreen(nav) }
        composable("my/world")              { WorldScreen(nav) }
        // My 허브에서 쓰는 콘텐츠 라우트.
        myContentRoutes(nav)
        // My 허브의 모임 라우트.
        myMeetupRoutes(nav)
        // 센터 라우트.
        centerRoutes(nav)
    }
}
