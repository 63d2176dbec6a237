package com.telsarel.recovers.feature.boards

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.BoardDetail
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.model.Reaction
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.components.RecoversIcons
import com.telsarel.recovers.di.AppContainer

// Opens the system share sheet with the post title and its web link.
private fun sharePost(
    context: Context,
    chooserTitle: String,
    detail: BoardDetail,
    container: AppContainer,
    kind: PostKind,
) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, detail.title)
        putExtra(
            Intent.EXTRA_TEXT,
            detail.title + "\n" + container.webBase.trimEnd('/') + kind.webPath + detail.id,
        )
    }
    context.startActivity(Intent.createChooser(intent, chooserTitle))
}

// Closes the delete confirmation and deletes the post.
private fun confirmDelete(model: PostDetailViewModel, id: String, showDelete: MutableState<Boolean>) {
    // The dialog is hidden before the delete call, so it closes even if the delete fails or is
    // still running.
    showDelete.value = false
    model.delete(id)
}

@Composable
private fun PostActions(model: PostDetailViewModel, detail: BoardDetail, modifier: Modifier) {
    val colors = RecoversTheme.colors
    // The pills are disabled while the model is busy.
    val busy by model.busy.collectAsStateWithLifecycle()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        ReactionPill(
            Icons.Filled.ThumbUp,
            stringResource(R.string.community_post_like),
            detail.likeCount,
            detail.myReaction == Reaction.Like,
            colors.like,
            !busy,
            "like",
            remember(model) { { model.react(Reaction.Like) } },
        )
        ReactionPill(
            RecoversIcons.ThumbDown,
            stringResource(R.string.community_post_dislike),
            detail.dislikeCount,
            detail.myReaction == Reaction.Dislike,
            colors.textPrimary,
            !busy,
            "dislike",
            remember(model) { { model.react(Reaction.Dislike) } },
        )
    }
}

/**
 * The closing section beneath the body: the author card, other posts, the
 * series navigation, and — for an unlocked non-community post by an expert — the ask card.
 */
@Composable
private fun PostEnd(
    controller: NavHostController,
    model: PostDetailViewModel,
    detail: BoardDetail,
    kind: PostKind,
) {
    val reading by model.reading.collectAsStateWithLifecycle()
    val author = detail.author
    Column(
        verticalArrangement = Arrangement.spacedBy(28.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A post with no author gets neither the author card nor the ask card.
        if (author != null) {
            AuthorCard(
                controller = controller,
                ref = author,
                detail = reading?.expert,
            )
        }

        // While reading is null, other posts and series navigation are skipped entirely.
        reading?.let { state ->
            if (state.others.isNotEmpty()) {
                OtherPosts(nav = controller, posts = state.others)
            }
            // At the first or last post of a series one side is null, and the navigation still
            // shows the other.
            if (state.previous != null || state.next != null) {
                SeriesNav(controller, state.previous, state.next)
            }
        }

        // The ask card shows only on non-community posts that aren't locked and whose
        // author is an expert.
        if (kind != PostKind.Community && author != null && author.level == Level.Expert && !detail.locked) {
            AskCard(controller = controller, ref = author, detail = detail)
        }
    }
}
