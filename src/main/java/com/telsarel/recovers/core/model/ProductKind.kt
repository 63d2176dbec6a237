/*
 * Lists product kinds, each paired with a string code.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProductKind(val code: String) {
    /**
     * Serialized as "meetup" regardless of the Kotlin constant's name.
     */
    @SerialName("meetup")
    Meetup("meetup"),
}
