@file:JvmName("TestsRoutesKt")

package com.telsarel.recovers.feature.tests

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.telsarel.recovers.core.model.TestKind

fun NavGraphBuilder.testsRoutes(nav: NavHostController) {
    // single throws when the kind argument is missing or matches no TestKind wire value.
    composable(TestsRoutes.LIST) { entry ->
        val kind = TestKind.entries.single { it.wire == entry.arguments?.getString("kind") }
        TestListScreen(nav, kind)
    }
    composable(TestsRoutes.DETAIL) { entry ->
        TestRunScreen(nav, requireNotNull(entry.arguments?.getString("id")))
    }
    composable(TestsRoutes.RESULT) { entry ->
        TestResultScreen(nav, requireNotNull(entry.arguments?.getString("id")))
    }
}

/** Pops back to the test list, or opens it when it is not on the back stack. */
fun NavHostController.backToTestList(kind: TestKind) {
    // popBackStack returns false when no list entry is on the back stack; a new list for kind is
    // opened instead.
    if (!popBackStack(TestsRoutes.LIST, inclusive = false)) navigate(TestsRoutes.list(kind))
}
