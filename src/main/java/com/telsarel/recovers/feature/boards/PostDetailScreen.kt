package com.telsarel.recovers.feature.boards

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.util.formatCount
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Hashtags
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.RecoversIcons
import com.telsarel.recovers.designsystem.components.YouTube
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.designsystem.components.YouTubeView
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.SignInPrompt
import com.telsarel.recovers.core.model.BoardDetail

// Lays out the article of a board post: its header row, title, author line,
// media or locked notice, body, hashtags and actions.
@Composable
private fun PostArticle(
    nav: NavHostController,
    model: PostDetailViewModel,
    post: BoardDetail,
    kind: PostKind,
) {
    val c = LocalAppContainer.current
    val p = RecoversTheme.colors
    val context = LocalContext.current

    // Each post kind maps to its board's list route and to a function that builds that board's
    // route filtered by one tag. The board label and the hashtags below both navigate with these,
    // so a tag always opens within the post's own board.
    val (boardHref, tagHref) = kind.let { k ->
        when (k) {
            PostKind.Community -> CommunityRoutes.list() to {
                tag: String -> CommunityRoutes.list(tag = tag)
            }
            PostKind.Video -> StoriesRoutes.videos() to { tag: String ->
                StoriesRoutes.videos(tag)
            }
            PostKind.Column -> StoriesRoutes.columns() to { tag: String ->
                StoriesRoutes.columns(tag)
            }
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The hidden notice sits above everything else. With no reason it uses the plain string,
        // otherwise the string that takes the reason as an argument.
        if (post.hidden) {
            val reason = post.hideReason
            val text = if (reason == null) {
                stringResource(R.string.community_post_hidden)
            } else {
                stringResource(R.string.community_post_hiddenWithReason, reason)
            }
            Note(
                text = text,
                modifier = Modifier.padding(bottom = 16.dp),
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pinned badge, when present, comes before the board label in the same row.
            if (post.pinned) {
                PinnedBadge()
            }
            val boardLabel = boardLabel(post.board)
            Text(
                text = boardLabel,
                style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
                color = p.brand,
                modifier = Modifier.clickable { nav.navigate(boardHref) },
            )
            // The arrow and category name appear only when the post has a category with a name.
            val categoryName = post.category?.name
            if (categoryName != null) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = p.textMuted,
                    modifier = Modifier.size(14.dp),
                )
                Text(
                    text = categoryName,
                    style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
                    color = p.textSoft,
                )
            }
        }

        // The test tag lets UI tests find the title.
        Text(
            text = post.title,
            style = RecoversType.title.copy(fontSize = 26.sp, lineHeight = 36.sp),
            color = p.textPrimary,
            modifier = Modifier
                .padding(top = 10.dp)
                .testTag("postTitle"),
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 14.dp, bottom = 16.dp),
        ) {
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                val author = post.author
                AuthorName(
                    author = author,
                    onOpen = { userId -> nav.navigate(CommunityRoutes.user(userId)) },
                    showAvatar = true,
                )
                // Shows the post's creation time relative to now.
                val ago = c.errorText.ago(post.createdAt)
                Text(
                    text = ago,
                    style = RecoversType.small,
                    color = p.textMuted,
                    modifier = Modifier.align(Alignment.CenterVertically),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.align(Alignment.CenterVertically),
                ) {
                    Icon(
                        imageVector = RecoversIcons.views,
                        contentDescription = null,
                        tint = p.textMuted,
                        modifier = Modifier.size(14.dp),
                    )
                    // The count is formatted by formatCount before it is put into the string
                    // resource.
                    val views = stringResource(
                        R.string.community_post_views,
                        formatCount(post.viewCount),
                    )
                    Text(
                        text = views,
                        style = RecoversType.small,
                        color = p.textMuted,
                    )
                }
            }
            HeaderIcons(nav, model, post, kind)
        }

        HorizontalDivider(color = p.border)

        // A video URL with no parsable YouTube id can't be embedded, so it falls back to a text
        // link that opens the URL in another app via ACTION_VIEW.
        post.videoUrl?.let { videoUrl ->
            val videoId = YouTube.videoId(videoUrl)
            if (videoId == null) {
                Text(
                    text = stringResource(R.string.community_post_openVideo),
                    color = p.brand,
                    style = RecoversType.caption.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier
                        .padding(top = 24.dp)
                        .clickable {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                videoUrl.toUri(),
                            )
                            context.startActivity(intent)
                        },
                )
            } else {
                YouTubeView(
                    videoId = videoId,
                    modifier = Modifier
                        .padding(top = 24.dp)
                        .clip(RoundedCornerShape(Dimens.corner)),
                )
            }
        }

        // When locked, the body HTML is never rendered. Only the excerpt shows, and only if it is
        // non-empty, followed by a sign-in prompt.
        if (post.locked) {
            // The test tag lets UI tests detect the locked state.
            Column(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .testTag("postLocked"),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (post.excerpt.isNotEmpty()) {
                    Text(
                        text = post.excerpt,
                        color = p.textSoft,
                        style = RecoversType.body.copy(fontSize = 17.sp, lineHeight = 30.sp),
                    )
                }
                SignInPrompt(message = stringResource(R.string.community_post_membersOnly))
            }
        } else {
            // The body gets the same video id as the player above, or null when there is no video
            // URL or no id can be parsed from it.
            HtmlView(
                post.bodyHtml,
                c.apiBase,
                Modifier
                    .padding(top = 28.dp)
                    .heightIn(min = 96.dp),
                true,
                post.videoUrl?.let { YouTube.videoId(it) },
            )
        }

        // Tapping a tag opens this post's board filtered by that tag.
        Hashtags(
            tags = post.hashtags,
            onTag = { nav.navigate(tagHref(it)) },
            modifier = Modifier.padding(top = 32.dp),
        )

        PostActions(
            model = model,
            detail = post,
            modifier = Modifier.padding(top = 36.dp),
        )
    }
}
