/*
 * Serializable ticket states, each mapped by @SerialName to a lowercase snake_case wire name.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TicketStatus {
    @SerialName("issued") Issued,
    @SerialName("checked_in") CheckedIn,
    @SerialName("void") Void,
}
