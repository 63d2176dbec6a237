/*
 * Builds the scrolling home feed from one HomeViewModel. HomeScreen collects each section's flow
 * and the session, then lays out titled sections. Each section is wrapped in Loadable, with that
 * section's load function as its retry, so one section can fail and retry without touching the
 * others. The onboarding guide appears only for a signed-in member with no saved onboarding
 * answer, and it saves its outcome in the view model's coroutine scope. Popups are shown one at a
 * time from the head of the model's list. Banner and popup links leave the app through openLink.
 */
package com.telsarel.recovers.feature.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.Banner
import com.telsarel.recovers.core.model.OnboardingOutcome
import com.telsarel.recovers.core.model.Popup
import com.telsarel.recovers.core.model.TestKind
import com.telsarel.recovers.core.model.TestSummary
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.ChoiceChips
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.RowDivider
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.TextAction
import com.telsarel.recovers.designsystem.components.ThemeBar
import com.telsarel.recovers.designsystem.components.Thumbnail
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.di.appViewModel
import com.telsarel.recovers.feature.boards.CommunityRoutes
import com.telsarel.recovers.feature.boards.ExpertsRoutes
import com.telsarel.recovers.feature.boards.StoriesRoutes
import com.telsarel.recovers.feature.experts.ExpertTile
import com.telsarel.recovers.feature.meetups.MeetupCard
import com.telsarel.recovers.feature.meetups.MeetupsRoutes
import com.telsarel.recovers.feature.stories.ContentCards
import com.telsarel.recovers.feature.stories.ContentKind
import com.telsarel.recovers.feature.surveys.SurveyCard
import com.telsarel.recovers.feature.surveys.SurveysRoutes
import com.telsarel.recovers.feature.tests.TestsRoutes
import kotlinx.coroutines.launch

/**
 * Home feed (`home/index`): the first-steps guide for a member who has not answered onboarding,
 * the hero, banners, upcoming meetups, best posts by period, recommended experts, the latest videos
 * and columns, popular tests and surveys, and the first popup not hidden for today.
 */
@Composable
fun HomeScreen(nav: NavHostController) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // remember keyed on context opens the preferences once per context rather than on every
    // recomposition; they are handed to the model, which names the file through
    // HomeViewModel.PREFS.
    val prefs = remember(context) { context.getSharedPreferences(HomeViewModel.PREFS, Context.MODE_PRIVATE) }
    val model: HomeViewModel = appViewModel(key = "home") { HomeViewModel(it, prefs) }
    val banners by model.banners.collectAsStateWithLifecycle()
    val meetups by model.meetups.collectAsStateWithLifecycle()
    val best by model.best.collectAsStateWithLifecycle()
    val period by model.period.collectAsStateWithLifecycle()
    val experts by model.experts.collectAsStateWithLifecycle()
    val videos by model.videos.collectAsStateWithLifecycle()
    val columns by model.columns.collectAsStateWithLifecycle()
    val tests by model.tests.collectAsStateWithLifecycle()
    val surveys by model.surveys.collectAsStateWithLifecycle()
    val popups by model.popups.collectAsStateWithLifecycle()
    // The session decides whether the onboarding guide is shown; only Session.SignedIn carries a
    // member.
    val session by container.session.state.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors

    // verticalScroll on a plain Column composes every section at once, not lazily, with 28dp
    // between sections.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Dimens.screenPadding, vertical = 16.dp)
            .testTag("home"),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        // The guide shows until the member answers it (finish, skip or a first action); visitors
        // have no onboarding to save.
        val me = (session as? Session.SignedIn)?.me
        if (me != null && me.onboarding == null) {
            OnboardingGuide(nav, model)
        }

        Hero(nav)

        // Only value.top is drawn here; the bottom and side banners from the same state are drawn
        // at the end of the column.
        Loadable(banners, onRetry = model::loadBanners) { value ->
            BannerStrip(value.top) { openLink(context, it) }
        }

        HomeSection(
            title = stringResource(R.string.home_meetups_title),
            more = stringResource(R.string.home_meetups_more),
            onMore = { nav.navigate(MeetupsRoutes.INDEX) },
        ) {
            // A failed meetup load shows its own retry, which reruns only loadMeetups.
            Loadable(meetups, onRetry = model::loadMeetups) { items ->
                if (items.isEmpty()) EmptyState(stringResource(R.string.home_meetups_empty))
                else items.forEach { meetup -> MeetupCard(meetup, onOpen = { nav.navigate(MeetupsRoutes.detail(meetup.slug)) }) }
            }
        }

        HomeSection(
            title = stringResource(R.string.home_best_title),
            more = stringResource(R.string.home_best_more),
            onMore = { nav.navigate(CommunityRoutes.list()) },
        ) {
            // Each BestPeriod is paired with its label. remember(model) keeps one PeriodSetter per
            // model, so the callback handed to ChoiceChips stays the same object across
            // recompositions.
            ChoiceChips(
                options = BestPeriod.entries.map { it to BestPeriodLabel(it) },
                selected = period,
                onSelect = remember(model) { PeriodSetter(model) },
            )
            Loadable(best, onRetry = model::loadBest) { posts ->
                if (posts.isEmpty()) {
                    // The empty text follows the selected period through bestEmpty, so an empty
                    // week reads differently from an empty day.
                    EmptyState(stringResource(bestEmpty(period)))
                } else {
                    // Rows open the post; the author name opens the member's posts.
                    SectionCard(padded = false) {
                        // PostListContent returns a content function, which is called at once with
                        // this card's receiver so the rows are laid out inside the card.
                        PostListContent(posts, nav, colors, onAuthor = { userId -> nav.navigate(CommunityRoutes.user(userId)) })(this)
                    }
                }
            }
        }

        HomeSection(
            title = stringResource(R.string.home_experts_title),
            more = stringResource(R.string.home_experts_more),
            onMore = { nav.navigate(ExpertsRoutes.INDEX) },
        ) {
            // Experts are stacked as tiles; each tile opens that expert's profile by userId.
            Loadable(experts, onRetry = model::loadExperts) { items ->
                if (items.isEmpty()) EmptyState(stringResource(R.string.home_experts_empty))
                else items.forEach { expert -> ExpertTile(expert) { nav.navigate(ExpertsRoutes.profile(expert.userId)) } }
            }
        }

        HomeSection(
            title = stringResource(R.string.home_videos_title),
            more = stringResource(R.string.home_videos_more),
            onMore = { nav.navigate(StoriesRoutes.videos()) },
        ) {
            // Videos and columns share ContentCards and differ only in the ContentKind passed.
            Loadable(videos, onRetry = model::loadVideos) { items ->
                if (items.isEmpty()) EmptyState(stringResource(R.string.home_videos_empty))
                else ContentCards(nav, ContentKind.Video, items)
            }
        }

        HomeSection(
            title = stringResource(R.string.home_columns_title),
            more = stringResource(R.string.home_columns_more),
            onMore = { nav.navigate(StoriesRoutes.columns()) },
        ) {
            Loadable(columns, onRetry = model::loadColumns) { items ->
                if (items.isEmpty()) EmptyState(stringResource(R.string.home_columns_empty))
                else ContentCards(nav, ContentKind.Column, items)
            }
        }

        HomeSection(
            title = stringResource(R.string.home_tests_title),
            more = stringResource(R.string.home_tests_more),
            onMore = { nav.navigate(TestsRoutes.list(TestKind.Test)) },
        ) {
            Loadable(tests, onRetry = model::loadTests) { items ->
                if (items.isEmpty()) {
                    EmptyState(stringResource(R.string.home_tests_empty))
                } else {
                    SectionCard(padded = false) {
                        // A divider goes between rows, never above the first, so a single test
                        // shows with no divider.
                        items.forEachIndexed { index, test ->
                            if (index > 0) RowDivider()
                            TestRow(test) { nav.navigate(TestsRoutes.detail(test.id)) }
                        }
                    }
                }
            }
        }

        HomeSection(
            title = stringResource(R.string.home_surveys_title),
            more = stringResource(R.string.home_surveys_more),
            onMore = { nav.navigate(SurveysRoutes.LIST) },
        ) {
            Loadable(surveys, onRetry = model::loadSurveys) { items ->
                if (items.isEmpty()) EmptyState(stringResource(R.string.home_surveys_empty))
                else items.forEach { survey -> SurveyCard(survey) { nav.navigate(SurveysRoutes.detail(survey.id)) } }
            }
        }

        // The lower banners come with the top ones; the retry above covers both.
        (banners as? UiState.Data)?.value?.let { value ->
            BannerStrip(value.bottom + value.side) { openLink(context, it) }
        }
    }

    // One popup at a time: closing it shows the next one still listed.
    popups.firstOrNull()?.let { popup ->
        PopupDialog(
            popup = popup,
            onOpen = { openLink(context, it) },
            onClose = { forToday -> model.closePopup(popup.id, forToday) },
        )
    }
}

/** The empty text for the chosen best-posts period. */
private fun bestEmpty(period: BestPeriod): Int = when (period) {
    // This when has no else branch, so a new BestPeriod fails to compile until it gets its own
    // empty text here.
    BestPeriod.Day -> R.string.home_best_empty_day
    BestPeriod.Week -> R.string.home_best_empty_week
    BestPeriod.Month -> R.string.home_best_empty_month
}

/** A titled home section with a "more" link to the full list. */
@Composable
private fun HomeSection(
    title: String,
    more: String,
    onMore: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = RecoversTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the leftover width, which pushes the more link to the
            // row's end.
            Text(title, style = RecoversType.heading, color = colors.textPrimary, modifier = Modifier.weight(1f))
            TextAction(more, onMore, color = colors.textSoft)
        }
        // Section content sits under the header, 12dp apart, in the caller's own column scope.
        content()
    }
}

/** The welcome card with the two main ways in: a self-check and the community. */
@Composable
private fun Hero(nav: NavHostController) {
    val colors = RecoversTheme.colors
    SectionCard(contentPadding = 20.dp, spacing = 12.dp) {
        Text(stringResource(R.string.home_hero_eyebrow), style = RecoversType.small, color = colors.brand)
        Text(stringResource(R.string.home_hero_title), style = RecoversType.title, color = colors.textPrimary)
        Text(stringResource(R.string.home_hero_description), style = RecoversType.caption, color = colors.textSoft)
        // The main button opens the same test list as the popular-tests section's more link.
        PrimaryButton(
            text = stringResource(R.string.home_hero_tests),
            onClick = { nav.navigate(TestsRoutes.list(TestKind.Test)) },
        )
        SecondaryButton(
            text = stringResource(R.string.home_hero_community),
            onClick = { nav.navigate(CommunityRoutes.list()) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Banner images side by side; a banner with a link opens it. An empty list draws nothing. */
@Composable
private fun BannerStrip(banners: List<Banner>, onOpen: (String) -> Unit) {
    // Returning early avoids an empty LazyRow taking up room; the lower strip is often empty.
    if (banners.isEmpty()) return
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Keying by id keeps each banner's item state tied to that banner when the list changes.
        items(banners, key = { it.id }) { banner ->
            val link = banner.linkUrl
            // The link is copied into a local val so it is smart-cast to non-null inside the click
            // lambda. For example, in a 400dp-wide row with two banners, each is 352dp wide and
            // 176dp tall at aspect ratio 2, and 36dp of the next one shows past the 12dp gap.
            Thumbnail(
                media = banner.imageUrl,
                modifier = Modifier
                    // A single banner takes the full width; more leave the next one peeking in.
                    .fillParentMaxWidth(if (banners.size == 1) 1f else 0.88f)
                    .aspectRatio(2f)
                    .clip(RoundedCornerShape(Dimens.corner))
                    .then(if (link != null) Modifier.clickable { onOpen(link) } else Modifier)
                    .semantics { contentDescription = banner.name },
            )
        }
    }
}

/** One popular test: its colour bar, title and question count. */
@Composable
private fun TestRow(test: TestSummary, onOpen: () -> Unit) {
    val colors = RecoversTheme.colors
    // The row is made clickable before the padding is applied, so the touch area and ripple
    // include the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ThemeBar(test.themeColor)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title is kept to one line and ellipsized, so long titles do not change the row
            // height.
            Text(test.title, style = RecoversType.bodyBold, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(stringResource(R.string.home_tests_questions, test.questionCount), style = RecoversType.small, color = colors.textMuted)
        }
        // The arrow is decorative; the row's texts already describe it for accessibility.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.textMuted)
    }
}

/**
 * The first-steps guide: one [GuideStep] at a time, the [FirstAction]s on the last step. Finishing,
 * skipping or taking a first action saves the onboarding answer.
 */
@Composable
private fun OnboardingGuide(nav: NavHostController, model: HomeViewModel) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    val toast = rememberToast()
    // The text is resolved here because stringResource works only during composition, while the
    // save runs later in a coroutine.
    val saveFailed = stringResource(R.string.home_onboarding_saveFailed)
    // The view model's scope outlives this card, so a save started by a first action still
    // finishes after the navigation away from home.
    val save = { outcome: OnboardingOutcome ->
        model.viewModelScope.launch { OnboardingSaver(container, outcome, toast, saveFailed).save() }
    }
    // rememberSaveable keeps the current step across configuration changes and recreation of saved
    // state.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // index stays within 0..lastIndex: previous appears only when index > 0, and the primary
    // button increments only when the step is not the last.
    val steps = GuideStep.entries
    val step = steps[index]
    val last = index == steps.lastIndex

    SectionCard(modifier = Modifier.testTag("onboarding")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.home_onboarding_label),
                style = RecoversType.small,
                color = colors.brand,
                modifier = Modifier.weight(1f),
            )
            // The progress string gets a 1-based position; for example, index 0 of three steps
            // passes 1 and 3.
            Text(
                stringResource(R.string.home_onboarding_progress, index + 1, steps.size),
                style = RecoversType.small,
                color = colors.textMuted,
            )
            // Skipping is offered on every step and saves Skipped, whichever step is showing.
            TextAction(stringResource(R.string.home_onboarding_skip), { save(OnboardingOutcome.Skipped) }, color = colors.textSoft)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Image(painterResource(step.icon), contentDescription = null, modifier = Modifier.size(64.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(stringResource(step.title), style = RecoversType.heading, color = colors.textPrimary)
                Text(stringResource(step.body), style = RecoversType.caption, color = colors.textSoft)
            }
        }
        // The first actions appear only on the last step, under its text.
        if (last) {
            FirstAction.entries.forEach { action ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Dimens.corner))
                        .clickable {
                            // save only launches a coroutine, so navigation goes ahead at once
                            // without waiting for the result.
                            save(OnboardingOutcome.Completed)
                            nav.navigate(action.route)
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Image(painterResource(action.icon), contentDescription = null, modifier = Modifier.size(40.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(stringResource(action.title), style = RecoversType.bodyBold, color = colors.textPrimary)
                        Text(stringResource(action.body), style = RecoversType.small, color = colors.textMuted)
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.textMuted)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no previous button on the first step, the primary button fills the row; later
            // the two split it equally through weight(1f).
            if (index > 0) {
                SecondaryButton(
                    text = stringResource(R.string.home_onboarding_previous),
                    onClick = { index -= 1 },
                    modifier = Modifier.weight(1f),
                )
            }
            // The first step wins over the last: with a single step, the label reads begin, but a
            // click still saves Completed because last is true.
            PrimaryButton(
                text = stringResource(
                    when {
                        index == 0 -> R.string.home_onboarding_begin
                        last -> R.string.home_onboarding_finish
                        else -> R.string.home_onboarding_next
                    },
                ),
                onClick = { if (last) save(OnboardingOutcome.Completed) else index++ },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** A home popup: its name, HTML body, an optional link, and close / hide-for-today. */
@Composable
private fun PopupDialog(popup: Popup, onOpen: (String) -> Unit, onClose: (forToday: Boolean) -> Unit) {
    // The container supplies apiBase, which HtmlView receives along with the popup body.
    val container = LocalAppContainer.current
    // Dismissing by back or an outside tap counts as a plain close, not hide-for-today.
    Dialog(onDismissRequest = { onClose(false) }) {
        SectionCard(modifier = Modifier.testTag("homePopup"), title = popup.name) {
            HtmlView(popup.bodyHtml, container.apiBase)
            popup.linkUrl?.let { link ->
                PrimaryButton(text = stringResource(R.string.home_popup_open), onClick = { onOpen(link) })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only this action passes true, which asks closePopup to hide the popup for today.
                TextAction(stringResource(R.string.home_popup_hideToday), { onClose(true) })
                // The spacer pushes the close action to the far end of the row.
                Spacer(Modifier.weight(1f))
                TextAction(stringResource(R.string.home_popup_close), { onClose(false) }, bold = true)
            }
        }
    }
}

/** Lets the system choose the app that handles the link's scheme. */
private fun openLink(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
