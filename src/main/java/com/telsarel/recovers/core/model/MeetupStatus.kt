/*
 * Serializable meetup states, written as lowercase SerialName values rather than constant names.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class MeetupStatus {
    @SerialName("published") Published,
    @SerialName("cancelled") Cancelled,
    @SerialName("ended") Ended,
}
