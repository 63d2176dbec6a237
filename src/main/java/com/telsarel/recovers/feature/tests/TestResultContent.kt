/*
 * Maps a loaded TestResultView to its screen: Missing shows a fallback whose action returns to the
 * TestKind.Test list, and Found renders the result with the nav controller.
 */
package com.telsarel.recovers.feature.tests

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.telsarel.recovers.core.model.TestKind

internal class TestResultContent(private val nav: NavHostController) {
  @Composable
  operator fun invoke(view: TestResultView) = when (view) {
    is TestResultView.Missing -> Missing { nav.backToTestList(TestKind.Test) }
    is TestResultView.Found -> Result(controller = nav, result = view.result)
  }
}
