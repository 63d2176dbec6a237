/*
 * Serializable record of one meetup inquiry, keyed by its own id and its meetup's id; the author,
 * body and answer may be null.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetupInquiry(
    val id: String,
    val meetupId: String,
    val author: AuthorRef?,
    val isPrivate: Boolean,
    val locked: Boolean,
    val body: String?,
    val answered: Boolean,
    val answer: InquiryAnswer?,
    val createdAt: String,
    val canEdit: Boolean,
)
