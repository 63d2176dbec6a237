/*
 * Serializable compact survey record where thumbnail and category may be null.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * createdAt is held as a plain String, not as a date type.
 */
@Serializable
data class SurveySummary(
    val id: String,
    val title: String,
    val thumbnailUrl: String?,
    val viewCount: Int,
    val category: NamedRef?,
    val createdAt: String,
)
