package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * 故事系列。
 */
@Serializable
data class StorySeries(
    val id: String,
    val slug: String,
    val title: String,
    val summary: String,
    val coverUrl: String?,
    val owner: AuthorRef?,
    val postCount: Int,
    val updatedAt: String,
)
