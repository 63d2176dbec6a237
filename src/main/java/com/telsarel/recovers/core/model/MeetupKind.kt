/*
 * Enumerates meetup kinds, which are serialized by their lowercase names.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class MeetupKind(public val code: String) {
    @SerialName("lecture") Lecture("lecture"),
    @SerialName("workshop") Workshop("workshop"),
    @SerialName("social") Social("social"),
}
