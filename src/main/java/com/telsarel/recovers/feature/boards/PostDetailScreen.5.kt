package com.telsarel.recovers.feature.boards

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.AuthorRef
import com.telsarel.recovers.core.model.BoardDetail
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.feature.experts.ExpertQuestionsPanel

/** 시리즈 글 한 칸 — 라벨과 제목을 보여 주고, 경로가 있으면 누르면 그 글로 간다. */
@Composable
private fun SeriesStep(
    controller: NavHostController,
    post: BoardSummary?,
    label: String,
    alignment: Alignment.Horizontal,
    modifier: Modifier,
) {
    val colors = RecoversTheme.colors
    if (post == null) {
        // 글이 없으면 같은 자리를 차지하는 빈 칸만 둔다.
        Box(modifier)
        return
    }
    // The route can be null. The step is still drawn, but it has no click handler, so tapping it
    // does nothing.
    val route = postRoute(post.board, post.id)
    // Order matters here. Clipping first keeps the click ripple inside the rounded corners, and
    // padding last makes the whole card tappable, padding included.
    Column(
        modifier
            .clip(RoundedCornerShape(Dimens.corner))
            .border(1.dp, colors.border, RoundedCornerShape(Dimens.corner))
            .then(
                if (route != null) Modifier.clickable { controller.navigate(route) }
                else Modifier,
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = alignment,
    ) {
        Text(
            label,
            color = colors.brand,
            style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
        )
        Text(
            post.title,
            color = colors.textPrimary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = RecoversType.caption,
        )
    }
}

/**
 * 글쓴이에게 질문을 남기는 카드다.
 *
 * 글쓴이가 탈퇴한 회원이면 닉네임 대신 대체 이름을 보여 주고, 질문 패널에도 그 이름을 넘긴다.
 */
@Composable
private fun AskCard(
    controller: NavHostController,
    expert: AuthorRef,
    post: BoardDetail,
) {
    val colors = RecoversTheme.colors
    // A null nickname is shown as a withdrawn member. This one name feeds both the lead text and
    // the panel, so the two always match.
    val name = expert.nickname ?: stringResource(R.string.common_withdrawnMember)
    // The background comes after the clip so the tint follows the rounded corners. Padding comes
    // after it so the tint also fills the padded area.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.brandSoft.copy(alpha = 0.35f))
            .padding(16.dp)
            .testTag("postAsk"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.community_ask_title),
            color = colors.textPrimary,
            style = RecoversType.heading,
        )
        Text(
            stringResource(R.string.community_ask_lead, name),
            color = colors.textSoft,
            style = RecoversType.caption,
        )
        // The author's id is passed even when the nickname is missing.
        ExpertQuestionsPanel(
            controller,
            expert.id,
            name,
            post.id,
        )
    }
}
