/*
 * Renders the action row under one comment: like and dislike buttons, an optional reply toggle,
 * and controls to confirm a delete. Reaction presses call vm.reactComment with the pressed
 * reaction. The shared modeState decides whether the reply or delete-confirm state is active, and
 * busy turns off the delete confirmation while it is true. Each callback is remembered and keyed
 * on what it captures, so recomposition reuses the same lambda until vm, item, container or
 * modeState changes.
 */
package com.telsarel.recovers.feature.boards

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.telsarel.recovers.core.util.formatCount
import com.telsarel.recovers.designsystem.RecoversTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.CommentItem
import com.telsarel.recovers.core.model.Reaction
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.RecoversIcons
import com.telsarel.recovers.designsystem.components.TextAction
import com.telsarel.recovers.di.AppContainer

/**
 * Reactions, reply toggle and delete confirmation — the small action row under a comment.
 */
@Composable
internal fun FlowRowScope.CommentActions(
    item: CommentItem,
    colors: RecoversColors,
    vm: PostDetailViewModel,
    replyable: Boolean,
    container: AppContainer,
    modeState: MutableState<Mode>,
    busy: State<Boolean>,
) {
    // Only the reaction matching myReaction gets a tint; the other gets null and stays muted. For
    // example, myReaction Dislike gives a muted like and a dislike in textPrimary.
    SmallReaction(
        icon = Icons.Filled.ThumbUp,
        label = stringResource(R.string.community_comments_like),
        count = item.likeCount,
        tint = if (item.myReaction == Reaction.Like) colors.like else null,
        onClick = remember(vm, item) { { vm.reactComment(item, Reaction.Like) } },
    )
    SmallReaction(
        icon = RecoversIcons.thumbDown,
        label = stringResource(R.string.community_comments_dislike),
        count = item.dislikeCount,
        tint = if (item.myReaction == Reaction.Dislike) colors.textPrimary else null,
        onClick = remember(vm, item) { { vm.reactComment(item, Reaction.Dislike) } },
    )

    // The reply action is left out of the row entirely when replyable is false.
    if (replyable) {
        TextAction(
            text = stringResource(R.string.community_comments_reply),
            color = colors.textMuted,
            onClick = remember(container, modeState) {
                {
                    // Replying needs a signed-in user; the toggle only flips once sign-in is satisfied.
                    if (container.session.requireSignIn()) {
                        // Reply goes back to View, and any other mode becomes Reply, so pressing
                        // reply during ConfirmDelete replaces the confirmation with the reply
                        // state.
                        modeState.value = if (modeState.value == Mode.Reply) Mode.View else Mode.Reply
                    }
                }
            },
        )
    }

    // Both conditions must hold: a comment the viewer cannot edit never shows the confirmation,
    // even if modeState is ConfirmDelete. This function only leaves ConfirmDelete (through cancel
    // or reply) and never enters it.
    if (item.canEdit && modeState.value == Mode.ConfirmDelete) {
        Text(
            text = stringResource(R.string.community_comments_confirmDelete),
            style = RecoversType.small,
            color = colors.textSoft,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        // Disabled while busy.value is true, so deleteComment cannot be called again during that
        // time.
        TextAction(
            text = stringResource(R.string.community_comments_delete),
            color = colors.destructive,
            preventScrollOnRelease = true,
            enabled = !busy.value,
            modifier = Modifier.testTag("commentDeleteConfirm"),
            onClick = remember(vm, item) { { vm.deleteComment(item.id) } },
        )
        // Cancel only resets modeState to View and sends nothing to the view model.
        TextAction(
            text = stringResource(R.string.community_comments_cancel),
            color = colors.textMuted,
            onClick = remember(modeState) { { modeState.value = Mode.View } },
        )
    }
}

/**
 * A compact reaction button under a comment: the icon and the formatted count. [tint] colours it
 * while the viewer's reaction is this one; null leaves it muted.
 */
@Composable
private fun SmallReaction(
    icon: ImageVector,
    label: String,
    count: Int,
    tint: Color?,
    onClick: () -> Unit,
) {
    val colors = RecoversTheme.colors
    // With no tint, the icon and the count share the muted colour.
    val color = tint ?: colors.textMuted
    // Clipping before clickable keeps the press feedback inside the pill shape. The 999.dp radius
    // rounds the ends fully at any height. The selected semantics report the button as selected
    // exactly when a tint is given.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .semantics { selected = tint != null }
            .heightIn(min = 32.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The label serves as the icon's content description, because the visible text is only the
        // count.
        Icon(icon, contentDescription = label, modifier = Modifier.size(14.dp), tint = color)
        Text(formatCount(count), style = RecoversType.small, color = color)
    }
}
