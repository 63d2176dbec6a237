/*
 * Holds the full detail of one board post as an immutable, serializable value: its content and
 * media, counters, moderation flags, links to a series and a meetup, and the reader's own
 * reaction, bookmark and edit right.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class BoardDetail(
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
    val bodyHtml: String,
    val locked: Boolean,
    /** Why the post is hidden; null when there is no reason. */
    val hideReason: String?,
    val myReaction: Reaction?,
    val bookmarked: Boolean,
    val canEdit: Boolean,
    val thumbnailFileId: String?,
    val seriesId: String?,
    val meetupId: String?,
)
