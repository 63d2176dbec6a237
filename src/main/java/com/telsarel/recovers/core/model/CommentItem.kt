/*
 * Immutable record of one comment, with nullable parent, author, body and current reaction fields,
 * plus like and dislike counts and edit permission.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer, so AuthorRef and Reaction
 * must also be serializable for the build to succeed.
 */
@Serializable
data class CommentItem(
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
)
