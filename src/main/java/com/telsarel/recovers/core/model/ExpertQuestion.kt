package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/** A question put to an expert, with its optional reply. */
@Serializable
data class ExpertQuestion(
    val id: String,
    val author: AuthorRef,
    val isPrivate: Boolean,
    val content: String?,
    val reply: String?,
    val repliedAt: String?,
    val createdAt: String,
    val canReply: Boolean,
    val canDelete: Boolean,
    val post: QuestionPost?,
)
