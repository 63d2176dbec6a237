/*
 * Serializable order record holding the product, status, amount in won, attendee details,
 * timestamps as strings and an optional ticket.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * Property names are used unchanged as JSON keys, and only paidAt, cancelledAt and ticket may be
 * null.
 */
@Serializable
data class Order(
    val id: String,
    val orderNumber: String,
    val product: ProductRef,
    val status: OrderStatus,
    val amountKrw: Int,
    val holdExpiresAt: String,
    val attendeeName: String,
    val attendeePhone: String,
    val paidAt: String?,
    val cancelledAt: String?,
    val refundedKrw: Int,
    val canCancel: Boolean,
    val ticket: TicketBrief?,
    val createdAt: String,
)
