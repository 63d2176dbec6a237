/*
 * Serializable image reference pairing a file ID with a nullable URL.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetupImage(
    val fileId: String,
    val url: String?,
)
