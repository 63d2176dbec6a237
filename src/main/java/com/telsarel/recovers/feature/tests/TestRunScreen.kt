/*
 * Runs one test as a flow of steps. A start screen comes first, then one question at a time.
 * TestRunScreen gets a view model keyed by the test id and collects two flows from it: the test
 * detail as a UiState and the run state. Loadable shows loading or error states and hands the
 * loaded detail, together with the current step, model, nav controller and run state, to
 * TestRunDetailContent. A null step stands for the start screen, as both back paths show by going
 * from step 0 to null. Question and AnswerButton send every choice and step change back to the
 * model. Once the run gets a result id, the screen navigates to the result.
 */
package com.telsarel.recovers.feature.tests

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.TestDetail
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.NoteTone
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.SubScreen
import com.telsarel.recovers.designsystem.components.ThemeStripe
import com.telsarel.recovers.designsystem.components.Thumbnail
import com.telsarel.recovers.di.LocalAppContainer

/**
 * Take a test: a start screen, one question at a time, then the result.
 * Tapping an answer picks it; the next button enables once it is picked.
 */
@Composable
fun TestRunScreen(nav: NavHostController, id: String) {
    val container = LocalAppContainer.current
    // The key "test-$id" gives each test id its own instance in the view model store, so test "42"
    // and test "43" never share answers. The factory passes the app container and id to the
    // constructor.
    val model: TestRunViewModel = viewModel(
        key = "test-$id",
        factory = viewModelFactory { initializer { TestRunViewModel(container, id) } },
    )
    val test by model.test.collectAsStateWithLifecycle()
    // The State object is handed whole to TestRunDetailContent, while the delegated run below
    // reads its current value here.
    val runState = model.run.collectAsStateWithLifecycle()
    val run by runState

    val scroll = rememberScrollState()

    // Keyed on resultId, so this runs again only when the id changes; while it is null nothing
    // happens.
    LaunchedEffect(run.resultId) {
        // Replace this run screen, and the detail one beneath it, with the result.
        run.resultId?.let { resultId ->
            nav.navigate(TestsRoutes.result(resultId)) {
                // Popping up to and including the detail route means back from the result returns
                // to whatever sat below the detail screen.
                popUpTo("tests/detail/{id}") { inclusive = true }
            }
        }
    }

    // Each new step opens scrolled to the top.
    LaunchedEffect(run.step) { scroll.scrollTo(0) }

    // Inside a test, back steps to the previous question (or the start screen) rather than leaving.
    val step = run.step
    // Enabled only while a question is shown. On the start screen step is null, so system back
    // falls through to the normal pop.
    BackHandler(enabled = step != null) {
        // Step 0 goes back to the start screen (null) and step 3 goes to 2. The safe call is
        // needed only because step is typed nullable.
        model.goTo(if (step == 0) null else step?.minus(1))
    }

    // Set only once the detail has loaded, so while loading or after an error the title is null.
    val title = (test as? UiState.Data<TestDetail>)?.value?.title
    SubScreen(title = title, onBack = { nav.popBackStack() }) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = Dimens.screenPadding)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Loadable(
                state = test,
                onRetry = TestRunLoadReference(model),
            ) { detail ->
                TestRunDetailContent(step, model, nav, runState)(detail)
            }
        }
    }
}

/**
 * The start card. Picture and stripe go on top, then category, title and hashtags, then the start
 * and back-to-list actions.
 */
@Composable
internal fun Intro(detail: TestDetail, onStart: () -> Unit, onBackToList: () -> Unit) {
    val colors = RecoversTheme.colors
    SectionCard {
        Column {
            ThemeStripe(detail.themeColor, 6)
            // A 7:3 box, so a 350dp-wide card gets a 150dp-tall image.
            Thumbnail(
                media = detail.thumbnailUrl,
                vector = Icons.Filled.Check,
                modifier = Modifier.fillMaxWidth().aspectRatio(7f / 3f),
            )
        }
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The category line is dropped entirely when the test has none.
                detail.category?.let {
                    Text(
                        text = it.name,
                        style = RecoversType.caption,
                        color = colors.textSoft,
                    )
                }
                Text(
                    text = detail.title,
                    style = RecoversType.title,
                    color = colors.textPrimary,
                )
                // The FlowRow is skipped when there are no hashtags, so no empty row takes up
                // spacing.
                if (detail.hashtags.isNotEmpty()) {
                    @OptIn(ExperimentalLayoutApi::class)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        with(TestRunIntroHashtags(detail, colors)) { invoke() }
                    }
                }
            }

            // With no questions there is no start button, so a test without questions can never be
            // started.
            if (detail.questions.isEmpty()) {
                EmptyState(message = stringResource(R.string.tests_run_noQuestions))
            } else {
                // The question count fills the format argument of the intro string.
                Text(
                    text = stringResource(R.string.tests_run_intro, detail.questions.size),
                    style = RecoversType.body,
                    color = colors.textSoft,
                )
                Note(
                    text = stringResource(R.string.tests_run_disclaimer),
                    tone = NoteTone.Muted,
                )
                PrimaryButton(
                    text = stringResource(R.string.tests_run_start),
                    onClick = onStart,
                    modifier = Modifier.testTag("testStart"),
                )
                SecondaryButton(
                    text = stringResource(R.string.tests_run_backToList),
                    onClick = onBackToList,
                )
            }
        }
    }
}

/**
 * One question step. The index must be a valid position in detail.questions, and the same index is
 * used into the sheet's choices.
 */
@Composable
internal fun Question(
    detail: TestDetail,
    index: Int,
    run: TestRunViewModel.Run,
    model: TestRunViewModel,
) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    val total = detail.questions.size
    val question = detail.questions[index]
    // Null while this question is unanswered, otherwise the zero-based index of the chosen answer.
    val chosen = run.sheet.choices[index]
    // A one-question test has index 0 as both first and last, so it shows Previous and Submit.
    val isLast = index == total - 1
    // Progress follows the number of answered questions rather than the position, so stepping back
    // to an earlier question does not shrink the bar.
    val percent = AnswerSheet.progressPercent(run.sheet.answeredCount, total)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = detail.title,
                style = RecoversType.caption,
                color = colors.textSoft,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = stringResource(R.string.tests_run_progress, index + 1, total),
                style = RecoversType.caption,
                color = colors.textMuted,
            )
        }
        // The percentage is turned into a 0..1 fraction, so 40 becomes 0.4.
        ProgressBar(fraction = percent / 100f)
    }

    SectionCard {
        Text(
            text = stringResource(R.string.tests_run_question, index + 1),
            style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
            color = colors.brand,
        )
        Text(
            text = question.question,
            style = RecoversType.heading,
            color = colors.textPrimary,
        )
        // Extra HTML content is shown only when the question has any. apiBase is passed along with
        // it.
        if (question.contentHtml.isNotEmpty()) {
            HtmlView(html = question.contentHtml, apiBase = container.apiBase)
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Buttons show 1-based numbers, but choose gets the zero-based ax, plus isLast so the
            // model knows whether this is the final question.
            question.answers.forEachIndexed { ax, answer ->
                AnswerButton(
                    number = ax + 1,
                    label = answer,
                    selected = chosen == ax,
                    onClick = { model.choose(index, ax, isLast) },
                )
            }
        }
    }

    // Shown after a failed submit. The user stays on the last question and can press submit again.
    if (run.failed) {
        Note(text = stringResource(R.string.tests_run_submitFailed), tone = NoteTone.Error)
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryButton(
            text = stringResource(R.string.tests_run_previous),
            onClick = { model.goTo(if (index == 0) null else index - 1) },
            modifier = Modifier.weight(1f),
        )
        // The last question swaps Next for Submit. The label and spinner follow run.submitting.
        if (isLast) {
            PrimaryButton(
                text = stringResource(
                    if (run.submitting) R.string.tests_run_submitting else R.string.tests_run_submit,
                ),
                onClick = model::submit,
                enabled = run.sheet.complete() != null,
                loading = run.submitting,
                modifier = Modifier.weight(1f).testTag("testSubmit"),
            )
        } else {
            // Next stays disabled until this question has an answer, so no question can be skipped
            // forward.
            SecondaryButton(
                text = stringResource(R.string.tests_run_next),
                onClick = { model.goTo(index + 1) },
                enabled = chosen != null,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
internal fun AnswerButton(number: Int, label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = RecoversTheme.colors
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(Dimens.corner),
        color = if (selected) colors.brandSoft else colors.background,
        border = BorderStroke(1.dp, if (selected) colors.brand else colors.border),
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("answer"),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A 26dp circle holds the answer number and takes the brand colour when selected.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(if (selected) colors.brand else colors.muted),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = number.toString(),
                    style = RecoversType.small,
                    color = if (selected) colors.onBrand else colors.textMuted,
                )
            }
            // The weight lets the label take the rest of the row and wrap, rather than pushing the
            // badge out.
            Text(
                text = label,
                style = if (selected) RecoversType.bodyBold else RecoversType.body,
                color = if (selected) colors.brandStrong else colors.textPrimary,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** A thin linear progress indicator in the brand colour. */
@Composable
fun ProgressBar(fraction: Float, heightDp: Int = 8) {
    // The track fills the full width, and the brand bar on top takes the given fraction of it, so
    // 0.25 fills a quarter.
    val colors = RecoversTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heightDp.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(colors.muted),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .height(heightDp.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(colors.brand),
        )
    }
}
