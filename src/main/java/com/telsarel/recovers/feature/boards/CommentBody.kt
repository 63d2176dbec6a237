/*
 * Serializable class holding a nullable parentId, a body string and an anonymous flag.
 */
package com.telsarel.recovers.feature.boards

import kotlinx.serialization.Serializable

@Serializable
internal class CommentBody(
    val parentId: String?,
    val body: String,
    val anonymous: Boolean,
)
