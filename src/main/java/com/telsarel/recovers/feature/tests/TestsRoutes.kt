/*
 * Defines the path patterns for the test list, run and result screens, together with builders that
 * fill their placeholders. Each pattern is registered with its screen, and the placeholder is read
 * back as a string from the back-stack entry.
 */
package com.telsarel.recovers.feature.tests

import com.telsarel.recovers.core.model.TestKind
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.savedstate.read

object TestsRoutes {
    const val LIST = "tests/list/{kind}"
    const val DETAIL = "tests/detail/{id}"
    const val RESULT = "tests/result/{id}"

    fun list(kind: TestKind) = "tests/list/${kind.wire}"

    fun detail(id: String) = "tests/detail/$id"

    fun result(id: String) = "tests/result/$id"
}

fun NavGraphBuilder.testsRoutes(nav: NavHostController) {
    composable(TestsRoutes.LIST) { entry ->
        val kind = TestKind.entries.single { it.wire == entry.arguments?.read { getStringOrNull("kind") } }
        TestListScreen(nav, kind)
    }
    composable(TestsRoutes.DETAIL) { entry ->
        TestRunScreen(nav, requireNotNull(entry.arguments?.read { getStringOrNull("id") }))
    }
    composable(TestsRoutes.RESULT) { entry ->
        TestResultScreen(nav, requireNotNull(entry.arguments?.read { getStringOrNull("id") }))
    }
}

/** Pops back to the test list, or opens it when it is not on the back stack. */
fun NavHostController.backToTestList(kind: TestKind) {
    // inclusive = false keeps the list entry itself on the stack. popBackStack returns false when
    // no list entry is present, which triggers the navigate.
    if (!popBackStack(TestsRoutes.LIST, inclusive = false)) navigate(TestsRoutes.list(kind))
}
