/*
 * Serializable record pairing an id and title with a BoardCode.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class QuestionPost(
    val id: String,
    val board: BoardCode,
    val title: String
)
