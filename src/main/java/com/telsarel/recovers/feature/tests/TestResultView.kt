package com.telsarel.recovers.feature.tests

import com.telsarel.recovers.core.model.TestResult

/** The two ways the screen renders once data has loaded. */
sealed interface TestResultView {
  /**
   * No result exists for this id, signalled by a 404 response.
   */
  data object Missing : TestResultView

  data class Found(val result: TestResult) : TestResultView
}
