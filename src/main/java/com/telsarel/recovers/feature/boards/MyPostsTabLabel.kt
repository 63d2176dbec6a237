package com.telsarel.recovers.feature.boards

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telsarel.recovers.R

/**
 * 내 글 탭 라벨 — 컬럼이면 컬럼 탭, 아니면 커뮤니티 탭 리소스를 쓴다.
 */
@Composable
fun myPostsTabLabel(isColumn: Boolean): String = stringResource(
    if (isColumn) R.string.community_me_tabs_column else R.string.community_me_tabs_community,
)
