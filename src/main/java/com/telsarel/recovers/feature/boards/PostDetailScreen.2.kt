package com.telsarel.recovers.feature.boards

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.BoardDetail
import com.telsarel.recovers.core.model.ReportTargetKind
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.components.ConfirmDialog
import com.telsarel.recovers.designsystem.components.RecoversIcons
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.MoreMenu
import com.telsarel.recovers.feature.shared.ReportTarget
import com.telsarel.recovers.feature.shared.deleteAction
import com.telsarel.recovers.feature.shared.editAction

// Helpers used here and declared elsewhere in this file:
//   private fun shareBoard(context: Context, title: String, detail: BoardDetail, container: AppContainer, kind: PostKind)
//   private fun confirmDelete(model: PostDetailViewModel, deletedMessage: String, state: MutableState<Boolean>)

private fun openLink(context: Context, url: String) {
    // Lets the system choose the app that handles the URL's scheme.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Bookmark, share and overflow menu for the top of a post.
 */
@Composable
private fun HeaderIcons(
    nav: NavHostController,
    model: PostDetailViewModel,
    detail: BoardDetail,
    kind: PostKind,
) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    val context = LocalContext.current
    val busy by model.busy.collectAsStateWithLifecycle()
    // Plain remember, so an open delete dialog is lost after a configuration change.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // The strings are resolved here because stringResource is composable and cannot be called
    // inside the onClick and onConfirm lambdas.
    val deletedMessage = stringResource(R.string.community_post_deleted)
    val bookmarkMessage = stringResource(R.string.community_post_bookmarked)
    val bookmarkRemovedMessage = stringResource(R.string.community_post_unbookmarked)
    val shareTitle = stringResource(R.string.common_share)
    Row(verticalAlignment = Alignment.Top) {
        // Disabled while busy so a second tap cannot start an overlapping toggle.
        IconButton(
            onClick = {
                model.toggleBookmark(
                    bookmarkMessage,
                    bookmarkRemovedMessage,
                )
            },
            enabled = !busy,
            modifier = Modifier
                .testTag("bookmark")
                .semantics { selected = detail.bookmarked },
        ) {
            // Icon, label and tint all follow detail.bookmarked, so they switch only when the
            // detail updates, not on tap.
            Icon(
                imageVector = if (detail.bookmarked) RecoversIcons.bookmark else RecoversIcons.bookmarkBorder,
                contentDescription = stringResource(
                    if (detail.bookmarked) R.string.community_post_bookmarkedLabel else R.string.community_post_bookmark,
                ),
                tint = if (detail.bookmarked) colors.brand else colors.textSoft,
            )
        }
        IconButton(
            onClick = { shareBoard(context, shareTitle, detail, container, kind) },
            modifier = Modifier.testTag("share"),
        ) {
            Icon(Icons.Filled.Share, contentDescription = shareTitle, tint = colors.textSoft)
        }
        val editRoute = editRoute(detail.board, detail.id)
        MoreMenu(
            actions = if (detail.canEdit) {
                // When editRoute returns null for this board, the edit entry is dropped and delete
                // is still offered.
                listOfNotNull(
                    editRoute?.let { route -> editAction { nav.navigate(route) } },
                    deleteAction { showDeleteConfirm.value = true },
                )
            } else {
                emptyList()
            },
            report = ReportTarget(ReportTargetKind.Post, detail.id).takeUnless { detail.canEdit },
            size = 48.dp,
        )
    }
    // The dialog gets the state itself, so confirmDelete decides when it closes, and busy keeps it
    // marked pending while a delete runs.
    if (showDeleteConfirm.value) {
        ConfirmDialog(
            title = stringResource(R.string.community_post_deleteTitle),
            body = stringResource(R.string.community_post_deleteDescription),
            confirmLabel = stringResource(R.string.community_post_delete),
            dismissLabel = stringResource(R.string.community_post_cancel),
            pending = busy,
            onConfirm = { confirmDelete(model, deletedMessage, showDeleteConfirm) },
            onDismiss = { showDeleteConfirm.value = false },
        )
    }
}
