package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/** 문의 한 건. */
@Serializable
data class Inquiry(
    val id: String,
    val title: String,
    val answered: Boolean,
    val createdAt: String,
    val body: String,
    val attachmentFileId: String?,
    val attachmentUrl: String?,
    val replyHtml: String?,
    val repliedAt: String?,
)
