/*
 * Serializable meetup summary with IDs, title, start and end times kept as strings, and venue
 * details.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MeetupBrief(
    val id: String,
    val slug: String,
    val title: String,
    val startsAt: String,
    val endsAt: String,
    val venueName: String,
    val venueAddress: String,
)
