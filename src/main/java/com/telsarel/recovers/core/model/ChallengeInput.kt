/*
 * Serializable data carrying a challenge's text, optional cover file, length in days and optional
 * start.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChallengeInput(
    val title: String,
    val summary: String,
    val bodyHtml: String,
    val coverFileId: String?,
    val durationDays: Int,
    val startsOn: String?,
)
