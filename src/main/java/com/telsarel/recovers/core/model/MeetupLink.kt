/*
 * A serializable summary of one meetup, with its identifiers, title, start and sale state.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class MeetupLink(
    val id: String,
    val slug: String,
    val title: String,
    val startsAt: String,
    val saleState: SaleState,
)
