package com.telsarel.recovers.feature.surveys

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

fun NavGraphBuilder.surveysRoutes(nav: NavHostController) {
    composable("surveys/list") {
        SurveyListScreen(nav)
    }
    composable("surveys/detail/{id}") { entry ->
        SurveyRunScreen(nav, requireNotNull(entry.arguments?.getString("id")))
    }
    composable("surveys/result/{id}") { entry ->
        SurveyResultScreen(nav, requireNotNull(entry.arguments?.getString("id")))
    }
}

/** กลับไปหน้า list ถ้ามีอยู่ใน back stack ไม่งั้น navigate ไปใหม่ */
fun NavHostController.backToSurveyList() {
    // popBackStack returns false when no list entry is on the stack; only then is a new list
    // pushed. inclusive=false keeps the list itself.
    if (!popBackStack("surveys/list", inclusive = false)) {
        navigate("surveys/list")
    }
}
