/*
 * Serializable comment thread: a separate best list plus nested comment nodes.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentThread(
    val best: List<CommentItem>,
    val comments: List<CommentNode>
)
