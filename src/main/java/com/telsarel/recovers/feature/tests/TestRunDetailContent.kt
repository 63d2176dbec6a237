/*
 * Picks what the test run screen shows for a loaded TestDetail. A null step shows the intro, which
 * can start at question 0 or go back to the list for the test's kind. Otherwise it shows the
 * question at that step.
 */
package com.telsarel.recovers.feature.tests

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.telsarel.recovers.core.model.TestDetail

internal class TestRunDetailContent(
  private val step: Int?,
  private val vm: TestRunViewModel,
  private val nav: NavHostController,
  private val run: State<TestRunViewModel.Run>,
) {
  @Composable
  operator fun invoke(detail: TestDetail) {
    if (step == null) {
      Intro(detail = detail, onStart = { vm.goTo(0) }, onBackToList = { nav.backToTestList(detail.kind) })
    } else {
      // Reading run.value during composition makes this recompose whenever the run state changes.
      Question(detail = detail, index = step, run = run.value, model = vm)
    }
  }
}
