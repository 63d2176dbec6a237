package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.TestResultSummary
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.di.LocalAppContainer

/** "마이 > 설문 응답" 화면 내용: 설명 문구, 빈 상태 문구와 함께 응답 목록을
 * 페이지 단위로 보여준다(뷰모델 키 `my-survey-results`). */
@Composable
fun ColumnScope.MySurveyResultsContent(nav: NavHostController, it: Me) {
    val container = LocalAppContainer.current
    // The key keeps this instance apart from other MyListViewModel<TestResultSummary> lists in the
    // same store. The factory runs only when no instance exists under that key.
    val viewModel = viewModel<MyListViewModel<TestResultSummary>>(key = "my-survey-results") {
        // Surveys reuse the test-results fetch; only the "me_surveys" argument differs from the
        // tests list.
        MyListViewModel(container, "me_surveys") { appContainer, params ->
            fetchMyTestResults(appContainer, params)
        }
    }
    // Read once here so every row gets the same colors value.
    val colors = RecoversTheme.colors
    MyPagedList(
        viewModel = viewModel,
        title = stringResource(R.string.me_surveys_description),
        emptyMessage = stringResource(R.string.me_surveys_empty),
        content = { SurveyButtonContent(nav = nav) },
        item = { result ->
            SurveyItemContent(nav = nav, scope = this, colors = colors)(result)
        },
    )
}
