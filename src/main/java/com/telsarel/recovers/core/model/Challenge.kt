/*
 * Immutable challenge record; dates stay plain strings, and owner, cover and both dates may be
 * null.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding requires every field, nullable ones included.
 */
@Serializable
data class Challenge(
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
)
