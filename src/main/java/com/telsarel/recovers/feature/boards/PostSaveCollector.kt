/*
 * Turns each emitted saved board detail into a toast, then hands off to `afterSave`.
 */
package com.telsarel.recovers.feature.boards

import androidx.navigation.NavHostController

import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.BoardDetail

import kotlinx.coroutines.flow.FlowCollector

/** Save outcome toast + the shared post-save navigation. */
private class PostSaveCollector(
    private val texts: SavedTexts,
    private val postId: String?,
    private val toast: (String) -> Unit,
    private val nav: NavHostController,
) : FlowCollector<BoardDetail> {
    override suspend fun emit(value: BoardDetail) {
        // The column-board check runs first, so a column post gets `columnPending` even when
        // `postId` is set, as on an edit.
        val msg = when {
            value.board == BoardCode.Column -> texts.columnPending
            postId == null -> texts.created
            else -> texts.updated
        }
        toast(msg)
        // A non-null `postId` is passed as `true`, which separates an edit from a new post.
        afterSave(nav, value, postId != null)
    }
}
