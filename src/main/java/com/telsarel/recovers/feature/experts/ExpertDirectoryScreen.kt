/*
 * Composable expert directory screen that gets its view model from the app container, follows its
 * flows (which stop collecting while the lifecycle is below started) and redraws from them. The
 * job tabs and search box send changes to the view model, which feeds back through the filter and
 * list flows. Tapping a tile opens that expert's profile.
 */
package com.telsarel.recovers.feature.experts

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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.NamedRef
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.components.ErrorRetry
import com.telsarel.recovers.designsystem.components.LoadingBox
import com.telsarel.recovers.designsystem.components.PageHeader
import com.telsarel.recovers.designsystem.components.SearchBox
import com.telsarel.recovers.designsystem.components.UnderlineTabs
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.ExpertsRoutes
import com.telsarel.recovers.feature.shared.PagedResult

/**
 * Expert directory: job tabs, search and a paged list of experts.
 */
@Composable
fun ExpertDirectoryScreen(nav: NavHostController) {
    val app = LocalAppContainer.current
    // The factory runs only when no view model of this type is stored yet, so later recompositions
    // reuse the same instance and its state.
    val vm: ExpertDirectoryViewModel = viewModel(factory = viewModelFactory {
        initializer { ExpertDirectoryViewModel(app) }
    })
    val filter by vm.filter.collectAsStateWithLifecycle()
    val jobs by vm.jobs.collectAsStateWithLifecycle()
    val list by vm.list.state.collectAsStateWithLifecycle()
    val loading by vm.list.loading.collectAsStateWithLifecycle()

    // Scroll the page back to the top whenever the page number changes.
    val scroll = rememberScrollState()
    // The page is null unless the list holds data, so a change to loading or error also changes
    // the key and scrolls to the top.
    val page = (list as? UiState.Data)?.value?.meta?.page
    LaunchedEffect(page) { scroll.animateScrollTo(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PageHeader(
            title = stringResource(R.string.experts_title),
            description = stringResource(R.string.experts_description),
            modifier = Modifier.padding(horizontal = Dimens.screenPadding),
        )

        // Each job load state has its own view, and the error view can retry loading the jobs.
        when (val j = jobs) {
            UiState.Loading -> LoadingBox()
            is UiState.Error -> ErrorRetry(j.message, onRetry = vm::loadJobs)
            is UiState.Data -> {
                val allJobs = stringResource(R.string.experts_allJobs)
                // A leading null stands for the all-jobs tab, which the label lambda names with
                // the allJobs string.
                val items = listOf<NamedRef?>(null) + j.value
                // With jobs A (id 3) and B (id 5), a filter jobId of 5 selects B, while a null or
                // unknown id finds no match and selects the null tab; choosing that tab calls
                // setJob with null.
                UnderlineTabs(
                    options = items,
                    value = j.value.firstOrNull { it.id == filter.jobId },
                    label = { it?.name ?: allJobs },
                    onChange = { vm.setJob(it?.id) },
                )
            }
        }

        Column(
            modifier = Modifier.padding(horizontal = Dimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SearchBox(
                value = filter.q,
                onSearch = { vm.setQuery(it) },
                placeholder = stringResource(R.string.experts_searchPlaceholder),
            )

            PagedResult(
                list = vm.list,
                state = list,
                dimmed = loading,
                empty = stringResource(
                    if (filter.q.isEmpty()) R.string.experts_empty else R.string.experts_emptySearch,
                ),
            ) { items ->
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each card opens the profile route built from its own userId.
                    items.forEach { card ->
                        ExpertTile(card, onOpen = { nav.navigate(ExpertsRoutes.profile(card.userId)) })
                    }
                }
            }
        }
    }
}
