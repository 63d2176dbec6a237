/*
 * Shows a filterable, paged list of surveys and opens a survey's detail screen when its card is
 * tapped. The screen gets a SurveyListViewModel built from the app container and collects its
 * filter, list state, loading flag and categories as lifecycle-aware state. Chip taps, searches
 * and retries go back to view-model methods, and the flows they update recompose the screen. One
 * scroll state is shared by the column and the effect that resets it.
 */
package com.telsarel.recovers.feature.surveys

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import com.telsarel.recovers.core.model.SurveySummary
import com.telsarel.recovers.core.util.formatCount
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.CategoryChips
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.ScreenLead
import com.telsarel.recovers.designsystem.components.SearchBox
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.SubScreen
import com.telsarel.recovers.designsystem.components.Thumbnail
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.PagedResult

/** Surveys list screen: category chips and search over the paged survey list, each result a card. */
@Composable
fun SurveyListScreen(nav: NavHostController) {
    val container = LocalAppContainer.current
    // viewModel() runs the initializer only when no instance exists for the current store owner,
    // so the container is captured once and later recompositions reuse that instance.
    val viewModel: SurveyListViewModel = viewModel(factory = viewModelFactory { initializer { SurveyListViewModel(container) } })
    val filter by viewModel.filter.collectAsStateWithLifecycle()
    val listState by viewModel.list.state.collectAsStateWithLifecycle()
    // Loading is collected apart from the list state and passed to PagedResult as dimmed.
    val loading by viewModel.list.loading.collectAsStateWithLifecycle()
    val categories by viewModel.categories.collectAsStateWithLifecycle()

    val scroll = rememberScrollState()
    // Jump back to the top whenever a different page is shown.
    LaunchedEffect((listState as? UiState.Data)?.value?.meta?.page) {
        scroll.animateScrollTo(0)
    }

    SubScreen(title = stringResource(R.string.surveys_list_title), onBack = { nav.popBackStack() }) {
        // verticalScroll makes the whole column one scrollable block, so every card is composed at
        // once. Padding comes after the scroll modifier, so it lies inside the scrolled content.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            ScreenLead(
                stringResource(R.string.surveys_list_description),
                modifier = Modifier.padding(horizontal = Dimens.screenPadding),
            )

            // Categories load apart from the list, and a failure offers a retry through
            // loadCategories. Each category becomes an id-name pair, and filter.categoryId marks
            // the chosen chip.
            Loadable(state = categories, onRetry = viewModel::loadCategories) { categoryList ->
                CategoryChips(
                    categories = categoryList.map { it.id to it.name },
                    value = filter.categoryId,
                    onChange = viewModel::selectCategory,
                )
            }

            Column(
                modifier = Modifier.padding(horizontal = Dimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The box starts from the current query in the filter and passes new queries to
                // viewModel.search.
                SearchBox(value = filter.q, onSearch = viewModel::search, placeholder = stringResource(R.string.surveys_list_searchPlaceholder))

                PagedResult(
                    list = viewModel.list,
                    state = listState,
                    dimmed = loading,
                    empty = stringResource(R.string.surveys_list_empty),
                ) { surveys ->
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each click lambda captures its own summary, so the route is built from
                        // that survey's id.
                        surveys.forEach { summary -> SurveyCard(summary) { nav.navigate(SurveysRoutes.detail(summary.id)) } }
                    }
                }
            }
        }
    }
}

/** A survey as a card: a sizeable square thumbnail beside its detail above the view count. */
@Composable
internal fun SurveyCard(summary: SurveySummary, onClick: () -> Unit) {
    val colors = RecoversTheme.colors
    SectionCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Thumbnail(
                media = summary.thumbnailUrl,
                modifier = Modifier.width(96.dp).aspectRatio(1f).clip(RoundedCornerShape(8.dp)),
                vector = Icons.Filled.Edit,
            )
            // Weight 1f gives the text all the row width left after the 96dp thumbnail and the
            // 14dp gap.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A survey with no category shows no category line, so its title moves to the top.
                summary.category?.let { Text(it.name, style = RecoversType.small, color = colors.textSoft) }
                // Long titles stop after two lines with an ellipsis.
                Text(summary.title, style = RecoversType.bodyBold, color = colors.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The view count goes through formatCount before it is put into the string
                // resource.
                Text(stringResource(R.string.surveys_list_views, formatCount(summary.viewCount)), style = RecoversType.small, color = colors.textMuted)
            }
        }
    }
}
