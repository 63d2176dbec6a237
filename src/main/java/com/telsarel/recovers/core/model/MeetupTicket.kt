package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * A meetup ticket with its own code, check-in time (null until checked in) and the order it belongs to.
 */
@Serializable
data class MeetupTicket(
    val id: String,
    val code: String,
    val status: TicketStatus,
    val checkedInAt: String?,
    val meetup: MeetupBrief,
    val attendeeName: String,
    val orderId: String,
    val orderNumber: String,
)
