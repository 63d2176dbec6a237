/*
 * Runs one survey on a single screen driven by SurveyRunViewModel. The model exposes the loaded
 * survey and a Run state holding the current walk, the submit flags and the result id. With no
 * walk the intro is shown. Once a walk starts, its SurveyWalk.Position picks between a question,
 * the submit stage and a broken-walk message. Answers, back and retry all call model methods, and
 * the screen changes only through the collected run state. A result id triggers navigation to the
 * result screen, and the system back button is taken over while a walk exists.
 */
package com.telsarel.recovers.feature.surveys

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.SurveyDetail
import com.telsarel.recovers.core.model.SurveyNode
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.LoadingBox
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.NoteTone
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.ScrollingSubScreen
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.Thumbnail
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.tests.AnswerButton
import com.telsarel.recovers.feature.tests.ProgressBar

/**
 * Take a survey: an intro with start, then one question of the walk at a time. Reaching a result
 * submits the answers and opens the result screen.
 */
@Composable
fun SurveyRunScreen(nav: NavHostController, id: String) {
    // The container feeds the model's factory and the session flow below.
    val container = LocalAppContainer.current
    // Keyed by survey id, so another survey opened from the same owner gets its own walk.
    val viewModel: SurveyRunViewModel = viewModel(
        key = "survey-run-$id",
        factory = viewModelFactory { initializer { SurveyRunViewModel(container, id) } },
    )
    // The survey state drives Loadable and the screen title; the run state drives everything
    // inside the loaded body.
    val survey by viewModel.survey.collectAsStateWithLifecycle()
    val run by viewModel.run.collectAsStateWithLifecycle()
    // The session matters only at the submit stage, where it picks the sign-in note.
    val session by container.session.state.collectAsStateWithLifecycle()

    // Once the result exists, the run screen is replaced by it, so back from the result skips the
    // finished walk.
    LaunchedEffect(run.resultId) {
        // A null resultId does nothing. Because the effect is keyed on the id, each new id
        // navigates once, and recompositions with the same id do not navigate again.
        run.resultId?.let { resultId ->
            nav.navigate(SurveysRoutes.result(resultId)) {
                // Popping inclusively up to the most recent DETAIL entry removes that detail entry
                // and everything above it, including this screen, before the result is pushed.
                popUpTo(SurveysRoutes.DETAIL) { inclusive = true }
            }
        }
    }

    // Inside a walk, back drops the last answer (or the walk itself) rather than leaving.
    BackHandler(enabled = run.walk != null) { viewModel.back() }

    // The title stays null until the survey is Data, so it is blank while loading or after an
    // error.
    val title = (survey as? UiState.Data<SurveyDetail>)?.value?.title
    ScrollingSubScreen(title = title, onBack = { nav.popBackStack() }) {
        // Loadable handles loading and errors, with load as the retry. The lambda runs only with a
        // loaded detail.
        Loadable(state = survey, onRetry = viewModel::load) { detail ->
            val walk = run.walk
            // A null walk means not started, or backed out of the first question. start receives
            // the loaded detail.
            if (walk == null) {
                SurveyIntro(
                    detail = detail,
                    onStart = { viewModel.start(detail) },
                    onBackToList = { nav.backToSurveyList() },
                )
            } else {
                // total is recomputed from the walk's root on every recomposition; step comes from
                // the current position.
                when (val position = walk.position) {
                    is SurveyWalk.Position.Question -> SurveyQuestion(
                        node = position.node,
                        step = position.step,
                        total = SurveyWalk.deepestQuestionCount(walk.root),
                        onChoose = viewModel::choose,
                        onPrevious = viewModel::back,
                    )
                    is SurveyWalk.Position.Result -> SurveySubmit(
                        run = run,
                        signedIn = session is Session.SignedIn,
                        onRetry = viewModel::submit,
                        onPrevious = viewModel::back,
                    )
                    // A broken position offers two ways out: step back through the walk, or leave
                    // for the survey list.
                    SurveyWalk.Position.Invalid -> {
                        EmptyState(message = stringResource(R.string.surveys_run_broken))
                        SecondaryButton(text = stringResource(R.string.surveys_run_previous), onClick = viewModel::back)
                        SecondaryButton(text = stringResource(R.string.surveys_run_backToList), onClick = { nav.backToSurveyList() })
                    }
                }
            }
        }
    }
}

/** The survey's card with its lead, a start button and a way back to the list. */
@Composable
private fun SurveyIntro(detail: SurveyDetail, onStart: () -> Unit, onBackToList: () -> Unit) {
    // Colors are read once for the category, title and lead texts.
    val colors = RecoversTheme.colors
    // The card is unpadded so the thumbnail spans its full width. The text column below adds its
    // own 16dp padding.
    SectionCard(padded = false) {
        // At a 7:3 ratio, a 350dp-wide card gets a 150dp-high image.
        Thumbnail(
            media = detail.thumbnailUrl,
            modifier = Modifier.fillMaxWidth().aspectRatio(7f / 3f),
            vector = Icons.Filled.Edit,
        )
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A survey without a category shows no caption line above the title.
                detail.category?.let { Text(it.name, style = RecoversType.caption, color = colors.textSoft) }
                Text(detail.title, style = RecoversType.title, color = colors.textPrimary)
            }
            Text(stringResource(R.string.surveys_run_intro), style = RecoversType.body, color = colors.textSoft)
            PrimaryButton(text = stringResource(R.string.surveys_run_start), onClick = onStart)
            SecondaryButton(text = stringResource(R.string.surveys_run_backToList), onClick = onBackToList)
        }
    }
}

/** One question of the walk: progress, the question with its content and its answers. */
@Composable
private fun SurveyQuestion(
    node: SurveyNode,
    step: Int,
    total: Int,
    onChoose: (String) -> Unit,
    onPrevious: () -> Unit,
) {
    // The container is needed for apiBase, which HtmlView receives with the question's content.
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    // The header row puts the node label, cut to one line, beside the step counter.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = node.label,
                style = RecoversType.caption,
                color = colors.textSoft,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With step 3 and total 4, the bar is at 0.75. A step past total is held at 1, and a
            // total of 0 gives 0 instead of dividing by zero.
            Text(stringResource(R.string.surveys_run_step, step, total), style = RecoversType.caption, color = colors.textMuted)
        }
        // Walks can end early, so the bar measures against the longest possible walk.
        ProgressBar(fraction = if (total > 0) (step.toFloat() / total).coerceIn(0f, 1f) else 0f)
    }

    // The card shows the label again as a heading, then any content, then the answers.
    SectionCard {
        Text(node.label, style = RecoversType.heading, color = colors.textPrimary)
        // An empty content string skips HtmlView entirely.
        if (node.contentHtml.isNotEmpty()) {
            HtmlView(html = node.contentHtml, apiBase = container.apiBase)
        }
        // Answers are numbered from 1, and choosing one passes its key, not its label, to the
        // model.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Choosing moves straight on, so no answer is shown as selected.
            SurveyWalk.answersOf(node).forEachIndexed { index, answer ->
                AnswerButton(number = index + 1, label = answer.label, selected = false, onClick = { onChoose(answer.key) })
            }
        }
    }

    // On the first question this returns to the intro.
    SecondaryButton(text = stringResource(R.string.surveys_run_previous), onClick = onPrevious)
}

/** The walk reached a result: submitting, a failed submit, or a sign-in the submit is waiting for. */
@Composable
private fun SurveySubmit(
    run: SurveyRunViewModel.Run,
    signedIn: Boolean,
    onRetry: () -> Unit,
    onPrevious: () -> Unit,
) {
    // While submitting, or once a result id exists and the navigation effect is about to replace
    // the screen, only a loading state is shown. This leaves no buttons in between.
    if (run.submitting || run.resultId != null) {
        LoadingBox()
        Note(text = stringResource(R.string.surveys_run_submitting))
        return
    }
    // A failed submit takes precedence over the sign-in note. If neither applies, no note is
    // shown, but both buttons still appear.
    if (run.failed) {
        Note(text = stringResource(R.string.surveys_run_submitFailed), tone = NoteTone.Error)
    } else if (!signedIn) {
        // submit() asked for sign-in and sent nothing; retry sends the same answers once signed in.
        Note(text = stringResource(R.string.surveys_run_signInRequired), tone = NoteTone.Brand)
    }
    // Retry calls submit again with the walk as it stands.
    PrimaryButton(text = stringResource(R.string.surveys_run_retry), onClick = onRetry)
    // Previous steps back from the result position into the walk.
    SecondaryButton(text = stringResource(R.string.surveys_run_previous), onClick = onPrevious)
}
