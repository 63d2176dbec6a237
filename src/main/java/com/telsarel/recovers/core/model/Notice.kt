/*
 * Serializable notice record: createdAt stays a plain string, and attachmentUrl is nullable, so it
 * may be absent.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Notice(
    val id: String,
    val title: String,
    val pinned: Boolean,
    val viewCount: Int,
    val createdAt: String,
    val bodyHtml: String,
    val attachmentUrl: String?,
)
