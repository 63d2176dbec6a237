/*
 * Serializable record of one story series: its text, optional cover and owner, a post count and
 * post summaries.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class StorySeriesDetail(
    val id: String,
    val slug: String,
    val title: String,
    val summary: String,
    val coverUrl: String?,
    val owner: AuthorRef?,
    val postCount: Int,
    val updatedAt: String,
    val posts: List<BoardSummary>,
)
