package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Moderation status of a post, serialized as lowercase labels.
 */
@Serializable
enum class PostStatus {
    /**
     * Only the SerialName labels go on the wire, so renaming a constant keeps stored values.
     */
    @SerialName("approved") Approved,
    @SerialName("pending") Pending,
    @SerialName("rejected") Rejected,
}
