/*
 * Immutable, serializable set of values for a new board entry; the nullable ids and video URL may
 * be absent.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer covers every constructor property, so BoardCode needs a serializer too.
 */
@Serializable
data class NewBoardInput(
    val board: BoardCode,
    val categoryId: String?,
    val title: String,
    val bodyHtml: String,
    val hashtags: List<String>,
    val thumbnailFileId: String?,
    val thumbnailAlt: String,
    val videoUrl: String?,
    val seriesId: String?,
    val meetupId: String?,
)
