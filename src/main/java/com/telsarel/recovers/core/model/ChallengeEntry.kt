/*
 * Immutable value for one challenge entry, with nullable author and photo and all dates held as
 * plain strings.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer; property names become the serialized keys.
 */
@Serializable
data class ChallengeEntry(
    val id: String,
    val challengeId: String,
    val author: AuthorRef?,
    val entryDate: String,
    val dayIndex: Int,
    val body: String,
    val photoUrl: String?,
    val cheerCount: Int,
    val cheered: Boolean,
    val canEdit: Boolean,
    val createdAt: String,
    val updatedAt: String,
)
