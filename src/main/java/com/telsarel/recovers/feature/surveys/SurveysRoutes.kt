/*
 * Declares the survey screens' route patterns and builders, registers the list, run and result
 * destinations on a nav graph, and returns to the list screen.
 */
package com.telsarel.recovers.feature.surveys

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.savedstate.read

/** Route names within the survey module's nav graph. */
object SurveysRoutes {
    const val LIST = "surveys/list"
    const val DETAIL = "surveys/detail/{id}"
    const val RESULT = "surveys/result/{id}"
    /**
     * Fills the {id} placeholder of DETAIL, so detail("42") gives "surveys/detail/42".
     */
    fun detail(id: String) = "surveys/detail/$id"
    fun result(id: String) = "surveys/result/$id"
}

fun NavGraphBuilder.surveysRoutes(nav: NavHostController) {
    composable("surveys/list") {
        SurveyListScreen(nav)
    }
    // The id is read from the route's {id} argument, and requireNotNull throws if it is absent.
    composable("surveys/detail/{id}") { entry ->
        SurveyRunScreen(nav, requireNotNull(entry.arguments?.read { getStringOrNull("id") }))
    }
    composable("surveys/result/{id}") { entry ->
        SurveyResultScreen(nav, requireNotNull(entry.arguments?.read { getStringOrNull("id") }))
    }
}

/** กลับไปหน้า list ถ้ามีอยู่ใน back stack ไม่งั้น navigate ไปใหม่ */
fun NavHostController.backToSurveyList() {
    // With inclusive false the list stays on top; popBackStack returns false when the list isn't
    // on the back stack, so a fresh list is pushed.
    if (!popBackStack("surveys/list", inclusive = false)) {
        navigate("surveys/list")
    }
}
