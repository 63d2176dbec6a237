package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * 밋업 상세 스냅샷.
 */
@Serializable
public data class MeetupDetail(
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
    val status: MeetupStatus,
    val images: List<MeetupImage>,
    val bodyHtml: String,
    val venueAddress: String,
    val venueMapUrl: String?,
    val cancelDeadlineAt: String,
    val refundPolicyHtml: String,
    val inquiryContact: String,
    val presenters: List<Presenter>,
    val inquiryCount: Int,
)
