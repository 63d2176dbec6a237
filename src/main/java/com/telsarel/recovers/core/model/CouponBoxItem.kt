/*
 * Serializable coupon box entry: a coupon summary with grant source, state and uses left.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CouponBoxItem(
    val coupon: CouponBrief,
    val via: String,
    val grantedAt: String,
    val state: CouponBoxState,
    val usesLeft: Int
)
