/*
 * Models one comment as a serializable tree node whose replies nest recursively, and flattens a
 * node into a CommentItem that leaves out its replies.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentNode(
    val id: String,
    val parentId: String?,
    val author: AuthorRef?,
    val anonymous: Boolean,
    val mine: Boolean,
    val body: String?,
    val deleted: Boolean,
    val likeCount: Int,
    val dislikeCount: Int,
    val myReaction: Reaction?,
    val canEdit: Boolean,
    val createdAt: String,
    val replies: List<CommentNode>,
) {
    /**
     * Computed on every access, so each read builds a new CommentItem; the arguments are
     * positional and must follow CommentItem's parameter order.
     */
    val item: CommentItem
        get() = CommentItem(
            id,
            parentId,
            author,
            anonymous,
            mine,
            body,
            deleted,
            likeCount,
            dislikeCount,
            myReaction,
            canEdit,
            createdAt,
        )
}
