/*
 * Holds a board post's entered fields for kotlinx.serialization; the category, thumbnail file,
 * video, series and meetup ids are nullable, while thumbnailAlt is always required.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class BoardInput(
    val categoryId: String?,
    val title: String,
    val bodyHtml: String,
    val hashtags: List<String>,
    val thumbnailFileId: String?,
    val thumbnailAlt: String,
    val videoUrl: String?,
    val seriesId: String?,
    val meetupId: String?
)
