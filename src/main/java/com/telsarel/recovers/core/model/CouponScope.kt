/*
 * Defines coupon scopes, each serialized under a lowercase SerialName that its code property
 * repeats.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class CouponScope(public val code: String) {
    @SerialName("all") All("all"),
    @SerialName("kind") Kind("kind"),
    @SerialName("products") Products("products"),
}
