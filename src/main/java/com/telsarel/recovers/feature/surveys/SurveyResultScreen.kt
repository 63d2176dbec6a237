/*
 * Shows the stored result of one survey response. A view model keyed by the id loads it and
 * exposes a UiState flow, and Loadable unwraps that flow into one of three views: sign-in
 * required, missing, or found. The screen also watches the session, and when sign-in status flips
 * it reloads if the last data asked for sign-in. The found view shows the survey title, the day it
 * was taken, the matched label with optional HTML, and a retake button that opens the survey's
 * detail route.
 */
package com.telsarel.recovers.feature.surveys

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController

import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.ScrollingSubScreen
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.SignInPrompt

/**
 * 설문 결과 화면. 헤더는 screen title `surveys_result_title` 로 내리고, 본문만 데이터 상태별로:
 *
 *  - Found: 설문 제목 + 응답 시각, 매칭된 결과 라벨/상세 HTML, 재응답 버튼(→ 상세)
 *  - Missing: 결과를 찾지 못했다는 안내 + 설문 목록으로 돌아가는 버튼
 *  - SignInRequired: 로그인 프롬프트(로그인 후 재조회)
 */
@Composable
fun SurveyResultScreen(nav: NavHostController, id: String) {
    // The container is read once from the composition local, then used for the view model factory,
    // the session flow and the HTML view's apiBase.
    val container = LocalAppContainer.current
    val viewModel: SurveyResultViewModel = viewModel(
        // The id is navigation data: key it so visiting another result never reuses this one.
        key = "survey-result-$id",
        factory = viewModelFactory { initializer { SurveyResultViewModel(container, id) } },
    )
    // Both flows are collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED, and the last value is kept for recomposition.
    val state by viewModel.result.collectAsStateWithLifecycle()
    val session by container.session.state.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors

    // 로그인 상태가 바뀌면, SignInRequired 로 남아 있던 결과를 다시 조회한다.
    val signedIn = session is Session.SignedIn
    // The effect is keyed on the Boolean rather than the Session object, so only a change between
    // signed in and not signed in restarts it. It also runs once on first composition. For
    // example, if the user signs in while the prompt is showing, signedIn goes from false to true,
    // the effect restarts, sees SignInRequired and calls load().
    LaunchedEffect(signedIn) {
        // The safe cast makes loading and error states compare as null, so only a loaded
        // SignInRequired value triggers a reload, and a Found or Missing result is never refetched
        // here.
        if ((state as? UiState.Data)?.value == SurveyResultView.SignInRequired) {
            viewModel.load()
        }
    }

    ScrollingSubScreen(
        title = stringResource(R.string.surveys_result_title),
        onBack = { nav.popBackStack() },
    ) {
        // Retry from Loadable and the sign-in reload both go through viewModel.load, so any change
        // to loading behaviour affects both paths.
        Loadable(
            state = state,
            onRetry = viewModel::load,
        ) { view ->
            when (view) {
                SurveyResultView.SignInRequired ->
                    SignInPrompt(message = stringResource(R.string.surveys_result_signInRequired))

                SurveyResultView.Missing ->
                    SectionCard {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 32.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.surveys_result_notFound),
                                style = RecoversType.heading,
                                color = colors.textPrimary,
                            )
                            Text(
                                text = stringResource(R.string.surveys_result_notFoundBody),
                                style = RecoversType.caption,
                                color = colors.textMuted,
                                textAlign = TextAlign.Center,
                            )
                            // Unlike the top bar's onBack, which pops one entry, this button calls
                            // the nav extension backToSurveyList.
                            PrimaryButton(
                                text = stringResource(R.string.surveys_result_toSurveys),
                                onClick = { nav.backToSurveyList() },
                            )
                        }
                    }

                is SurveyResultView.Found -> {
                    val result = view.result
                    SectionCard {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                text = result.survey.title,
                                style = RecoversType.caption,
                                color = colors.textSoft,
                            )
                            // KoreanDate.day formats createdAt, and the result fills the
                            // placeholder in the surveys_result_takenAt string resource.
                            Text(
                                text = stringResource(
                                    R.string.surveys_result_takenAt,
                                    KoreanDate.day(result.createdAt),
                                ),
                                style = RecoversType.small,
                                color = colors.textMuted,
                            )
                        }
                        val matched = result.result
                        // A Found response can still carry a null matched result. In that case the
                        // card shows EmptyState under the title and date, and the retake button
                        // below is still offered.
                        if (matched != null) {
                            Text(
                                text = matched.label,
                                style = RecoversType.title,
                                color = colors.brandStrong,
                            )
                            // 본문이 없으면 HtmlView 를 생략 — body 없는 매칭이 패널을 빈
                            // 채로 남기지 않게.
                            if (matched.contentHtml.isNotEmpty()) {
                                HtmlView(
                                    html = matched.contentHtml,
                                    apiBase = container.apiBase,
                                )
                            }
                        } else {
                            // 매칭된 결과가 없는 응답.
                            EmptyState(message = stringResource(R.string.surveys_result_resultGone))
                        }
                    }
                    // The retake button sits outside the SectionCard and appears for every Found
                    // view, whether or not a result matched. It navigates forward to the detail
                    // route built from the survey id, which pushes a new entry rather than popping
                    // this screen.
                    SecondaryButton(
                        text = stringResource(R.string.surveys_result_retake),
                        onClick = { nav.navigate(SurveysRoutes.detail(result.survey.id)) },
                    )
                }
            }
        }
    }
}
