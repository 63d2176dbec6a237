/*
 * Holds one challenge's full details as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * No property has a default, so default Json decoding needs every key present; AuthorRef,
 * ChallengeStatus and ChallengeProgress must be serializable too.
 */
@Serializable
data class ChallengeDetail(
    val id: String,
    val title: String,
    val summary: String,
    val coverUrl: String?,
    val official: Boolean,
    val owner: AuthorRef?,
    val durationDays: Int,
    val startsOn: String?,
    val endsOn: String?,
    val status: ChallengeStatus,
    val memberCount: Int,
    val entryCount: Int,
    val createdAt: String,
    val bodyHtml: String,
    val joinable: Boolean,
    val canEdit: Boolean,
    val hidden: Boolean,
    val hideReason: String?,
    val me: ChallengeProgress?,
)
