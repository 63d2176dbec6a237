/*
 * Draws one list screen for either videos or columns from a ContentListViewModel that owns the
 * filter, the board categories and a paged list. The screen collects the model's flows and the app
 * session with lifecycle awareness, so each change recomposes it. Category chips, the search box,
 * the sort switch and the pager call model methods directly, and those methods update the same
 * flows. ContentCards turns a page of BoardSummary items into cards and is also used by the
 * stories hub for its previews. The top bar's trailing slot holds a write button only on the
 * column list for a signed-in expert.
 */
package com.telsarel.recovers.feature.stories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.components.CategoryChips
import com.telsarel.recovers.designsystem.components.ErrorRetry
import com.telsarel.recovers.designsystem.components.LoadingBox
import com.telsarel.recovers.designsystem.components.ScreenLead
import com.telsarel.recovers.designsystem.components.SearchBox
import com.telsarel.recovers.designsystem.components.TopBar
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.ColumnCard
import com.telsarel.recovers.feature.boards.CommunityRoutes
import com.telsarel.recovers.feature.boards.SortSwitch
import com.telsarel.recovers.feature.boards.StoriesRoutes
import com.telsarel.recovers.feature.boards.VideoCard
import com.telsarel.recovers.feature.boards.categoriesOf
import com.telsarel.recovers.feature.shared.PagedResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import com.telsarel.recovers.designsystem.RecoversType

/**
 * 영상 목록(`stories/videos`)과 칼럼 목록(`stories/columns`) — [ContentKind]만 다르고 같은 화면이다.
 *
 * 카테고리 칩, 검색, 정렬, 페이지 목록을 [ContentListViewModel]에서 그린다. 칼럼 목록에서는
 * 전문가에게 칼럼 쓰기 버튼을 보여 준다. [q]는 해시태그에서 넘어온 첫 검색어다.
 */
@Composable
fun ContentListScreen(nav: NavHostController, kind: ContentKind, q: String) {
    // The container supplies the session flow here and is handed to the factory, so the model is
    // built from the same app container.
    val container = LocalAppContainer.current
    // One model per kind; the factory runs only for the first visit, so q is just the start value.
    val model: ContentListViewModel = viewModel(
        key = "content-$kind",
        factory = viewModelFactory { initializer { ContentListViewModel(container, kind, q) } },
    )
    // The session is collected only to decide on the write button. Any state other than SignedIn
    // yields a null me.
    val session by container.session.state.collectAsStateWithLifecycle()
    val filter by model.filter.collectAsStateWithLifecycle()
    val categories by model.categories.collectAsStateWithLifecycle()
    // The state and the loading flag are collected separately: the state chooses what PagedResult
    // draws, and loading only dims it through dimmed.
    val listState by model.list.state.collectAsStateWithLifecycle()
    val loading by model.list.loading.collectAsStateWithLifecycle()
    val c = RecoversTheme.colors

    // A new page scrolls back to the top, as on the community list.
    val scroll = rememberScrollState()
    // The key is the loaded page number, or null whenever the list is not Data. A switch to
    // Loading or Error therefore also restarts the effect. It runs once on first composition too,
    // when the scroll is already at 0.
    LaunchedEffect((listState as? UiState.Data)?.value?.meta?.page) { scroll.animateScrollTo(0) }

    // Every title, description, placeholder, empty text, test tag and board code below switches on
    // this flag. Any kind other than Video gets the column variant.
    val video = kind == ContentKind.Video
    Column(Modifier.fillMaxSize()) {
        TopBar(
            title = stringResource(if (video) R.string.community_videos_title else R.string.community_columns_title),
            onBack = { nav.popBackStack() },
        ) {
            // Only experts can write columns, so only they get the button.
            val me = (session as? Session.SignedIn)?.me
            // A null me (signed out) never equals Level.Expert, so signed-out users never see the
            // button.
            if (!video && me?.level == Level.Expert) {
                Button(
                    onClick = { nav.navigate(StoriesRoutes.COLUMN_WRITE) },
                    modifier = Modifier.padding(end = 8.dp).testTag("columnWrite"),
                    colors = ButtonDefaults.buttonColors(containerColor = c.brand, contentColor = c.onBrand),
                    content = columnWriteButtonContent,
                )
            }
        }
        // Chips, search, sort and pager all scroll together in this one column. That is why its
        // scroll state is held above, where the page effect can reset it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(vertical = 8.dp)
                .testTag(if (video) "videoList" else "columnList"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The lead text gets screen padding itself, while the chips below are placed without
            // it.
            ScreenLead(
                stringResource(if (video) R.string.community_videos_description else R.string.community_columns_description),
                Modifier.padding(horizontal = Dimens.screenPadding),
            )
            // On Data, categoriesOf gets the loaded value and the board code for this kind. Its
            // result becomes id-to-name pairs for the chips, and the selected chip is the filter's
            // categoryId.
            when (val cat = categories) {
                is UiState.Data -> CategoryChips(
                    categories = categoriesOf(cat.value, if (video) BoardCode.Content else BoardCode.Column)
                        .map { it.id to it.name },
                    value = filter.categoryId,
                    onChange = model::setCategory,
                )
                // Retry reloads only the categories, not the list.
                UiState.Loading -> LoadingBox()
                is UiState.Error -> ErrorRetry(cat.message, model::loadCategories)
            }
            // Search, sort and results share one padded column with 12dp gaps, inside the outer
            // column's 16dp spacing.
            Column(
                Modifier.padding(horizontal = Dimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The box shows filter.q, so on the first visit it starts with the q passed to the
                // model. Submitting a search goes to setQuery.
                SearchBox(
                    value = filter.q,
                    onSearch = model::setQuery,
                    placeholder = stringResource(
                        if (video) R.string.community_videos_searchPlaceholder else R.string.community_columns_searchPlaceholder,
                    ),
                )
                SortSwitch(filter.sort, model::setSort)
                // PagedResult receives both the list object and its collected state. The trailing
                // lambda draws only the items of a loaded page.
                PagedResult(
                    list = model.list,
                    state = listState,
                    dimmed = loading,
                    empty = stringResource(if (video) R.string.community_videos_empty else R.string.community_columns_empty),
                ) { items -> ContentCards(nav, kind, items) }
            }
        }
    }
}

/**
 * Posts of one [kind] as cards: [VideoCard]s for videos, [ColumnCard]s for columns. A card opens
 * the post's detail; its author opens their posts.
 */
@Composable
fun ContentCards(nav: NavHostController, kind: ContentKind, items: List<BoardSummary>) {
    // The cards do not scroll on their own; they rely on the caller's scrolling column, here and
    // in the hub.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        items.forEach { post ->
            val openAuthor = { userId: String -> nav.navigate(CommunityRoutes.user(userId)) }
            // The when covers both ContentKind values, so adding a kind needs a branch here.
            when (kind) {
                ContentKind.Video -> VideoCard(post, onOpen = { nav.navigate(StoriesRoutes.video(post.id)) }, onAuthor = openAuthor)
                ContentKind.Column -> ColumnCard(post, onOpen = { nav.navigate(StoriesRoutes.column(post.id)) }, onAuthor = openAuthor)
            }
        }
    }
}

/** Content of the "write" button: an edit icon followed by the caption label. */
internal val columnWriteButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.Filled.Edit, contentDescription = null, modifier = Modifier.size(16.dp))
    Text(stringResource(R.string.community_columns_write), style = RecoversType.caption, modifier = Modifier.padding(start = 6.dp))
}
