/*
 * Serializable notice record whose createdAt stays raw text, not a parsed date.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NoticeSummary(
    val id: String,
    val title: String,
    val pinned: Boolean,
    val viewCount: Int,
    val createdAt: String,
)
