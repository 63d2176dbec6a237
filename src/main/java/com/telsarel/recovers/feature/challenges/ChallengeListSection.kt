/*
 * Compose UI for the browsable challenge list section and for the signed-in member's own
 * challenges screen. ChallengeListSection gets a ChallengeListViewModel and collects three flows
 * from it: the filter, the paged list state and the loading flag. It renders scope chips, state
 * and sort segments and challenge cards, and each control calls setScope, setState or setSort.
 * MyChallengesScreen builds its view model inside MemberOnly and shows rows through Loadable. The
 * label helpers turn enum values into string resources, and tapping a card or row navigates to
 * ChallengeRoutes.detail with the challenge id.
 */
package com.telsarel.recovers.feature.challenges

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.ChallengeScope
import com.telsarel.recovers.core.model.ChallengeSort
import com.telsarel.recovers.core.model.ChallengeState
import com.telsarel.recovers.core.model.MyChallenge
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Chip
import com.telsarel.recovers.designsystem.components.ChipRow
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.Segments
import com.telsarel.recovers.designsystem.components.TopBar
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.ChallengeRoutes
import com.telsarel.recovers.feature.shared.MemberOnly
import com.telsarel.recovers.feature.shared.PagedResult

/**
 * Resolves a scope's label from resources, which is why it must be composable. The when has no
 * else branch, so adding a ChallengeScope entry stops compilation until a string is mapped here.
 */
@Composable
fun scopeLabel(scope: ChallengeScope): String {
    return stringResource(
        when (scope) {
            ChallengeScope.All -> R.string.challenges_scope_all
            ChallengeScope.Official -> R.string.challenges_scope_official
            ChallengeScope.Member -> R.string.challenges_scope_member
        },
    )
}

/** The open/closed segment's label. */
@Composable
fun ChallengeState.label(): String {
    // Like scopeLabel, the exhaustive when means every ChallengeState entry needs a string.
    // Segments receives this as the ChallengeState::label reference.
    return stringResource(
        when (this) {
            ChallengeState.Open -> R.string.challenges_state_open
            ChallengeState.Closed -> R.string.challenges_state_closed
        },
    )
}

/** The popular/new segment's label. */
@Composable
fun ChallengeSort.label(): String {
    // Every ChallengeSort entry must map to a string for the same reason. Segments receives this
    // as the ChallengeSort::label reference.
    return stringResource(
        when (this) {
            ChallengeSort.Popular -> R.string.challenges_sort_popular
            ChallengeSort.New -> R.string.challenges_sort_new
        },
    )
}

@Composable
internal fun ChallengeListSection(nav: NavHostController) {
    // Read here so the initializer below can capture it.
    val app = LocalAppContainer.current
    // The fixed key returns the same instance within the current ViewModelStoreOwner, so the
    // initializer runs only when that instance is first created.
    val viewModel: ChallengeListViewModel = viewModel(
        key = "challenge-list",
        factory = viewModelFactory { initializer { ChallengeListViewModel(app) } },
    )
    // All three reads recompose this section when their flow emits, and collection follows the
    // lifecycle.
    val filter by viewModel.filter.collectAsStateWithLifecycle()
    val listState by viewModel.list.state.collectAsStateWithLifecycle()
    val loading by viewModel.list.loading.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            stringResource(R.string.challenges_lead),
            modifier = Modifier.padding(horizontal = Dimens.screenPadding),
            color = colors.textSoft,
            style = RecoversType.caption,
        )
        // Navigates by a literal route string rather than through ChallengeRoutes.
        MyChallengesStrip(
            onOpen = { nav.navigate("my/challenges") },
            modifier = Modifier.padding(horizontal = Dimens.screenPadding),
        )
        ChipRow {
            // Builds one chip per entry in declaration order. Because filter.scope holds a single
            // value, exactly one chip shows as selected.
            ChallengeScope.entries.forEach { scope ->
                Chip(
                    text = scopeLabel(scope),
                    selected = filter.scope == scope,
                    onClick = { viewModel.setScope(scope) },
                )
            }
        }
        // SpaceBetween pushes the state segments to the start and the sort segments to the end of
        // the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.screenPadding),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Segments(
                options = ChallengeState.entries,
                value = filter.state,
                label = ChallengeState::label,
                onChange = viewModel::setState,
            )
            Segments(
                options = ChallengeSort.entries,
                value = filter.sort,
                label = ChallengeSort::label,
                onChange = viewModel::setSort,
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = Dimens.screenPadding),
        ) {
            // The empty text follows the state filter. Open gives challenges_emptyOpen, and
            // Closed, the only other entry, gives challenges_emptyClosed.
            PagedResult(
                viewModel.list,
                state = listState,
                dimmed = loading,
                empty = stringResource(
                    if (filter.state == ChallengeState.Open) R.string.challenges_emptyOpen
                    else R.string.challenges_emptyClosed,
                ),
            ) { challenges ->
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each card opens the detail route built from its own challenge id.
                    challenges.forEach { challenge ->
                        ChallengeCard(
                            challenge = challenge,
                            onOpen = { nav.navigate(ChallengeRoutes.detail(challenge.id)) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun MyChallengesScreen(nav: NavHostController) {
    val colors = RecoversTheme.colors
    // The test tag lets UI tests find this screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("myChallenges"),
    ) {
        // Back pops this destination rather than navigating to a fixed route.
        TopBar(
            title = stringResource(R.string.challenges_mine_title),
            onBack = { nav.popBackStack() },
        )
        // The view model is requested inside MemberOnly's content, so it is created only when that
        // block is composed.
        MemberOnly {
            val app = LocalAppContainer.current
            val viewModel: MyChallengesViewModel = viewModel(
                key = "my-challenges",
                factory = viewModelFactory { initializer { MyChallengesViewModel(app) } },
            )
            val state by viewModel.state.collectAsStateWithLifecycle()
            // verticalScroll comes before padding, so the padding sits inside the scrolled area
            // and moves with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(Dimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    text = stringResource(R.string.challenges_mine_description),
                    color = colors.textSoft,
                    style = RecoversType.caption,
                )
                // A failed load offers retry through load. A loaded but empty list
                // shows a message rather than a blank area.
                Loadable(state, onRetry = viewModel::load) { challenges ->
                    if (challenges.isEmpty()) {
                        Text(
                            stringResource(R.string.challenges_mine_empty),
                            color = colors.textSoft,
                        )
                    } else {
                        // Rows navigate using the wrapped challenge's id, not an id on MyChallenge
                        // itself.
                        challenges.forEach { item ->
                            MyChallengeRow(
                                challenge = item,
                                onClick = { nav.navigate(ChallengeRoutes.detail(item.challenge.id)) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MyChallengeRow(challenge: MyChallenge, onClick: () -> Unit) {
    val colors = RecoversTheme.colors
    // Read once and reused by the badge choice and the summary below.
    val progress = challenge.progress
    // Clipping comes before border, background and clickable, so the fill and the click area keep
    // the rounded corners. Padding comes last, so the padded space is still clickable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.corner))
            .border(1.dp, colors.border, RoundedCornerShape(Dimens.corner))
            .background(colors.surface)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OriginBadge(challenge.challenge.official)
            // The first true branch wins. If todayDone is true, the done pill shows even when
            // recordsToday would also be true. The waiting pill shows only when today is not done
            // but recordsToday returns true for the challenge's durationDays. Otherwise no pill
            // appears beside the badge.
            when {
                progress.todayDone -> Pill(
                    text = stringResource(R.string.challenges_todayDone),
                    containerColor = colors.hope.copy(alpha = 0.12f),
                    contentColor = colors.hope,
                )
                progress.recordsToday(challenge.challenge.durationDays) -> Pill(
                    text = stringResource(R.string.challenges_todayWaiting),
                    containerColor = colors.brandSoft,
                    contentColor = colors.brandStrong,
                )
                else -> Unit
            }
        }
        Text(
            text = challenge.challenge.title,
            color = colors.textPrimary,
            style = RecoversType.bodyBold,
        )
        // Passes durationDays alongside the progress, the same value given to recordsToday above.
        ProgressSummary(progress, challenge.challenge.durationDays)
    }
}
