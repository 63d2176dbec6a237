/*
 * Serializable viewer state holding a nullable reaction plus bookmark and edit-permission flags.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ViewerState(
    val myReaction: Reaction?,
    val bookmarked: Boolean,  // 북마크 여부
    val canEdit: Boolean          // 수정권한
)
