package com.telsarel.recovers.feature.surveys

import com.telsarel.recovers.core.model.SurveyResult

/** Loaded result state: the [Found.result], [Missing] when it is not found or not viewable, or sign-in [SignInRequired]. */
sealed interface SurveyResultView {
    data class Found(val result: SurveyResult) : SurveyResultView
    /**
     * Covers both 403 and 404, so the screen cannot tell them apart.
     */
    data object Missing : SurveyResultView
    data object SignInRequired : SurveyResultView
}
