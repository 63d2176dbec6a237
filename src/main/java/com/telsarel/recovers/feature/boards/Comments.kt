package com.telsarel.recovers.feature.boards

import com.telsarel.recovers.core.model.CommentItem
import com.telsarel.recovers.core.model.CommentNode
import com.telsarel.recovers.core.model.CommentThread
import com.telsarel.recovers.core.model.Reaction

object Comments {

    /** Counts the comments that still have a body, replies included. */
    fun countVisible(nodes: List<CommentNode>): Int =
        nodes.sumOf { (if (it.body != null) 1 else 0) + countVisible(it.replies) }

    /**
     * Apply [change] to one comment everywhere the thread holds it (the best list and the full tree).
     */
    fun patch(
        thread: CommentThread,
        id: String,
        change: (CommentItem) -> CommentItem,
    ): CommentThread = CommentThread(
        thread.best.map { if (it.id == id) change(it) else it },
        patchTree(thread.comments, id, change),
    )

    private fun patchTree(
        nodes: List<CommentNode>,
        id: String,
        change: (CommentItem) -> CommentItem,
    ): List<CommentNode> = nodes.map { node ->
        when {
            // A matching node is not descended into, so its replies are left unpatched.
            node.id == id -> {
                val item = change(node.item)
                // Only these fields are carried from the changed item into the tree. The best list
                // keeps the whole changed item.
                node.copy(
                    body = item.body,
                    deleted = item.deleted,
                    likeCount = item.likeCount,
                    dislikeCount = item.dislikeCount,
                    myReaction = item.myReaction,
                    canEdit = item.canEdit,
                )
            }
            // Leaf nodes are returned unchanged, not copied.
            node.replies.isNotEmpty() -> node.copy(replies = patchTree(node.replies, id, change))
            else -> node
        }
    }

    /**
     * The next reaction state given a press. Tapping the same reaction again takes it back.
     */
    fun nextReaction(current: Reaction?, pressed: Reaction): Reaction? =
        if (current == pressed) null else pressed

}
