/*
 * Builds the stories hub as one vertically scrolled page of sections. Each section is a HubSection
 * with a tappable header that opens its full list, followed by a preview body. The five previews
 * come from a StoriesHubViewModel as separate flows, and each is wrapped in Loadable with its own
 * reload method. A failed load therefore shows an error in its own section while the rest still
 * draw. Videos and columns reuse ContentCards from the content list, experts use ExpertTile, and
 * tests and surveys become Item rows drawn by PreviewRows. The checkup section has an empty body
 * and acts only as a link.
 */
package com.telsarel.recovers.feature.stories

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.TestKind
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.PageHeader
import com.telsarel.recovers.designsystem.components.RowDivider
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.ExpertsRoutes
import com.telsarel.recovers.feature.boards.StoriesRoutes
import com.telsarel.recovers.feature.experts.ExpertTile
import com.telsarel.recovers.feature.surveys.SurveysRoutes
import com.telsarel.recovers.feature.tests.TestsRoutes

/**
 * 이야기방 허브(`stories/index`).
 *
 * [StoriesHubViewModel]이 따로 불러오는 다섯 미리보기(영상·칼럼·전문가·심리 검사·설문)와 자가 점검
 * 바로가기를 차례로 보여 준다. 섹션마다 제목 줄을 누르면 그 섹션의 전체 목록으로 가고, 한 섹션이
 * 실패해도 그 섹션만 다시 시도한다.
 */
@Composable
fun StoriesHubScreen(nav: NavHostController) {
    // The container is only passed to the model's factory.
    val container = LocalAppContainer.current
    // The fixed key means that coming back to the hub reuses the same model and its loaded
    // previews for as long as the owner keeps it.
    val model: StoriesHubViewModel = viewModel(
        key = "stories-hub",
        factory = viewModelFactory { initializer { StoriesHubViewModel(container) } },
    )
    // Each preview is its own flow, so a change in one recomposes only what reads it.
    val videos by model.videos.collectAsStateWithLifecycle()
    val columns by model.columns.collectAsStateWithLifecycle()
    val experts by model.experts.collectAsStateWithLifecycle()
    val tests by model.tests.collectAsStateWithLifecycle()
    val surveys by model.surveys.collectAsStateWithLifecycle()

    // The outer column spaces the page header and the section block 28dp apart. The test tag marks
    // the hub's scroll container.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 16.dp)
            .testTag("storiesHub"),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        PageHeader(
            title = stringResource(R.string.stories_hub_title),
            description = stringResource(R.string.stories_hub_description),
        )
        // Sections sit 32dp apart inside the screen padding; each section spaces its header and
        // body by 12dp.
        Column(
            Modifier.padding(horizontal = Dimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(32.dp),
        ) {
            // The header opens the full video list; the preview below shows whatever items the
            // model loaded.
            HubSection(
                title = stringResource(R.string.stories_hub_videos_title),
                description = stringResource(R.string.stories_hub_videos_description),
                onOpen = { nav.navigate(StoriesRoutes.videos()) },
            ) {
                // Loadable shows loading or an error with a retry through loadVideos. The lambda
                // runs only on data, and an empty list shows a message instead of nothing.
                Loadable(videos, onRetry = model::loadVideos) { items ->
                    if (items.isEmpty()) EmptyState(stringResource(R.string.stories_hub_videos_empty))
                    else ContentCards(nav, ContentKind.Video, items)
                }
            }
            // The header opens the full column list.
            HubSection(
                title = stringResource(R.string.stories_hub_columns_title),
                description = stringResource(R.string.stories_hub_columns_description),
                onOpen = { nav.navigate(StoriesRoutes.columns()) },
            ) {
                // Passing ContentKind.Column makes the cards open column details rather than video
                // pages.
                Loadable(columns, onRetry = model::loadColumns) { items ->
                    if (items.isEmpty()) EmptyState(stringResource(R.string.stories_hub_columns_empty))
                    else ContentCards(nav, ContentKind.Column, items)
                }
            }
            // The header opens the experts index.
            HubSection(
                title = stringResource(R.string.stories_hub_experts_title),
                description = stringResource(R.string.stories_hub_experts_description),
                onOpen = { nav.navigate(ExpertsRoutes.INDEX) },
            ) {
                // Same pattern as the card sections: an empty check here, then tiles.
                Loadable(experts, onRetry = model::loadExperts) { items ->
                    if (items.isEmpty()) {
                        EmptyState(stringResource(R.string.stories_hub_experts_empty))
                    } else {
                        // Tiles use the same 12dp spacing as ContentCards, so all preview lists
                        // line up.
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Each tile opens that expert's profile by userId.
                            items.forEach { expert ->
                                ExpertTile(expert) { nav.navigate(ExpertsRoutes.profile(expert.userId)) }
                            }
                        }
                    }
                }
            }
            // The header opens the test list filtered to TestKind.Test. The checkup section below
            // reuses the same list route with TestKind.Checkup.
            HubSection(
                title = stringResource(R.string.stories_hub_tests_title),
                description = stringResource(R.string.stories_hub_tests_description),
                onOpen = { nav.navigate(TestsRoutes.list(TestKind.Test)) },
            ) {
                // PreviewRows makes its own empty check. Each Item's open lambda captures that
                // test's id, and only title and open are read when drawing.
                Loadable(tests, onRetry = model::loadTests) { items ->
                    PreviewRows(
                        items.map { Item(it.id, it.title) { nav.navigate(TestsRoutes.detail(it.id)) } },
                        empty = stringResource(R.string.stories_hub_tests_empty),
                    )
                }
            }
            // The checkup has no preview of its own; the whole card opens the checkup list.
            HubSection(
                title = stringResource(R.string.stories_hub_checkup_title),
                description = stringResource(R.string.stories_hub_checkup_description),
                onOpen = { nav.navigate(TestsRoutes.list(TestKind.Checkup)) },
            ) {}
            // The header opens the full survey list.
            HubSection(
                title = stringResource(R.string.stories_hub_surveys_title),
                description = stringResource(R.string.stories_hub_surveys_description),
                onOpen = { nav.navigate(SurveysRoutes.LIST) },
            ) {
                // Surveys map to Items the same way as tests, opening each survey's detail by id.
                Loadable(surveys, onRetry = model::loadSurveys) { items ->
                    PreviewRows(
                        items.map { Item(it.id, it.title) { nav.navigate(SurveysRoutes.detail(it.id)) } },
                        empty = stringResource(R.string.stories_hub_surveys_empty),
                    )
                }
            }
        }
    }
}

/**
 * One hub section: a tappable title row (title, description, arrow) that opens the full list, then
 * the section's preview.
 */
@Composable
private fun HubSection(
    title: String,
    description: String,
    onOpen: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Colors are read once for the header texts and the arrow.
    val colors = RecoversTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // clip comes before clickable, so the press ripple is rounded to 8dp corners. Padding
        // comes after it, so the padding lies inside the touch area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onOpen)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the texts all the width the arrow does not use, pushing the arrow
            // to the end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, style = RecoversType.heading, color = colors.textPrimary)
                Text(description, style = RecoversType.caption, color = colors.textSoft)
            }
            // The title beside it already names where the arrow goes.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.textMuted)
        }
        // The preview is drawn under the header in the same column. An empty content lambda, as
        // for checkup, adds nothing below the header.
        content()
    }
}

/** Title-only preview rows in one edge-to-edge card, or the empty message. */
@Composable
private fun PreviewRows(items: List<Item>, empty: String) {
    // Colors are read once for every row's title and arrow.
    val colors = RecoversTheme.colors
    // An empty list gets the message and returns early, so no empty card is drawn.
    if (items.isEmpty()) {
        EmptyState(empty)
        return
    }
    // The card adds no padding, so rows and dividers reach its edges; each row supplies its own
    // 16dp inset.
    SectionCard(padded = false, contentPadding = 0.dp) {
        // A divider goes only before rows after the first, so three rows get two dividers.
        items.forEachIndexed { index, item ->
            if (index > 0) RowDivider()
            // clickable comes before padding, so the whole padded row responds to a tap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = item.open)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title takes the remaining width and is cut to one line with an ellipsis,
                // keeping the arrow in place for long titles.
                Text(
                    item.title,
                    modifier = Modifier.weight(1f),
                    style = RecoversType.bodyBold,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The arrow has no content description; the row's title already says where it
                // leads.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.textMuted)
            }
        }
    }
}

/**
 * Data-class equality also compares `open`, a lambda, by identity.
 */
private data class Item(val id: String, val title: String, val open: () -> Unit)
