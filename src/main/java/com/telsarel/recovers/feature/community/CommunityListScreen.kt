/*
 * Renders the community list screen: a header with an action button that depends on the section,
 * underline tabs over the three sections, and the body of the selected section. A single
 * CommunityListViewModel, built from the initial section, sort and query, owns the filter and the
 * paged post list. Each composable below collects those flows itself and sends user changes back
 * through the model's setters. The posts and experts bodies both go through ListBody, which draws
 * search, sort, result count and the paged result, and hands each page's items to a
 * section-specific content lambda.
 */
package com.telsarel.recovers.feature.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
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
import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.BoardSort
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.util.formatCount
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Chip
import com.telsarel.recovers.designsystem.components.CategoryChips
import com.telsarel.recovers.designsystem.components.ChipRow
import com.telsarel.recovers.designsystem.components.ErrorRetry
import com.telsarel.recovers.designsystem.components.LoadingBox
import com.telsarel.recovers.designsystem.components.PageHeader
import com.telsarel.recovers.designsystem.components.RowDivider
import com.telsarel.recovers.designsystem.components.SearchBox
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.UnderlineTabs
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.ColumnCard
import com.telsarel.recovers.feature.boards.CommunityRoutes
import com.telsarel.recovers.feature.boards.CommunitySection
import com.telsarel.recovers.feature.boards.PostRow
import com.telsarel.recovers.feature.boards.SortSwitch
import com.telsarel.recovers.feature.boards.VideoCard
import com.telsarel.recovers.feature.boards.boardLabel
import com.telsarel.recovers.feature.boards.categoriesOf
import com.telsarel.recovers.feature.boards.postRoute
import com.telsarel.recovers.feature.challenges.ChallengeListSection
import com.telsarel.recovers.feature.challenges.MyChallengesStrip
import com.telsarel.recovers.feature.shared.PagedResult

// 커뮤니티 목록 화면 — 게시판·전문가·챌린지 3섹션.

/** 섹션 탭 라벨 — 섹션별 문자열 리소스. */
@Composable
private fun sectionLabel(section: CommunitySection): String = stringResource(
    when (section) {
        // CommunitySection is an enum (its entries feed the tabs), so this when expression must
        // cover every constant, and a new section will not compile until it has a label here.
        CommunitySection.All -> R.string.community_sections_all
        CommunitySection.Experts -> R.string.community_sections_experts
        CommunitySection.Challenges -> R.string.community_sections_challenges
    },
)

/**
 * section, sort and q only seed the view model when it is first created; after that the model's
 * filter is the source of truth for what the screen shows.
 */
@Composable
fun CommunityListScreen(
    nav: NavHostController,
    section: CommunitySection,
    sort: BoardSort,
    q: String,
) {
    // 수동 DI — Factory 가 container 를 상태 홀더 생성자에 주입.
    val container = LocalAppContainer.current
    // The initializer runs only when no view model exists yet for the current owner, so a
    // recomposition with different parameters reuses the existing model and does not reset its
    // filter.
    val model: CommunityListViewModel = viewModel(
        factory = viewModelFactory {
            initializer { CommunityListViewModel(container, section, sort, q) }
        },
    )
    // Both flows are collected only while the lifecycle is at least STARTED, so state stops
    // updating in the background and resumes on return.
    val filter by model.filter.collectAsStateWithLifecycle()
    val listState by model.list.state.collectAsStateWithLifecycle()

    // 페이지 번호가 바뀌면 맨 위로 스크롤.
    val scroll = rememberScrollState()
    // The key is the current page number, or null whenever the list is not in Data. Going from
    // page 2 through Loading to page 3 changes the key twice (2→null→3), and each change scrolls
    // back to the top.
    LaunchedEffect((listState as? UiState.Data)?.value?.meta?.page) { scroll.animateScrollTo(0) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(vertical = 16.dp)
            .testTag("communityList"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PageHeader(
            title = stringResource(R.string.community_title),
            description = stringResource(R.string.community_description),
            modifier = Modifier.padding(horizontal = Dimens.screenPadding),
        ) {
            // 전체: 글쓰기(Edit) · 챌린지: 챌린지 생성(Add) · 전문가: 버튼 없음.
            // 로그인 확인이 통과한 경우에만 이동한다.
            when (filter.section) {
                // The test tags passed here and below let UI tests find whichever header button
                // the current section shows.
                CommunitySection.All -> HeaderButton(Icons.Filled.Edit, stringResource(R.string.community_list_write), "communityWrite") {
                    if (container.session.requireSignIn()) nav.navigate(CommunityRoutes.write())
                }
                CommunitySection.Challenges -> HeaderButton(Icons.Filled.Add, stringResource(R.string.challenges_create), "challengeCreate") {
                    if (container.session.requireSignIn()) nav.navigate("community/challenges/new")
                }
                CommunitySection.Experts -> {}
            }
        }

        // 섹션 전환 — 밑줄 탭.
        UnderlineTabs(CommunitySection.entries, filter.section, label = { sectionLabel(it) }, onChange = model::setSection)

        // The header, the tabs and this body all read the same filter.section, so switching tabs
        // through setSection updates all three together.
        when (filter.section) {
            CommunitySection.All -> PostsSection(nav, model)
            CommunitySection.Experts -> ExpertsSection(nav, model)
            CommunitySection.Challenges -> ChallengeListSection(nav)
        }
    }
}

/** 헤더 액션 버튼 — 브랜드 채움 + 아이콘/라벨. */
@Composable
private fun HeaderButton(icon: ImageVector, label: String, testTag: String, onClick: () -> Unit) {
    val c = RecoversTheme.colors
    Button(
        onClick = onClick,
        modifier = Modifier.testTag(testTag),
        colors = ButtonDefaults.buttonColors(containerColor = c.brand, contentColor = c.onBrand),
    ) {
        // The icon has no content description because the label text beside it already names the
        // action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
        Text(label, style = RecoversType.caption, modifier = Modifier.padding(start = 6.dp))
    }
}

/** 게시판 섹션 — 내 챌린지·자유게시판 카테고리·검색·정렬·목록. */
@Composable
private fun PostsSection(nav: NavHostController, model: CommunityListViewModel) {
    // PostsSection collects the filter again itself rather than receiving it, so it works from the
    // model alone.
    val filter by model.filter.collectAsStateWithLifecycle()
    val categoriesState by model.categories.collectAsStateWithLifecycle()

    // 내 챌린지 바로가기.
    MyChallengesStrip(
        onOpen = { nav.navigate("my/challenges") },
        modifier = Modifier.padding(horizontal = Dimens.screenPadding),
    )

    // 자유게시판 카테고리 칩.
    when (val cat = categoriesState) {
        is UiState.Data -> CategoryChips(
            categories = categoriesOf(cat.value, BoardCode.Free).map { it.id to it.name },
            value = filter.categoryId,
            onChange = model::setCategory,
        )
        UiState.Loading -> LoadingBox()
        is UiState.Error -> ErrorRetry(cat.message, model::loadCategories)
    }
    ListBody(
        nav, model,
        searchPlaceholder = stringResource(R.string.community_list_searchPlaceholder),
        emptyText = stringResource(R.string.community_list_empty),
    ) { items ->
        SectionCard(padded = false, contentPadding = 0.dp) {
            // A divider goes before every row except the first, so three posts get two dividers.
            items.forEachIndexed { index, post ->
                if (index > 0) RowDivider()
                // When postRoute returns null, onClick is null and the row is still shown without
                // a navigation target.
                PostRow(
                    post = post,
                    onClick = postRoute(post.board, post.id)?.let { route -> { nav.navigate(route) } },
                    onAuthor = { userId -> nav.navigate(CommunityRoutes.user(userId)) },
                )
            }
        }
    }
}

/** 전문가 섹션 — 탭(전체/칼럼/컨텐츠) + 미니 카드 세로 스택 (ColumnCard/VideoCard 재사용). */
@Composable
private fun ExpertsSection(nav: NavHostController, vm: CommunityListViewModel) {
    val filter by vm.filter.collectAsStateWithLifecycle()
    val c = RecoversTheme.colors
    Text(
        stringResource(R.string.community_experts_lead),
        style = RecoversType.caption, color = c.textSoft,
        modifier = Modifier.padding(horizontal = Dimens.screenPadding),
    )
    // Selection is derived by comparing filter.expertBoard. Null means the "all" chip, so exactly
    // one of the three chips is selected for null, Column or Content.
    ChipRow {
        Chip(stringResource(R.string.common_all), filter.expertBoard == null, onClick = { vm.setExpertBoard(null) })
        Chip(boardLabel(BoardCode.Column), filter.expertBoard == BoardCode.Column, onClick = { vm.setExpertBoard(BoardCode.Column) })
        Chip(boardLabel(BoardCode.Content), filter.expertBoard == BoardCode.Content, onClick = { vm.setExpertBoard(BoardCode.Content) })
    }
    ListBody(
        nav, vm,
        searchPlaceholder = stringResource(R.string.community_experts_searchPlaceholder),
        emptyText = stringResource(R.string.community_experts_empty),
    ) { items ->
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Posts with no route are skipped here entirely, unlike PostsSection, which still
            // lists them.
            items.forEach { post ->
                val route = postRoute(post.board, post.id) ?: return@forEach
                // 컨텐츠는 영상 카드, 그 외는 칼럼 카드.
                if (post.board == BoardCode.Content) {
                    VideoCard(post, onOpen = { nav.navigate(route) }, onAuthor = { userId -> nav.navigate(CommunityRoutes.user(userId)) })
                } else {
                    ColumnCard(post, onOpen = { nav.navigate(route) }, onAuthor = { userId -> nav.navigate(CommunityRoutes.user(userId)) })
                }
            }
        }
    }
}

/** 공용 목록 본문 — 검색 + 정렬 토글 + 결과 수 + PagedResult. */
@Composable
private fun ListBody(
    nav: NavHostController,
    model: CommunityListViewModel,
    searchPlaceholder: String,
    emptyText: String,
    content: @Composable (List<BoardSummary>) -> Unit,
) {
    // ListBody collects the filter, the list state and the loading flag separately, because the
    // paged list and the loading indicator are distinct flows on model.list.
    val filter by model.filter.collectAsStateWithLifecycle()
    val listState by model.list.state.collectAsStateWithLifecycle()
    val loading by model.list.loading.collectAsStateWithLifecycle()
    val c = RecoversTheme.colors
    Column(
        Modifier.padding(horizontal = Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // onSearch is wired to setQuery, so the typed text reaches the model only when the box
        // reports a search, not on every keystroke it may handle internally.
        SearchBox(value = filter.q, onSearch = model::setQuery, placeholder = searchPlaceholder)
        // 정렬 토글.
        SortSwitch(filter.sort, model::setSort)
        // listState is a delegated property, which cannot be smart-cast, so it is copied into a
        // local before the is UiState.Data check.
        val state = listState
        // The result count line appears only when a query is active and data has arrived; the
        // total comes from the response meta, not from the size of the current page.
        if (filter.q.isNotEmpty() && state is UiState.Data) {
            Text(
                stringResource(R.string.community_list_searchResult, filter.q, formatCount(state.value.meta.total)),
                style = RecoversType.caption, color = c.textSoft,
            )
        }
        // The loading flag is passed as dimmed. The empty message switches to the search-specific
        // text whenever a query is set, and falls back to the section's own empty text when the
        // query is empty.
        PagedResult(
            list = model.list,
            state = listState,
            dimmed = loading,
            empty = if (filter.q.isEmpty()) emptyText else stringResource(R.string.community_list_emptySearch),
            content = content,
        )
    }
}
