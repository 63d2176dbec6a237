/*
 * Composables and helpers for board lists: label lookups, small badges, three layouts for a
 * BoardSummary (PostRow, VideoCard, ColumnCard) and a sort switch. Each layout gets its picture
 * from cardImage, draws the writer with AuthorName and puts altText on the thumbnail. That keeps
 * the choice between thumbnail and video preview, the withdrawn-member line and the image's
 * screen-reader text the same in all three. Colors come from RecoversTheme. Level labels and
 * relative times come from the app container's errorText, which is read through LocalAppContainer
 * during composition.
 */
package com.telsarel.recovers.feature.boards

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.AuthorRef
import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.BoardSort
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.PostStatus
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.LevelBadge
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.PostCounts
import com.telsarel.recovers.designsystem.components.Segments
import com.telsarel.recovers.designsystem.components.Thumbnail
import com.telsarel.recovers.designsystem.components.YouTube

import com.telsarel.recovers.di.LocalAppContainer

// 카드 이미지 주소를 고릅니다. 썸네일을 우선으로 쓰고, 없으면 영상 글에 한해 유튜브 미리보기로 대신합니다.
fun cardImage(thumbnailUrl: String?, videoUrl: String?): String? =
    thumbnailUrl ?: videoUrl?.let { YouTube.videoId(it)?.let(YouTube::thumbnail) }

// 게시판 코드에 맞는 표시 이름을 풀어 줍니다.
@Composable fun boardLabel(board: BoardCode): String = stringResource(
    when (board) {
        // The when is used as a value, so it must cover every BoardCode; adding a board code means
        // adding a string resource branch here before the code compiles.
        BoardCode.Free -> R.string.community_boards_free
        BoardCode.Column -> R.string.community_boards_column
        BoardCode.Content -> R.string.community_boards_content
        BoardCode.Topic -> R.string.community_boards_topic
        BoardCode.Recommend -> R.string.community_boards_recommend
    }
)

// 정렬 칩의 표시 이름을 풀어 줍니다.
@Composable fun sortLabel(sort: BoardSort): String = stringResource(
    when (sort) {
        // Every BoardSort needs a branch, since SortSwitch asks this function for the label of
        // each entry.
        BoardSort.Latest -> R.string.community_sort_latest
        BoardSort.Views -> R.string.community_sort_views
        BoardSort.Likes -> R.string.community_sort_likes
        BoardSort.Comments -> R.string.community_sort_comments
    }
)

// 글 한 건의 작성자를 닉네임과 등급 배지로 그립니다. 작성자나 닉네임이 비어 있으면 기본 글씨 크기 + 흐린 "탈퇴한 회원" 한 줄로 대신해요. onClick 이 있으면 눌렀을 때 작성자 id 를 넘기고, 없으면 그저 글자입니다.
@Composable fun AuthorName(ref: AuthorRef?, onClick: ((String) -> Unit)?, modifier: Modifier = Modifier, highlighted: Boolean = false) {
    // Only level labels are read from errorText here.
    val i18n = LocalAppContainer.current.errorText
    val c = RecoversTheme.colors
    // 작성자와 닉네임이 모두 있을 때만 이름 줄을 그리고, 아니면 아래의 탈퇴한 회원 줄로 떨어져요.
    ref?.nickname?.let { nickname ->
        Row(
            modifier.then(if (onClick != null) Modifier.clickable { onClick(ref.id) } else Modifier),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The nickname is capped at 160dp and ellipsized so a long name cannot push the level
            // badge out of the row; highlighted switches both the weight (SemiBold) and the color
            // (textPrimary instead of textSoft).
            Text(
                nickname,
                modifier = Modifier.widthIn(max = 160.dp),
                style =
                    if (highlighted) RecoversType.small.copy(fontWeight = FontWeight.SemiBold)
                    else RecoversType.small,
                color = if (highlighted) c.textPrimary else c.textSoft,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The badge gets the raw level plus its localized label from i18n.level.
            LevelBadge(ref.level, i18n.level(ref.level))
        }
        // Returning here keeps the withdrawn-member line from also being drawn under a real name.
        return
    }
    // The caller's modifier is still applied, but no clickable is added, so even with a non-null
    // onClick a withdrawn author cannot be tapped.
    Text(
        stringResource(R.string.common_withdrawnMember),
        modifier,
        style = RecoversType.small,
        color = c.textMuted,
    )
}

// 고정 글의 뱃지입니다. 브랜드 저채도 칩이에요.
@Composable fun PinnedBadge() {
    val c = RecoversTheme.colors
    Pill(stringResource(R.string.community_list_pinned), containerColor = c.brandSoft, contentColor = c.brandStrong)
}

/**
 * The lock icon has a content description, so screen readers announce members-only posts instead
 * of skipping the icon.
 */
@Composable fun MembersOnlyMark() {
    val c = RecoversTheme.colors
    Icon(
        Icons.Filled.Lock,
        contentDescription = stringResource(R.string.community_list_membersOnly),
        modifier = Modifier.size(13.dp),
        tint = c.textMuted,
    )
}

// 빈 말이면 장식으로 보고 의미를 지우고, 아니면 그림 역할과 설명을 붙입니다.
fun Modifier.altText(text: String): Modifier =
    if (text.isEmpty()) {
        // clearAndSetSemantics with an empty block also drops the semantics of everything inside,
        // so the thumbnail is hidden from accessibility services entirely.
        clearAndSetSemantics {}
    } else {
        // The image role and text replace any semantics the child had, so the alt text is the only
        // thing announced for the picture.
        clearAndSetSemantics {
            contentDescription = text
            role = Role.Image
        }
    }

// 글의 승인 상태 칩입니다(승인된 글은 아무것도 그리지 않아요). 거절은 destructive 색이에요.
@Composable fun StatusBadge(status: PostStatus) {
    val c = RecoversTheme.colors
    when (status) {
        // With showStatus on, an approved post adds no chip at all and the meta row just starts
        // with the next item.
        PostStatus.Approved -> Unit
        PostStatus.Pending ->
            Pill(
                text = stringResource(R.string.community_status_pending),
                containerColor = c.brandSoft,
                contentColor = c.brandStrong,
            )
        // The background is the destructive color at 10% alpha behind full-strength destructive
        // text.
        PostStatus.Rejected ->
            Pill(
                text = stringResource(R.string.community_status_rejected),
                containerColor = c.destructive.copy(alpha = 0.10f),
                contentColor = c.destructive,
            )
    }
}

// 게시판 글 한 건을 행으로 그립니다.
@Composable fun PostRow(
    post: BoardSummary,
    onClick: (() -> Unit)?,
    onAuthor: (String) -> Unit,
    showBoard: Boolean = false,
    showStatus: Boolean = false,
) {
    val c = RecoversTheme.colors
    val i18n = LocalAppContainer.current.errorText
    // The result decides whether a thumbnail slot is drawn. For example, a null thumbnailUrl plus
    // a videoUrl that YouTube.videoId cannot read gives null, and the row has no picture.
    val image = cardImage(post.thumbnailUrl, post.videoUrl)
    // clickable comes before padding, so the tappable and ripple area includes the 16/14dp
    // padding; when onClick is null the row is not clickable at all.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .testTag("postRow"),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets the text column take whatever width the optional 64dp thumbnail leaves.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (post.pinned) PinnedBadge()
                if (post.membersOnly) MembersOnlyMark()
                if (showStatus) StatusBadge(post.status)
                if (showBoard) {
                    // 메타 줄입니다: 게시판 이름을 sm/medium/브랜드색으로 앞세워요.
                    Text(
                        boardLabel(post.board),
                        style = RecoversType.small.copy(fontWeight = FontWeight.Medium),
                        color = c.brand,
                    )
                    // The dot separator only appears when both the board name and a category are
                    // shown. With showBoard true and no category, just the board name is drawn.
                    if (post.category != null) Text("·", style = RecoversType.small, color = c.textMuted)
                }
                // The category is shown whether or not showBoard is set.
                post.category?.let {
                    Text(it.name, style = RecoversType.small, color = c.textMuted, maxLines = 1)
                }
            }
            Text(
                post.title,
                style = RecoversType.bodyBold.copy(fontSize = 15.sp),
                color = c.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty excerpt draws no line, so its 3dp gap disappears as well.
            if (post.excerpt.isNotEmpty()) {
                Text(
                    post.excerpt,
                    style = RecoversType.caption,
                    color = c.textSoft,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // FlowRow moves author, time and counts onto another line when the width runs out;
            // each child that needs centering sets align(CenterVertically) on its own.
            FlowRow(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // onAuthor is never null here, so authors with a nickname are always tappable,
                // separately from the row's own onClick.
                AuthorName(post.author, onAuthor)
                Text(
                    i18n.ago(post.createdAt),
                    Modifier.align(Alignment.CenterVertically),
                    style = RecoversType.small,
                    color = c.textMuted,
                )
                PostCounts(post.viewCount, post.likeCount, post.commentCount, Modifier.align(Alignment.CenterVertically))
            }
        }
        // Only a non-null image gets a slot, so text-only posts use the full row width.
        if (image != null) {
            Thumbnail(
                image,
                Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).altText(post.thumbnailAlt),
            )
        }
    }
}

// 영상 게시판의 16:9 비디오 카드예요. 제목 + 작성자 + 조회·좋아요만.
@Composable fun VideoCard(
    post: BoardSummary,
    onOpen: () -> Unit,
    onAuthor: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = RecoversTheme.colors
    // clip comes before border and background so the surface fill is rounded too; clickable has no
    // padding after it because the inner Column pads itself.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.corner))
            .border(1.dp, c.border, RoundedCornerShape(Dimens.corner))
            .background(c.surface)
            .clickable(onClick = onOpen),
        verticalArrangement = Arrangement.Top,
    ) {
        // Unlike the other two layouts, the image is passed even when cardImage returns null,
        // together with the PlayArrow vector, so the 16:9 area is always laid out.
        Thumbnail(
            cardImage(post.thumbnailUrl, post.videoUrl),
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).altText(post.thumbnailAlt),
            vector = Icons.Filled.PlayArrow,
        )
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            post.category?.let {
                Text(it.name, style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold), color = c.brand)
            }
            Text(
                post.title,
                style = RecoversType.bodyBold,
                color = c.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The Row centers all its children vertically, so the per-item align calls needed in
            // FlowRow are not used here.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                AuthorName(post.author, onAuthor)
                // The null third argument leaves out the comment count that PostRow and ColumnCard
                // pass.
                PostCounts(post.viewCount, post.likeCount, null)
            }
        }
    }
}

// 칼럼 아이템 카드예요. 제목 + 발췌 2줄 + 작성자 + 날짜·조회·좋아요·댓글. 썸네일은 우측 한 장만.
@Composable fun ColumnCard(
    post: BoardSummary,
    onOpen: () -> Unit,
    onAuthor: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = RecoversTheme.colors
    val i18n = LocalAppContainer.current.errorText
    val image = cardImage(post.thumbnailUrl, post.videoUrl)
    // Here padding follows clickable, so the whole card including its 14dp inset responds to taps,
    // and the earlier clip keeps the ripple rounded.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.corner))
            .border(1.dp, c.border, RoundedCornerShape(Dimens.corner))
            .background(c.surface)
            .clickable(onClick = onOpen)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Title and excerpt allow two lines here, against one in PostRow.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            post.category?.let {
                Text(it.name, style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold), color = c.brand)
            }
            Text(
                post.title,
                style = RecoversType.bodyBold,
                color = c.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (post.excerpt.isNotEmpty()) {
                Text(
                    post.excerpt,
                    style = RecoversType.caption,
                    color = c.textSoft,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            FlowRow(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                AuthorName(post.author, onAuthor)
                Text(
                    i18n.ago(post.createdAt),
                    Modifier.align(Alignment.CenterVertically),
                    style = RecoversType.small,
                    color = c.textMuted,
                )
                PostCounts(post.viewCount, post.likeCount, post.commentCount, Modifier.align(Alignment.CenterVertically))
            }
        }
        if (image != null) {
            // At 80dp, the thumbnail is larger than PostRow's 64dp; the same altText rule applies.
            Thumbnail(
                image,
                Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)).altText(post.thumbnailAlt),
            )
        }
    }
}

// 정렬 4-세그먼트예요. 라벨은 sortLabel 로 풀어요.
@Composable fun SortSwitch(value: BoardSort, onChange: (BoardSort) -> Unit, modifier: Modifier = Modifier) {
    // The segments follow the order of BoardSort.entries, and value picks the selected one; a new
    // enum constant shows up here as a new segment.
    Segments(
        options = BoardSort.entries,
        value = value,
        label = { sortLabel(it) },
        onChange = onChange,
        modifier = modifier,
    )
}
