/*
 * Shows the meetups list screen. It gets a MeetupListViewModel built from the app container and
 * collects its filter, list state and loading flows while the lifecycle is active. The scope
 * segments and kind chips call the view model's setters. The resulting list state drives
 * PagedResult, which shows the cards or an empty message chosen by scope. Tapping a card navigates
 * to that meetup's detail route by its slug.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.MeetupKind
import com.telsarel.recovers.core.model.MeetupScope
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.components.Chip
import com.telsarel.recovers.designsystem.components.ChipRow
import com.telsarel.recovers.designsystem.components.PageHeader
import com.telsarel.recovers.designsystem.components.Segments
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.PagedResult

/**
 * Meetups list — Upcoming/Past segments, All/per-kind chips and a paged list of meetup cards.
 */
@Composable
fun MeetupListScreen(nav: NavHostController) {
    val container = LocalAppContainer.current
    // The factory captures the container read from composition. viewModel() runs the initializer
    // only when no instance exists yet for this owner, so recompositions reuse the same view
    // model.
    val vm: MeetupListViewModel = viewModel(
        factory = InitializerViewModelFactoryBuilder().apply {
            initializer { MeetupListViewModel(container) }
        }.build(),
    )
    val filterState by vm.filter.collectAsStateWithLifecycle()
    val listState by vm.list.state.collectAsStateWithLifecycle()
    val isLoading by vm.list.loading.collectAsStateWithLifecycle()
    val scroll = rememberScrollState()
    // The page is null unless the state is UiState.Data. A switch to or from null also changes the
    // effect key, so the effect restarts and scrolls to the top then too.
    val page = (listState as? UiState.Data)?.value?.meta?.page
    // Scroll back to the top whenever the page changes.
    LaunchedEffect(page) { scroll.animateScrollTo(0) }

    // Because padding comes after verticalScroll, the vertical padding sits inside the scrolled
    // content and scrolls away with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(vertical = 16.dp)
            .testTag("meetupList"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PageHeader(
            title = stringResource(R.string.meetups_title),
            description = stringResource(R.string.meetups_description),
            modifier = Modifier.padding(horizontal = Dimens.screenPadding),
        )
        Segments(
            options = MeetupScope.entries,
            value = filterState.scope,
            label = { stringResource(if (it == MeetupScope.Upcoming) R.string.meetups_scope_upcoming else R.string.meetups_scope_past) },
            onChange = vm::setScope,
            modifier = Modifier.padding(horizontal = Dimens.screenPadding),
        )
        ChipRow {
            // The All chip is selected exactly when the kind filter is null, and tapping it sets
            // the kind back to null.
            Chip(stringResource(R.string.common_all), selected = filterState.kind == null, onClick = { vm.setKind(null) })
            MeetupKind.entries.forEach { k ->
                Chip(kindLabel(k), selected = filterState.kind == k, onClick = { vm.setKind(k) })
            }
        }
        Column(Modifier.padding(horizontal = Dimens.screenPadding)) {
            // Any scope other than Upcoming uses the past empty message.
            PagedResult(
                vm.list, listState, isLoading,
                stringResource(if (filterState.scope == MeetupScope.Upcoming) R.string.meetups_list_empty else R.string.meetups_list_emptyPast),
            ) { items ->
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Each card's navigation lambda captures its own meetup, so a tap opens the
                    // detail route built from that meetup's slug.
                    items.forEach { m -> MeetupCard(m, onOpen = { nav.navigate(MeetupsRoutes.detail(m.slug)) }) }
                }
            }
        }
    }
}
