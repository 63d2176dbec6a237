/*
 * Serializable question text with a privacy flag; postId may be null.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class QuestionInput(
    val content: String,
    val isPrivate: Boolean,
    val postId: String?
)
