package com.telsarel.recovers.feature.boards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.RowDivider
import com.telsarel.recovers.designsystem.components.SectionCard

@Composable
private fun OtherPosts(controller: NavHostController, posts: List<BoardSummary>) {
    val colors = RecoversTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = stringResource(R.string.community_post_moreFromExpert),
            color = colors.textPrimary,
            style = RecoversType.heading,
        )
        SectionCard(highlighted = false, padding = 0.dp) {
            // A divider goes only before rows after the first, so n posts get n - 1 dividers and
            // none at the card's edges. An empty list still shows the heading and the card, with
            // no rows.
            posts.forEachIndexed { index, summary ->
                if (index > 0) RowDivider()
                PostRow(
                    post = summary,
                    // Posts without a route are shown but not clickable.
                    onClick = postRoute(summary.board, summary.id)?.let { route -> { controller.navigate(route) } },
                    onUserClick = { id -> controller.navigate(CommunityRoutes.user(id)) },
                    showBoard = true,
                )
            }
        }
    }
}

@Composable
private fun SeriesNav(controller: NavHostController, previous: BoardSummary?, next: BoardSummary?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both steps take weight 1f, so each gets half the row whether or not the other neighbour
        // is null. Previous aligns to the start edge and next to the end.
        SeriesStep(controller, previous, stringResource(R.string.community_post_previous), horizontal = Alignment.Start, modifier = Modifier.weight(1f))
        SeriesStep(controller, next, stringResource(R.string.community_post_next), horizontal = Alignment.End, modifier = Modifier.weight(1f))
    }
}
