/*
 * Shows a list of tests for one TestKind, backed by a TestListViewModel created separately for
 * each kind, and reads its filter, paged list state, loading flag, categories and popular tests as
 * lifecycle-aware state. The screen is laid out as one vertically scrolling column: a lead text,
 * then the popular strip and category chips (only for TestKind.Test), then a search box and the
 * paged results. The scroll jumps back to the top when the shown page changes. TestCard draws a
 * single TestSummary, and PopularStrip shows popular tests in a horizontal row. Opening a test
 * pushes its detail route on the NavHostController, and back pops the stack.
 */
package com.telsarel.recovers.feature.tests

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.TestKind
import com.telsarel.recovers.core.model.TestSummary
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.ScreenLead
import com.telsarel.recovers.designsystem.components.SearchBox
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.SubScreen
import com.telsarel.recovers.designsystem.components.Thumbnail
import com.telsarel.recovers.designsystem.components.ThemeStripe
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.PagedResult

@Composable
fun TestListScreen(nav: NavHostController, kind: TestKind) {
    val container = LocalAppContainer.current

    // The factory is rebuilt on every composition, but viewModel only uses it when the store has
    // no model yet for the key. The initializer captures the container and kind that were current
    // when the model was first made.
    val factory = InitializerViewModelFactoryBuilder().apply {
        addInitializer(TestListViewModel::class) { TestListViewModel(container, kind) }
    }.build()
    // viewModel needs a store to keep the instance in, so the screen fails at once rather than
    // composing without one.
    val viewModelStoreOwner = LocalViewModelStoreOwner.current ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // The key carries kind.wire, so the Checkup and Test lists under the same owner get separate
    // view models. With one shared key, the second kind would receive the first kind's model and
    // data.
    val key = "tests-" + kind.wire
    val model = viewModel<TestListViewModel>(
        viewModelStoreOwner = viewModelStoreOwner,
        key = key,
        factory = factory
    )
    // The State object itself is kept because TestListCategoryChips takes it, while the delegated
    // filter below is used for plain reads on this screen.
    val filterState = model.filter.collectAsStateWithLifecycle()
    val filter by filterState
    val state by model.list.state.collectAsStateWithLifecycle()
    val loading by model.list.loading.collectAsStateWithLifecycle()
    val categories by model.categories.collectAsStateWithLifecycle()
    val popular by model.popular.collectAsStateWithLifecycle()
    val title = stringResource(if (kind == TestKind.Checkup) R.string.tests_checkup_title else R.string.tests_list_title)
    val description = stringResource(if (kind == TestKind.Checkup) R.string.tests_checkup_description else R.string.tests_list_description)
    // Remembered with nav as key, so the callback keeps its identity across recompositions and
    // changes only when the controller does.
    val onOpen = remember<(String) -> Unit>(nav) {
        { id: String ->
            nav.navigate(TestsRoutes.detail(id))
        }
    }
    val onBack = remember<() -> Unit>(nav) {
        { nav.popBackStack() }
    }
    val scroll = rememberScrollState()
    // page is null while state is anything but Data. A change from a number to null also restarts
    // the effect, so the scroll resets on reloads as well as on new page numbers.
    val page = (state as? UiState.Data<Page<TestSummary>>)?.value?.meta?.page
    // Scroll back to the top whenever another page is shown.
    LaunchedEffect(page) {
        scroll.animateScrollTo(0)
    }
    SubScreen(title = title, onBack = onBack) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            ScreenLead(description, Modifier.padding(horizontal = Dimens.screenPadding))
            // The popular strip appears only for plain tests, with no filter active, on the first
            // page. Searching, picking a category or moving to page 2 hides it. The page comes
            // from model.list, not from the Data state above.
            if (kind == TestKind.Test && !filter.filtered && model.list.page == 1) {
                Box(
                    modifier = Modifier.padding(horizontal = Dimens.screenPadding)
                ) {
                    PopularStrip(popular, TestListLoadPopular(model), onOpen)
                }
            }
            if (kind == TestKind.Test) {
                // Loadable takes the categories state and a retry action. Once categories are
                // loaded, TestListCategoryChips(model, filterState) is called with them to draw
                // the chips.
                com.telsarel.recovers.designsystem.components.Loadable(state = categories, onRetry = TestListLoadCategories(model)) {
                    TestListCategoryChips(model, filterState)(it)
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = Dimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The box shows the current query from the filter, and a submitted search is
                // handed to TestListSearchRef(model).
                SearchBox(
                    value = filter.q,
                    onSearch = TestListSearchRef(model),
                    placeholder = stringResource(R.string.tests_list_searchPlaceholder)
                )

                // Checkup lists and plain test lists use different empty-result messages.
                val emptyMessage = if (kind == TestKind.Checkup) {
                    stringResource(R.string.tests_list_emptyCheckup)
                } else {
                    stringResource(R.string.tests_list_empty)
                }
                // PagedResult gets the pager from model.list together with its collected state,
                // and the loading flag is passed as dimmed. Each loaded page's content is drawn
                // through TestListItems with the shared onOpen callback.
                PagedResult(
                    list = model.list,
                    state = state,
                    dimmed = loading,
                    empty = emptyMessage
                ) {
                    TestListItems(it, onOpen)
                }
            }
        }
    }
}

/**
 * Draws one test summary as a clickable card: a theme stripe, then a square thumbnail beside a
 * column of category, badge, title, hashtags and question count.
 */
@Composable
fun TestCard(test: TestSummary, onClick: () -> Unit) {
    val colors = RecoversTheme.colors
    // The whole card is clickable. The test tag marks each card so UI tests can find them.
    SectionCard(modifier = Modifier
        .clickable(onClick = onClick)
        .testTag("testCard")) {
        Column {
            ThemeStripe(test.themeColor)
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // width(96.dp) with aspectRatio(1.0f) makes the thumbnail a 96 by 96 dp square
                // with 8 dp rounded corners.
                Thumbnail(
                    media = test.thumbnailUrl,
                    modifier = Modifier
                        .width(96.dp)
                        .aspectRatio(1.0f)
                        .clip(RoundedCornerShape(8.dp)),
                    vector = Icons.Filled.Check
                )
                // weight(1.0f) gives the text column all the width left after the thumbnail and
                // the 14 dp gap.
                Column(
                    modifier = Modifier.weight(1.0f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With no category, the row holds only the popular badge. With neither a
                        // category nor the badge, the row is empty.
                        test.category?.let {
                            Text(
                                text = it.name,
                                color = colors.textSoft,
                                style = RecoversType.small
                            )
                        }
                        if (test.isPopular) {
                            Pill(
                                text = stringResource(R.string.tests_list_popularBadge),
                                containerColor = colors.brandSoft,
                                contentColor = colors.brand
                            )
                        }
                    }
                    Text(
                        text = test.title,
                        color = colors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = RecoversType.bodyBold
                    )
                    if (test.hashtags.isNotEmpty()) {
                        // For example, the tags "sleep" and "stress" become "#sleep #stress".
                        // maxLines = 1 with an ellipsis cuts off a long tag list.
                        val hashtags = test.hashtags.joinToString(" ") { "#$it" }
                        Text(
                            text = hashtags,
                            color = colors.textMuted,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = RecoversType.small
                        )
                    }
                    // The question count is passed as the format argument of the string resource.
                    Text(
                        text = stringResource(R.string.tests_list_questionCount, test.questionCount),
                        color = colors.textSoft,
                        style = RecoversType.small
                    )
                }
            }
        }
    }
}

/**
 * Wraps the popular tests in Loadable, so loading and error cases are handled there, with onRetry
 * as the retry action. It draws a starred heading over a horizontal row of items.
 */
@Composable
private fun PopularStrip(
    state: UiState<List<TestSummary>>,
    onRetry: () -> Unit,
    open: (String) -> Unit
) {
    val colors = RecoversTheme.colors
    com.telsarel.recovers.designsystem.components.Loadable(state = state, onRetry = onRetry) { popular ->
        if (popular.isEmpty()) {
            // Leaving the content lambda early draws nothing, so an empty popular list hides the
            // heading as well as the row.
            return@Loadable
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.Star,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.brand
                )
                Text(
                    text = stringResource(R.string.tests_list_popular),
                    color = colors.textPrimary,
                    style = RecoversType.heading
                )
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Items are created by index. Keys come from PopularStripKeyAt built on each
                // test's id, and content types come from PopularStripContentTypeAt. Each cell is
                // drawn by PopularStripItem with the list, open callback and colors.
                items(popular.size, PopularStripKeyAt({ it.id }, popular), PopularStripContentTypeAt(PopularStripNoKey, popular)) { index ->
                    PopularStripItem(popular, open, colors)(this, index)
                }
            }
        }
    }
}
