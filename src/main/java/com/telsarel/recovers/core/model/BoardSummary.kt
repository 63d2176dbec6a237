/*
 * Holds one board post's listing data: its ids, text, media links, display flags, counters and
 * creation time as text, in a form that can be serialized.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs each nested type to be serializable too. No property has a
 * default, so with default settings every key must be present when decoding.
 */
@Serializable
data class BoardSummary(
    val id: String,
    val board: BoardCode,
    val category: NamedRef?,
    val title: String,
    val excerpt: String,
    val thumbnailUrl: String?,
    val videoUrl: String?,
    val hashtags: List<String>,
    val author: AuthorRef?,
    val status: PostStatus,
    val featured: Boolean,
    val hidden: Boolean,
    val pinned: Boolean,
    val membersOnly: Boolean,
    val thumbnailAlt: String,
    val seriesPosition: Int?,
    val series: SeriesRef?,
    val meetup: MeetupLink?,
    val viewCount: Int,
    val likeCount: Int,
    val dislikeCount: Int,
    val commentCount: Int,
    val createdAt: String,
)
