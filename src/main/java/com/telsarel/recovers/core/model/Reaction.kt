/*
 * Serialization writes and reads the SerialName strings, not the constant names Like and Dislike.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 반응 종류 — like/dislike. */
@Serializable
enum class Reaction {
    @SerialName("like") Like,
    @SerialName("dislike") Dislike,
}
