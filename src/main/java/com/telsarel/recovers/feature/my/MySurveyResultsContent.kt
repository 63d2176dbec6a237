package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.SurveyResult
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.di.LocalAppContainer

/** "마이 > 설문 응답" 화면 내용: 설명 문구, 빈 상태 문구와 함께 응답 목록을
 * 페이지 단위로 보여준다(뷰모델 키 `my-survey-results`). */
@Composable
fun ColumnScope.MySurveyResultsContent(nav: NavHostController, me: Me) {
    val container = LocalAppContainer.current
    // The key keeps this instance apart from other MyListViewModel lists in the
    // same store. The initializer runs only when no instance exists under that key.
    val viewModel = viewModel<MyListViewModel<SurveyResult>>(
        key = "my-survey-results",
        initializer = SurveyResultsInitializer(container),
    )
    // Read once here so every row gets the same colors value.
    val colors = RecoversTheme.colors
    MyPagedList(
        vm = viewModel,
        description = stringResource(R.string.me_surveys_description),
        empty = stringResource(R.string.me_surveys_empty),
        emptyContent = { ToSurveysButton(nav = nav)() },
        row = { result ->
            SurveyResultListRow(nav = nav, scope = this, colors = colors)(result)
        },
    )
}
