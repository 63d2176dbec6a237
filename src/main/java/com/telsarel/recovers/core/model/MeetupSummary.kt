/*
 * Holds one meetup's listing data as an immutable serializable value, with times kept as plain
 * strings and prices as whole Int amounts.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires every property type, including MeetupKind, SaleState and
 * MeetupStatus, to be serializable as well.
 */
@Serializable
data class MeetupSummary(
    val id: String,
    val slug: String,
    val title: String,
    val kind: MeetupKind,
    val summary: String,
    val posterUrl: String?,
    val venueName: String,
    val startsAt: String,
    val endsAt: String,
    val listPriceKrw: Int,
    val priceKrw: Int,
    val capacity: Int,
    val seatsLeft: Int,
    val applicants: Int,
    val durationMinutes: Int,
    val saleStartsAt: String,
    val saleEndsAt: String,
    val saleState: SaleState,
    val status: MeetupStatus
)
