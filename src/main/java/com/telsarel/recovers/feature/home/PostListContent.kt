/*
 * Renders a ranked list of board post summaries, one row per post with rank, title, board label,
 * author name and view/like/comment counts. The caller supplies a ColumnScope and calls invoke
 * from composable content. Rows become tappable only when postRoute yields a route, and a tap then
 * navigates with the shared NavHostController. The author's name is handed to AuthorName together
 * with onAuthor.
 */
package com.telsarel.recovers.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.PostCounts
import com.telsarel.recovers.designsystem.components.RowDivider
import com.telsarel.recovers.feature.boards.AuthorName
import com.telsarel.recovers.feature.boards.boardLabel
import com.telsarel.recovers.feature.boards.postRoute

// 보드형: 번호 + 카테고리 + 제목 + 작성자. 작성자 tap = onAuthor,
// 게시글 행 tap = 게시글 상세(postRoute).
@OptIn(ExperimentalLayoutApi::class)
internal class PostListContent(
    private val posts: List<BoardSummary>,
    private val nav: NavHostController,
    private val colors: RecoversColors,
    private val onAuthor: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        with(scope) {
            // The index i controls two things: whether a divider goes above the row (skipped for i
            // = 0) and the displayed rank.
            posts.forEachIndexed { i, s ->
                if (i > 0) RowDivider()
                val route = postRoute(s.board, s.id)
                // When postRoute returns null for a post, the row keeps a bare Modifier, so it
                // still renders but ignores taps.
                val clickModifier = if (route != null) {
                    Modifier.clickable { nav.navigate(route) }
                } else {
                    Modifier
                }
                // The click modifier sits before padding, so the tappable area covers the whole
                // padded row and not just its content.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(clickModifier)
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The rank is one-based, so index 0 shows 1. Only indices 0–2, shown as ranks
                    // 1–3, use the brand colour; every later row is muted.
                    Text(
                        text = (i + 1).toString(),
                        modifier = Modifier.width(20.dp),
                        color = if (i < 3) colors.brand else colors.textMuted,
                        style = RecoversType.bodyBold.copy(fontWeight = FontWeight.Bold),
                    )

                    // weight(1f) gives this column all the width left after the 20dp rank and the
                    // 14dp gap. A long title is therefore clipped to one line with an ellipsis
                    // instead of widening the row.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = s.title,
                            color = colors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = RecoversType.bodyBold.copy(fontSize = 15.sp),
                        )
                        // FlowRow wraps the board label, author and counts onto further lines when
                        // they don't fit on one line, with 10dp between items and 2dp between
                        // lines.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // 카테고리는 브랜드 색으로 강조.
                            Text(
                                text = boardLabel(s.board),
                                modifier = Modifier.align(Alignment.CenterVertically),
                                color = colors.brand,
                                style = RecoversType.small.copy(fontWeight = FontWeight.Medium),
                            )
                            // AuthorName receives the author string and onAuthor. Unlike the label
                            // and the counts beside it, it is given no explicit vertical alignment
                            // here.
                            AuthorName(s.author, onAuthor)
                            // 조회/추천/댓글 수 메타.
                            PostCounts(s.viewCount, s.likeCount, s.commentCount, Modifier.align(Alignment.CenterVertically))
                        }
                    }
                }
            }
        }
    }
}
