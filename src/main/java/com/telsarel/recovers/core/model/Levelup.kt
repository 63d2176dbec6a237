/*
 * Serializable level-up record: level, category and status decode as enums, file and review fields
 * may be null, and timestamps stay strings.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Levelup(
    val id: String,
    val level: LevelupLevel,
    val category: LevelupCategory,
    val content: String,
    val fileUrl: String?,
    val fileId: String?,
    val status: LevelupStatus,
    val reviewedAt: String?,
    val createdAt: String,
)
