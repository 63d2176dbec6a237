/*
 * Serializable class with a single body string, encoded via kotlinx.serialization.
 */
package com.telsarel.recovers.feature.boards

import kotlinx.serialization.Serializable

@Serializable
internal class CommentEditBody(
    val body: String,
)
