/*
 * Serializable payload holding a level, a category, text content and a nullable fileId.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LevelupInput(
    val level: LevelupLevel,
    val category: LevelupCategory,
    val content: String,
    val fileId: String?,
)
