/*
 * Renders member-only screens that list the signed-in user's own records as paged lists.
 * MyPagedList reads a view model's list state and loading flows, asks the list to load, and passes
 * both to PagedResult. PagedResult shows each page's items through a row supplied by the caller.
 * ListRow gives each row a full-width tap target with a trailing chevron. Each screen function
 * wraps its content in a SubScreen whose back action pops the navigation stack.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.components.ScreenLead
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.SubScreen
import com.telsarel.recovers.feature.shared.MemberOnly
import com.telsarel.recovers.feature.shared.PagedResult

/**
 * 회원 "내 결과/기록" 화면들.
 * - MyTestResultsScreen — 내 테스트 결과
 * - MySurveyResultsScreen — 내 설문 응답
 */

/** 페이지드 목록 화면 공통 골격 — 소개 한 줄(leading)/trailing 액션(extra)/로딩·빈·에러(PagedResult) →
 *  섹션카드 안 행(row). */
@Composable
fun <T> MyPagedList(
    vm: MyListViewModel<T>,
    description: String,
    empty: String,
    emptyContent: @Composable (() -> Unit)? = null,
    extra: @Composable (() -> Unit)? = null,
    row: @Composable (T) -> Unit,
) {
    val s by vm.list.state.collectAsStateWithLifecycle()
    val loading by vm.list.loading.collectAsStateWithLifecycle()
    // Keyed on Unit, the load runs once each time this list enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.list.load() }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // 소개 한 줄 — top-align: 여러 줄로 래핑돼도 trailing 액션이 첫 줄 기준.
            ScreenLead(description, Modifier.weight(1f).padding(top = 4.dp, end = 8.dp))
            // When extra is null, the weighted description takes the whole row width.
            extra?.invoke()
        }
        // The content lambda gets the items and wraps them in an unpadded section card.
        // PagedListItems(items, row) is invoked with that card's receiver scope.
        PagedResult(
            vm.list,
            s,
            loading,
            empty,
        ) { items -> SectionCard(padded = false, contentPadding = 0.dp) { PagedListItems(items, row)(this) } }
        // 전체 0건일 때만 추가 빈 화면 콘텐츠.
        if (emptyContent != null) {
            // A total comes only from a Data state whose value is a Page. Loading, error or any
            // other value gives null, so emptyContent stays hidden. With meta.total 0 it shows;
            // with 5 or null it does not.
            val total = ((s as? UiState.Data<*>)?.value as? Page<*>)?.meta?.total
            if (total == 0) emptyContent()
        }
    }
}

/** 행 공통 — 본문 + chevron. Row 전체를 clickable로 감싼다. */
@Composable
fun ListRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Because clickable comes before padding, the tap area also covers the 16dp padding.
    Row(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the content all the width the chevron leaves, which keeps the chevron at
        // the end.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
        // The null description marks the chevron as decorative; the row's onClick carries the
        // action.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = RecoversTheme.colors.textMuted,
        )
    }
}

@Composable
fun MyTestResultsScreen(nav: NavHostController) {
    SubScreen(title = stringResource(R.string.me_tests_title), onBack = { nav.popBackStack() }) {
        // MemberOnly decides what is rendered, and hands its lambda argument on to the content.
        MemberOnly { MyTestResultsContent(nav, it) }
    }
}

@Composable
fun MySurveyResultsScreen(nav: NavHostController) {
    SubScreen(title = stringResource(R.string.me_surveys_title), onBack = { nav.popBackStack() }) {
        MemberOnly { MySurveyResultsContent(nav, it) }
    }
}
