/*
 * Serializable record of one survey: display fields, an optional thumbnail and category, and its
 * SurveyNode graph.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SurveyDetail(
    val id: String,
    val title: String,
    val thumbnailUrl: String?,
    val viewCount: Int,
    val category: NamedRef?,
    val createdAt: String,
    val graph: SurveyNode,
)
