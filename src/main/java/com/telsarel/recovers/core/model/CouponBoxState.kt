/*
 * Coupon box states, serialized by the lowercase names also kept in code.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CouponBoxState(val code: String) {
    @SerialName("usable")
    Usable("usable"),

    @SerialName("used")
    Used("used"),

    @SerialName("not_started")
    NotStarted("not_started"),

    @SerialName("expired")
    Expired("expired"),

    @SerialName("disabled")
    Disabled("disabled")
}
